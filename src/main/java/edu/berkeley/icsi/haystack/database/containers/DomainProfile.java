/*
 * Describes traffic from one app to one full domain name, with its second-level domain, tracker
 * flag and running traffic total. At construction it asks TrackerList for the penetration of the
 * second-level domain and FirewallRules for the domain/app blocking status. Both values reflect
 * the state at that moment and are never refreshed; only the traffic total changes afterwards,
 * through updateTrafficStats.
 */
package edu.berkeley.icsi.haystack.database.containers;

import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;

import java.io.Serializable;

public class DomainProfile implements Serializable, Comparable<DomainProfile> {
	
	private String domainName = "";
	private String packageName = "";
	private String sld = "";
	private boolean blocked = false;
	private boolean tracker = false; 
	private double domainPenetration = 0.0;
	private int blockingStatus = 0;
	
	private long totalDomainTraffic = 0;
	
	
	/**
	 * Initialize value
	 * @param fullDomain
	 * @param totaltraffic
	 */
	public DomainProfile (String fullDomain, String app, String sldomain, boolean tracker, long totaltraffic){
		
		this.domainName = fullDomain;
		this.packageName = app;
		this.sld = sldomain;
		this.tracker = tracker;
		this.totalDomainTraffic =totaltraffic;
		
		//retrieve the penetration level for the tracker
		domainPenetration = TrackerList.getTrackerPenetration(sldomain);
		blockingStatus = FirewallRules.blockingStatus(fullDomain, app);
		
		// Any positive status counts as blocked; zero or a negative status leaves the profile
		// unblocked.
		if(blockingStatus >0) {
			blocked = true;
		}
		else {
			blocked = false;
		}
		
	}
	
	

	/**
	 * Allow for sorting by domain name
	 */
	@Override
	public int compareTo(DomainProfile dp) {
		// Ordering uses the full domain alone, so a TreeSet of profiles keeps just one entry per
		// domain name even when the packages differ.
		return this.domainName.compareTo(dp.getDomain());
		
	}

	public int getBlockingStatus() {
		return blockingStatus;
	}
	public String getDomain() {
		return domainName;
	}
	
	
	public double getDomainPenetration() {
		return domainPenetration;
	}
	
	public String getSld() {
		return sld;
	}
	
	public long getTotalDomainTraffic() {
		return totalDomainTraffic;
	}
	
	public boolean isBlocked() {
		return this.blocked;
	}
	
	public boolean isTracker() {
		return this.tracker;
	}
	
	/**
	 * Adds to the running total; e.g. a total of 1200 plus a call with 300 gives 1500.
	 */
	public void updateTrafficStats(long traffic) {
		this.totalDomainTraffic+=traffic;
	}

}
