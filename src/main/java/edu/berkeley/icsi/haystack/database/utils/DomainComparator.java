package edu.berkeley.icsi.haystack.database.utils;

import edu.berkeley.icsi.haystack.database.containers.ProtocolStats;

import java.util.Comparator;

/**
 * Orders ProtocolStats by total volume, largest first.
 */
public class DomainComparator implements Comparator<ProtocolStats> {
    @Override
    public int compare(final ProtocolStats itemID1, final ProtocolStats itemID2) {

        final long total1 = itemID1.getTotalVolume();
        final long total2 = itemID2.getTotalVolume();

        // With volumes 100 and 300 the result is positive, so the 300 item sorts ahead.
        return Long.compare(total2, total1);
    }
}
