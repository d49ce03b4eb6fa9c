package edu.berkeley.icsi.haystack.database;

import java.util.HashMap;

/**
 * A helper container class to store the information about
 * a set of privacy leaks, given the privacy model.
 */
public class HaystackPrivacyLeakInfo {
    private HashMap<String, DataSinkInfo> datasinks = null;


    /**
     * Keeps the caller's map itself rather than a copy, so later changes by either side show
     * through getDatasinks. Null is stored as is.
     */
    public HaystackPrivacyLeakInfo( HashMap<String, DataSinkInfo> datasinks ) {

        this.datasinks = datasinks;
    }

    /**
     * Retrieve the data sinks from the Privacy Leak Info Object.
     * @return : A mapping from a data sink key to the information about that data sink.
     */
    public HashMap<String, DataSinkInfo> getDatasinks() {
        return datasinks;
    }
}
