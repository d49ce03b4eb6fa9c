/*
 * Holds the leak findings for one app, identified by package and app name: the leak types, a map
 * from string keys to lists of PrivacyEntry records, and the sets of contacted domains and
 * trackers. The constructor fixes every value, and afterwards they are only read.
 */
package edu.berkeley.icsi.haystack.database.containers;

import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AppProfilePIILeaksInfo implements Serializable {
	
	
	String packageName = "";
	String appName="";
	
	List<String> leakTypes = null;
	HashMap<String, List<PrivacyEntry>> appLeaks = null;
	
	Set<String> domains;
	Set<String> trackers;
	
	
	/**
	 * Stores references to the given collections, not copies, so each getter hands back the very
	 * object the caller built.
	 */
	public AppProfilePIILeaksInfo(String packageName, String app, List<String> leakTypes, HashMap<String, List<PrivacyEntry>> appLeaks, Set<String> domains, Set<String> trackers) {
		
		this.packageName = packageName;
		this.appName = app;
		this.leakTypes = leakTypes;
		this.appLeaks = appLeaks;
		this.domains=domains;
		this.trackers=trackers;
	}
	
	public HashMap<String, List<PrivacyEntry>> getAppLeaks() {
		return appLeaks;
	}
	
	
	public String getAppName () {
		return appName;
	}
	

	
	public Set<String> getDomains() {
		return domains;
	}
	
	
	public List<String> getLeakTypes() {
		return leakTypes;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	
	public Set<String> getTrackers() {
		return trackers;
	}
	
	

}
