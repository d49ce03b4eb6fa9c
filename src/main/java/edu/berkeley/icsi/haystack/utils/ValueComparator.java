package edu.berkeley.icsi.haystack.utils;

import java.util.Comparator;
import java.util.Map;

public class ValueComparator implements Comparator<String> {

	Map<String, Integer> base;
	public ValueComparator(Map<String, Integer> currentMap) {
		this.base = currentMap;
	}

	// Note: this comparator imposes orderings that are inconsistent with equals.    
	@Override
	public int compare(String a, String b) {
		// Sorts by descending value and never returns 0, so ties stay separate. A key missing from
		// base throws on unboxing.
		if (base.get(a) >= base.get(b)) {
			return -1;
		} else {
			return 1;
		} // returning 0 would merge keys
	}
 }
