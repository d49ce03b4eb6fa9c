/*
 * Holds an aggregated traffic profile for one id and name. It covers flow counts, the total,
 * Wi-Fi, cellular and ad/analytics volumes, app and domain sets, tracker second-level domains,
 * privacy leaks, per-domain protocol statistics, and flows grouped by second-level domain. Nothing
 * is computed on insert: callers fill each part through the setters, and the getters derive
 * counts, sums and percentages from whatever was set. The ratio getters divide by the total
 * volume, so setTotalVolume has to be called before they are read.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TrafficProfileEntryInfo implements Serializable {

	private long totalFlows=0, totalVolume=0, wifiVolume=0, mobileVolume=0;
	
	private long lastRecord =0;
	private long totalAdsAnalyticsVolume=0;
	private String id="", name="";
	private int category=0;
	
	private HashSet<String> applist = new HashSet<String>();
	private HashSet<String> domainlist = new HashSet<String>();

	
	private HashSet<String> sld_tracker = new HashSet<String>();
	
	private HashMap<String, HashSet<String>> privacyLeaks = new HashMap <String, HashSet<String>>();
	
	/**
	 * Per-domain lists of ProtocolStats; its keys feed getDomainList and getDomainVolume,
	 * independently of domainlist, which backs the unique-domain count.
	 */
	private HashMap<String, List<ProtocolStats>> domainStats = new HashMap<String, List<ProtocolStats>>();
	

	private HashMap<String, Long> protocolStats = new HashMap <String, Long>();

	
	//flows of this entry grouped by second-level domain
	private TreeMap<String, TreeSet<DomainProfile>> sldGroup = new TreeMap<String, TreeSet<DomainProfile>>();
	
	public TrafficProfileEntryInfo(String id, String name, int category) {
		this.category=category;
		this.id=id;
		this.name=name;
	}
	
	
	
	public float get3GPPVolumeRatio() {
		
		// Percentage of total volume; e.g. 250 of 1000 gives 25.0. With a total of zero, the
		// floating-point division yields NaN or Infinity rather than throwing, and the other ratio
		// getters here behave the same way.
		return (float)(mobileVolume*100.0)/totalVolume;
		
	}
	
	
	public float getAdAndAnalyticsRatio() {
		
		return (float)(totalAdsAnalyticsVolume*100.0)/totalVolume;
		
	}
	
	
	public HashSet<String> getAppList() {
		return applist;
	}
	
	public int getCategory() {
		return category;
	}
	
	public long getCellularVolume() {
		return mobileVolume;
	}
	
	
	public int getCountUniqueApps() {
		return applist.size();
	}
	
	public int getCountUniqueDomains() {
		return domainlist.size();
	}
	
	
	/**
	 * Built fresh from the domainStats keys, so it can differ from the set counted by
	 * getCountUniqueDomains.
	 */
	public ArrayList<String> getDomainList() {
		
		ArrayList<String> domains = new ArrayList<String>(domainStats.keySet());
		
		return domains;
	}
	
	
	
	public long getDomainVolume(String domain) {
		
		long volume = 0;
		
		// The domain must be a key of domainStats: for an unknown domain get returns null, and the
		// loop below throws NullPointerException.
		List<ProtocolStats> upper_list = domainStats.get(domain);
		
		for (ProtocolStats stats: upper_list) {
			
			// Sums over every protocol entry of the domain; e.g. entries of 400 and 100 give 500.
			volume+=stats.getTotalVolume();
			
		}
		
		return volume;
	}
	

	public TreeMap<String, TreeSet<DomainProfile>> getFlowsGroupedBySLD(){
		return sldGroup;
	}

	
	public String getId() {
		return id;
	}
	
	public long getLastRecord() {
		return lastRecord;
	}
	
	public String getName() {
		return name;
	}
	
	public long getNumberOfFlows() {
		return totalFlows;
	}
	
	public HashMap<String, HashSet<String>> getPrivacyLeaks() {
		return privacyLeaks;
	}
	
	
	public HashMap<String, List<ProtocolStats>> getProtocolBreakdown() {
		return this.domainStats;
	}
	
	public HashMap<String, Long> getProtocolStats(){
		return this.protocolStats;
	}
	
	
	public Set<String> getProtocols(){
		
		// Returns the map's live key view, so removing a key from it also removes that entry from
		// the map.
		return protocolStats.keySet();
		
	}
	
	public long getTotalTrackers() {
		return sld_tracker.size();
	}
	
	public long getTotalVolume() {
		return totalVolume;
	}
	
	public float getWiFiVolumeRatio() {
		return (float)(wifiVolume*100.0)/totalVolume;
		
	}
	
	
	public long getWifiVolume() {
		return wifiVolume;
	}
	
	public void set3GPPVolume(long volume) {
		this.mobileVolume=volume;
	}
	
	
	public void setAdsAndAnalytics(long volume) {
		this.totalAdsAnalyticsVolume=volume;
		
	}
	
	/**
	 * This setter and the other collection setters store the caller's object itself, not a copy,
	 * so later changes made by the caller show through the getters.
	 */
	public void setAppList(HashSet<String> list) {
		this.applist=list;
		
	}
	
	public void setDomainList(HashSet<String> list) {
		this.domainlist=list;
		
	}
	
	
	public void setDomainStats(HashMap<String, List<ProtocolStats>> stats) {
		this.domainStats=stats;
	}
	
	public void setFlowsGroupBySLD(TreeMap<String, TreeSet<DomainProfile>> data) {
		this.sldGroup=data;
	}

	
	public void setLastRecord (long ts) {
		this.lastRecord=ts;
	}

	public void setNumberOfFlows(long number) {
		this.totalFlows=number;
		
	}

	
	public void setPrivacyLeaks(HashMap<String, HashSet<String>> list) {
		this.privacyLeaks=list;
		
	}

	
	public void setProtocolStats(HashMap <String, Long> data){
		
		this.protocolStats=data;
	}
	
	public void setSld_tracker(HashSet<String> trackers) {
		this.sld_tracker=trackers;
		
	}

	public void setTotalVolume(long volume) {
		this.totalVolume=volume;
		
	}
	
	public void setWiFiVolume(long volume) {
		this.wifiVolume=volume;
	}
	
}
