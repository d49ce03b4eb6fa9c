/*
 * Builds the firewall view of one second-level domain from individual connections. Each addEntry
 * call records which package reached which full domain name. It asks FirewallRules whether that
 * pair is blocked and TrackerList whether the name is a tracker, then files the result in a
 * per-name FQDNInfo. FQDNInfo keeps one FirewallAppStatus per recorded connection, plus sets of
 * connecting and blocked packages. Blocking levels are read as percentages: at domain level over
 * app-domain pairs, and per name over packages.
 */
package edu.berkeley.icsi.haystack.database.containers;

import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FirewallDomainStatus implements Serializable {


	private String sld=null;
	
	
	/**
	 * Maps each full domain name seen under this domain to its details; its key set doubles as the
	 * subdomain list and count.
	 */
	private HashMap<String, FQDNInfo> fqdns = new HashMap <String, FQDNInfo>();
	
	private HashSet<String> apps = new HashSet <String>();;
	private HashSet<String> appDomPairs = new HashSet<String>();;
	private HashSet<String> appDomPairsBlocked = new HashSet<String>();;
	private boolean isTracker = false;
	

	public FirewallDomainStatus (String domain){
		this.sld=domain;
	}
	/**
	 * addEntry - add a new connection for which this domain was contacted
	 * @param fqdn - the actual domain name that has been contacted
	 * @param app - the AppName that has connected to this domain
	 * @param pkgName - the packageName that initializes the connection to this domain
	 */
	public void addEntry (String fqdn, String app, String pkgName){
		// Apps are counted by package name; the app label is kept only inside the per-name
		// records.
		this.apps.add(pkgName);
		this.appDomPairs.add(fqdn+pkgName);
		
		boolean isBlocked=false;
	
		// A pair joins the blocked set on the first call that finds it blocked, and nothing ever
		// removes it.
		if (FirewallRules.isBlocked(fqdn, pkgName)){
				this.appDomPairsBlocked.add(fqdn+pkgName);
				isBlocked = true;
		}
		// The tracker flag is sticky for the whole domain: a single tracker name sets it, and
		// nothing clears it.
		if (TrackerList.isTracker(fqdn)){
			this.isTracker = true;
		}
		
		FQDNInfo entry=null;
		
		
		
		if (!(fqdns.keySet().contains(fqdn))){
			 // A new record takes the domain-wide tracker flag as it stands now, not a per-name
			 // result, and records that already exist keep the flag they were created with.
			 entry = new FQDNInfo (fqdn, app, pkgName, isBlocked, this.isTracker);
		}
		else{
			entry = fqdns.get(fqdn);
			entry.updateEntry(app, pkgName, isBlocked);
		}
		
		// For an existing name this puts back the same record the map already holds.
		fqdns.put(fqdn, entry);
		
	}
	
	
	public float getBlockingLevel(){
		
		int totalPairs = this.appDomPairs.size();
		
		int blockedPairs=this.appDomPairsBlocked.size();
		
		// E.g. 5 pairs with 2 blocked gives 40.0. The empty case reports 100 and arises only
		// before the first addEntry call.
		if (totalPairs ==0){
			return 100;
		}
		
		float result = (float)(blockedPairs*100.0)/totalPairs;
		
		return result;
	}
	
	
	
	public int getConnectingApps(){
		return this.apps.size();
	}
	
	public HashMap<String, FQDNInfo> getFqdnInfo(){
		return fqdns;
	}
	
	public int getNumberSubdomains(){
		return this.fqdns.size();
	}

	public String getSld() {
		return sld;
	}
	
	
	public Set<String> getSubdomains(){
		return this.fqdns.keySet();
	}
	
	
	public boolean getTracker(){
		return this.isTracker;
	}
	
	
	/**
	 * These inner classes are non-static, so each instance holds its enclosing
	 * FirewallDomainStatus, and serializing one also serializes that outer object.
	 */
	public class FQDNInfo implements Serializable{
		String fqdn;
		
		
		/**
		 * Gains one element per recorded connection, so a package can appear several times here,
		 * while the sets below count each package once.
		 */
		ArrayList<FirewallAppStatus> appList = new ArrayList<FirewallDomainStatus.FirewallAppStatus>();
		
		HashSet<String> blockedApps = new HashSet<String>();
		HashSet<String> connectingApps = new HashSet<String>();
		
		boolean tracker;
		
		
		public FQDNInfo (String fqdn, String appName, String packageName, boolean blocked, boolean tracker){
			this.fqdn = fqdn;
			FirewallAppStatus entry = new FirewallAppStatus(appName, packageName, blocked);
			appList.add(entry);
			connectingApps.add(packageName);
			this.tracker = tracker;
			if(blocked){
				blockedApps.add(packageName);
			}
		}
		
		
		public ArrayList<FirewallAppStatus> getAppList() {
			return appList;
		}
		
		
		/**
		 * Share of distinct packages blocked on this name; e.g. 3 connecting packages with 2
		 * blocked gives about 66.67. The constructor adds one package, so the zero case cannot
		 * arise afterwards.
		 */
		public float getBlockingLevel(){
			int total = this.connectingApps.size();
			int blockedTotal = this.blockedApps.size();
			
			
			if (total ==0){
				return 100.0f;
			}
			else{
				float result = ((float)(100.0*blockedTotal))/total;
				return result;
			}
		}
		

		public String getFqdn() {
			return fqdn;
		}
		
		
		
		public int getNumberBlockedApps(){
			return this.blockedApps.size();
		}
		
		public int getNumberConnectingApps(){
			return this.connectingApps.size();
		}
		
		public boolean isTracker() {
			return tracker;
		}

		
		public void updateEntry (String appName, String packageName, boolean blocked){
				
			FirewallAppStatus entry = new FirewallAppStatus(appName, packageName, blocked);
			appList.add(entry);
			
			connectingApps.add(packageName);
			if(blocked){
				blockedApps.add(packageName);
			}
			
			
		}
		
		
		
		
	}
	
	/**
	 * Records one connection's app and whether it was blocked at the moment it was added.
	 */
	public class FirewallAppStatus implements Serializable{
		
		String appName;
		String packageName;
		boolean blockingStatus;
		
		public FirewallAppStatus(String appName, String packageName, boolean blockingStatus){
			this.appName = appName;
			this.packageName=packageName;
			this.blockingStatus=blockingStatus;
		}
		
		public String getAppName() {
			return appName;
		}
		public boolean getBlockingStatus() {
			return blockingStatus;
		}
		
		public String getPackageName() {
			return packageName;
		}
	}
}
