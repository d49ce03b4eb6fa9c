/*
 * Sorts DataSinkInfo records for the leaks list by the shared GlobalState.TAB_LEAKS_FILTER value,
 * which is read on every comparison. The filter picks app package, sld, or last time as the main
 * key, and each choice has a numeric tie-breaker.
 */
package edu.berkeley.icsi.haystack.utils;

import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.Comparator;

public class LeaksComparator implements Comparator<DataSinkInfo> {
	// Newer (larger) values sort first
	private static int compare(long lh, long rh) {
		return lh < rh ? 1 : (lh > rh ? -1 : 0);
	}

	private static int compare(String lh, String rh) {
		return lh.compareToIgnoreCase(rh);
	}

	@Override
	public int compare(DataSinkInfo lhs, DataSinkInfo rhs) {
		// Filter 0, and any unknown value, sorts by package name ignoring case; filter 1 sorts by
		// sld; both break ties on lasttime. Filter 2 sorts by lasttime and breaks ties on counter,
		// larger first.
		switch (GlobalState.TAB_LEAKS_FILTER) {
		case 0:
			int temp = compare(lhs.getAppPackage(), rhs.getAppPackage());
			if (temp == 0)
				return compare(lhs.getLasttime(), rhs.getLasttime());
			return temp;
		case 1:
			temp = compare(lhs.getSld(), rhs.getSld());
			if (temp == 0)
				return compare(lhs.getLasttime(), rhs.getLasttime());
			return temp;
		case 2:
			temp = compare(lhs.getLasttime(), rhs.getLasttime());
			if (temp == 0)
				return compare(lhs.getCounter(), rhs.getCounter());
			return temp;
		default:
			temp = compare(lhs.getAppPackage(), rhs.getAppPackage());
			if (temp == 0)
				return compare(lhs.getLasttime(), rhs.getLasttime());
			return temp;
		}
	}

}
