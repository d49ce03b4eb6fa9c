/*
 * Holds tracker statistics: the most tracking app, the most common tracker, counts, and two
 * ranking lists. All values are set together in the constructor and read back through getters, and
 * there are no setters. The field defaults ("-" and 0) are always overwritten by the only
 * constructor. The lists are kept and returned by reference, so changes made by the caller or by a
 * reader show through.
 */
package edu.berkeley.icsi.haystack.database;

import java.util.ArrayList;

public class TrackingProfile {

	// leakyness counters
	private String mostTrackingApp = "-";
	private String mostCommonTracker = "-";
	private int totalTrackers = 0;
	private int maxTrackersPerApp = 0;
	private int maxAppsPerTracker = 0;
	/**
	 * Unlike the other fields, these two lists are package-private, so code in the same package
	 * can read or replace them without the getters.
	 */
	ArrayList<String> topTrackerRank = null;
	ArrayList<Integer> topTrackerValue = null;

	/**
	 * Arguments are stored as given, without checks. Null lists stay null and are returned as null
	 * by the getters.
	 */
	public TrackingProfile(final String mostTrackingApp, final String mostCommonTracker,
			final int totalTrackers, final int maxTrackersPerApp, final int maxAppsPerTracker,
			final ArrayList<String> topTrackerRank,
			final ArrayList<Integer> topTrackerValue) {
		super();
		this.mostCommonTracker = mostCommonTracker;
		this.mostTrackingApp = mostTrackingApp;
		this.totalTrackers = totalTrackers;
		this.maxTrackersPerApp = maxTrackersPerApp;
		this.maxAppsPerTracker = maxAppsPerTracker;
		this.topTrackerRank = topTrackerRank;
		this.topTrackerValue = topTrackerValue;
	}

	/**
	 * Returns the value given as mostTrackingApp.
	 */
	public String getLeakyApp() {
		return this.mostTrackingApp;
	}

	public int getMaxAppsPerTracker() {
		return this.maxAppsPerTracker;
	}

	public int getMaxTrackersPerApp() {
		return this.maxTrackersPerApp;
	}

	public String getMostPopularTracker() {
		return this.mostCommonTracker;
	}

	public ArrayList<String> getTopTrackerRank() {
		return this.topTrackerRank;
	}

	public ArrayList<Integer> getTopTrackerValue() {
		return this.topTrackerValue;
	}

	public int getTotalTrackers() {
		return this.totalTrackers;
	}

}
