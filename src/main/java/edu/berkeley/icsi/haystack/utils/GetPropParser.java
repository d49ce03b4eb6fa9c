package edu.berkeley.icsi.haystack.utils;

import android.os.Build;

/**
 * Reads system build properties.
 */
public class GetPropParser {

    /** The time the system image was built, in seconds since the epoch; -1 when unknown. */
    public static long getbuildtime() {
        return Build.TIME > 0 ? Build.TIME / 1000 : -1;
    }
}
