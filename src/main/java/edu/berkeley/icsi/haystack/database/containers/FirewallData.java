/*
 * Aggregates firewall state for one second-level domain from subdomain/app sightings. It keeps
 * sets of connecting apps, subdomains and app-domain pairs, plus the subset of pairs recorded as
 * blocked. The constructor records the first sighting, addEntry adds more, and setBlocked marks
 * pairs blocked. getBlockingLevel derives the blocked share from the two pair sets.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.util.HashSet;

/**
 * This class stores for each domain name the relative status
 * 
 *
 */
public class FirewallData {
	
	
	String sld;
	HashSet<String> connectingApps = new HashSet<String>();
	HashSet<String> subdomains = new HashSet<String>();
	HashSet<String> appDomPairs = new HashSet<String>();;
	HashSet<String> blockedAppDomPairs = new HashSet<String>();;
	boolean blocked = false;
	boolean tracker= false;;
	
	public FirewallData(String domain, boolean tracker, boolean blocked, String subdomain, String app){
		this.sld=domain;
		this.tracker=tracker;
		this.blocked=blocked;
		// A pair key is the subdomain and app concatenated with no separator; the same key form is
		// used in every method that touches the pair sets.
		this.appDomPairs.add(subdomain+app);
		if (blocked){
			this.blockedAppDomPairs.add(subdomain+app);
		}
		
		subdomains.add(subdomain);
		connectingApps.add(app);
		
	}
	
	
	public void addEntry (String subdomain, String app){
		this.subdomains.add(subdomain);
		this.connectingApps.add(app);
		// Pairs added here do not enter the blocked set; only the constructor and setBlocked add
		// to it.
		this.appDomPairs.add(subdomain+app);
	}
	
	public float getBlockingLevel(){
		
		int totalPairs = this.appDomPairs.size();
		
		int blockedPairs=this.blockedAppDomPairs.size();
		
		// The constructor always adds one pair and nothing removes pairs, so a constructed object
		// never takes this branch.
		if (totalPairs ==0){
			return 100;
		}
		
		// E.g. 4 pairs with 1 blocked gives 25.0.
		float result = (float)(blockedPairs*100.0)/totalPairs;
		
		return result;
	}
	
	
	
	public int getConnectingApps(){
		return this.connectingApps.size();
	}
	
	
	public int getNumberSubdomains(){
		return this.subdomains.size();
	}
	
	
	public String getSLD(){
		return this.sld;
	}
	
	public boolean isBlocked(){
		return this.blocked;
	}
	public int isBlockedInt(){
		if (this.blocked){
			return 1;
		}
		return 0;
	}
	public boolean isTracker(){
		return this.tracker;
	}
	public int isTrackerInt(){
		if (this.tracker){
			return 1;
		}
		return 0;
	}
	
	
	public void setBlocked(boolean value, String subdomain, String app){
		
		// Passing false clears the domain-wide flag but leaves earlier blocked pairs in place, so
		// the blocking level does not drop.
		this.blocked=value;
		if (this.blocked){
			this.blockedAppDomPairs.add(subdomain+app);
		}
	}

	public void setTracker(boolean value){
		
		// Once the domain is marked as a tracker it stays one; later calls cannot clear the flag.
		if (this.tracker==true){
			return;
		}
		
		this.tracker= value;
	}

	
	@Override
	public String toString(){
		return this.sld;
	}
	
}
