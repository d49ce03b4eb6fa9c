/*
 * Orders FirewallData records for sorting by a primary and a secondary key, both picked by
 * GlobalState.FIREWALL_RULES_FILTER. That field is read on each call, so the order follows
 * whatever value it holds at that moment.
 */
package edu.berkeley.icsi.haystack.utils;

import edu.berkeley.icsi.haystack.database.containers.FirewallData;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.Comparator;

public class FirewallRuleComparator implements Comparator<FirewallData> {

    /**
     * Reversed order so that larger values sort first: compare(3, 5) returns 1, which puts 5
     * before 3.
     */
    private static int compare(float v1, float v2) {
        if (v1 < v2)
            return 1;
        else if (v1 > v2)
            return -1;
        else
            return 0;
    }

    private static int compare(long v1, long v2) {
        if (v1 < v2)
            return 1;
        else if (v1 > v2)
            return -1;
        else
            return 0;
    }

    /**
     * Ascending and case-insensitive, so "abc" and "ABC" tie and fall through to the secondary
     * key.
     */
    private static int compare(String v1, String v2) {
        return v1.compareToIgnoreCase(v2);
    }

    @Override
    public int compare(FirewallData arg0, FirewallData arg1) {
        // Mode 0 and any unknown value sort by SLD, then by isTrackerInt. Mode 1 swaps those two
        // keys, and mode 2 sorts by blocking level, then by isTrackerInt. Each key goes through
        // the private overload that matches its type.
        switch (GlobalState.FIREWALL_RULES_FILTER) {
            case 0:
                int result = compare(arg0.getSLD(), arg1.getSLD());
                if (result == 0)
                    result = compare(arg0.isTrackerInt(), arg1.isTrackerInt());
                return result;
            case 1:
                result = compare(arg0.isTrackerInt(), arg1.isTrackerInt());
                if (result == 0)
                    result = compare(arg0.getSLD(), arg1.getSLD());
                return result;
            case 2:
                result = compare(arg0.getBlockingLevel(), arg1.getBlockingLevel());
                if (result == 0)
                    result = compare(arg0.isTrackerInt(), arg1.isTrackerInt());
                return result;
            default:
                result = compare(arg0.getSLD(), arg1.getSLD());
                if (result == 0)
                    result = compare(arg0.isTrackerInt(), arg1.isTrackerInt());
                return result;
        }
    }

}
