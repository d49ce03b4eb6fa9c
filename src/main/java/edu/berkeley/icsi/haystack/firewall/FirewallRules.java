/*
 * Keeps the block list as two static sorted maps. The first maps a domain name to the set of
 * package names blocked from it, where a set holding the wildcard means every app. The second
 * holds package names blocked from every domain. The lookups blockingStatus and isBlocked read
 * these maps, while the updateRule overloads and updateSLDBlockRule change them and then call
 * saveRules, which serializes both maps to two files in the app's private "data" directory.
 * loadRules reads those files back and replaces the maps, so it must run before lookups for stored
 * rules to apply.
 */
package edu.berkeley.icsi.haystack.firewall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirewallRules {
	
	/**
	 * These are the rule codes taken as oldRule/newRule by updateRule and returned by
	 * blockingStatus; codes 10 and 11 act on appFirewallRules, the rest on domainFirewallRules.
	 */
	public static final int ALLOWED_FOR_APP = 1, ALLOWED_FOR_ALL = 0; // allowing for all removes the domain's rule if it exists
	public static final int BLOCKED_FOR_APP = 2, BLOCKED_FOR_ALL = 3;  // block packets going to this domain for all apps
	public static final int BLOCKED_ALL_FOR_APP = 10, ALLOWED_ALL_FOR_APP = 11;  // block packets going for all domains for this app
	
	private static Boolean DEBUG = false; 
	private static String TAG = "Haystack.FirewallRules";
	
	public static String WILDCARD = "*";
	/**
	 * The map is sorted by domain name, and each value holds package names or the single wildcard
	 * entry written for block-for-all. loadRules replaces the whole object, so a reference
	 * obtained earlier from getAllRules no longer reflects the rules after a load.
	 */
	static SortedMap<String, Set<String> > domainFirewallRules = new TreeMap<String, Set<String> >();
	/**
	 * Only the presence of a key matters: it marks that package as blocked for all domains, and
	 * the stored value is read only for logging.
	 */
	static SortedMap<String, String /*wildcard*/ > /*An app*/ appFirewallRules = new TreeMap<String, String>();
	
	public static boolean isBlocked (String domainName) {
  		domainName = domainName.toLowerCase();
		boolean result = false;
		
		return result;
	}
	

	/**
	 * This reports domain-level rules only, without consulting appFirewallRules. A wildcard in the
	 * domain's set gives BLOCKED_FOR_ALL, the package in the set gives BLOCKED_FOR_APP, and
	 * otherwise ALLOWED_FOR_ALL. For example, the set {"*"} yields 3 for any package.
	 */
	public static int blockingStatus (String domainName, String packageName) {
  		domainName = domainName.toLowerCase();
		int blockingStatus = ALLOWED_FOR_ALL; // default
		
		/*Is this domain name firewalled for all apps?*/
		if (domainFirewallRules.containsKey(domainName)) {
			Set<String> appList = domainFirewallRules.get(domainName);
			if (appList.contains(WILDCARD)){
				blockingStatus = BLOCKED_FOR_ALL;
			}
			else {
				if (appList.contains(packageName)){
					blockingStatus = BLOCKED_FOR_APP;
				}
			}
		}
		
		
		if (DEBUG) {
			Log.i(TAG, "Blocked status for " + domainName + "/" + packageName + " is " + blockingStatus);
		}
		return blockingStatus;
	}
	
	
	
	/**
	 * Unlike blockingStatus, an app-wide block is checked first and returns true without looking
	 * at the domain. Otherwise the result is true when the domain's set holds the wildcard or this
	 * package.
	 */
	public static boolean isBlocked (String domainName, String packageName) {
  		domainName = domainName.toLowerCase();
		boolean result = false;
		
		/*Check wildcard first*/
		if (appFirewallRules.containsKey(packageName)) {
			result = true;
			return result;
		}
		
		/*Is this domain name firewalled for all apps?*/
		if (domainFirewallRules.containsKey(domainName)) {
			Set<String> appList = domainFirewallRules.get(domainName);
			if (appList.contains(WILDCARD) || appList.contains(packageName)){
				result = true;
			}
		}		
		
		if (DEBUG) {
			Log.i(TAG, "Blocked status for " + domainName + "/" + packageName + " is " + result);
		}
		return result;
	}


	// get firewall rules from file storage
	public static void loadRules(Context c){
		
		if (DEBUG) {
			Log.i(TAG, "Load stored firewall rules from persistent storage.");
		}
		
		// Both files live in the app-private directory under the same names saveRules writes. Each
		// file is read on its own, so a missing or unreadable one leaves that map as it was, empty
		// at start, while the other still loads.
		File fileMapping = new File(c.getDir("data", Context.MODE_PRIVATE), "firewallmap");
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileMapping));
			// This is an unchecked cast of whatever map saveRules last serialized, and the result
			// replaces the current map object rather than merging into it.
			domainFirewallRules = (TreeMap<String, Set<String>>) ois.readObject();
			ois.close();
			if (DEBUG) {
				Log.i(TAG, "READ firewall rules from persistent storage: ");
				printFirewallRules();
			}
		}
		catch (Exception ex)
		{
			if (DEBUG) { 
				Log.i(TAG, "Error reading the firewall rules from persistent storage " + ex.getMessage()); 
			}
		}

		File fileAppMapping = new File(c.getDir("data", Context.MODE_PRIVATE), "appfirewallmap");
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileAppMapping));
			appFirewallRules = (TreeMap<String, String>) ois.readObject();
			ois.close();
			if (DEBUG) {
				Log.i(TAG, "READ firewall rules from persistent storage: ");
				printFirewallRules();
			}
		}
		catch (Exception ex)
		{
			if (DEBUG) { 
				Log.i(TAG, "Error reading the firewall rules from persistent storage " + ex.getMessage()); 
			}
		}
		
		
		if (DEBUG) {
			printFirewallRules();
		}
	}
	
	/**
	 * It walks both maps, but every log call sits under DEBUG, so with DEBUG off nothing is
	 * written.
	 */
	private static void printFirewallRules() {
		if (DEBUG) { Log.i(TAG, "Printing currently stored firewall/blocking rules."); }
		
		Set<Map.Entry<String, Set<String>>> map = domainFirewallRules.entrySet();
		
		 for( Map.Entry<String, Set<String>> entry : map)
		 {
			Set<String> appList = entry.getValue();
			if(DEBUG) {Log.i(TAG, "+" + entry.getKey());}
			for (String app : appList ) {
				if(DEBUG) {Log.i(TAG, "---" + app);}
			}	
		 }
		
		 
		if (DEBUG) { Log.i(TAG, "Printing currently stored app firewall/blocking rules."); }
			 
		Set<Map.Entry<String, String>> appMap = appFirewallRules.entrySet();
		 for( Map.Entry<String, String> entry : appMap)
		 {
			String wildcard = entry.getValue();	
			if(DEBUG) {Log.i(TAG, "+" + entry.getKey() + " --- " + wildcard);}
		 }
	}
	

	/**
	 * This overwrites both files with the current maps and is called after each change so storage
	 * follows memory. Each write has its own try, so a failure on the first still lets the second
	 * be attempted.
	 */
	private static void saveRules(Context c){
		
		// saving of rules - store rules
		File fileBlockedMapping = new File(c.getDir("data", Context.MODE_PRIVATE), "firewallmap");
		try {
			ObjectOutputStream ooos = new ObjectOutputStream(new FileOutputStream(fileBlockedMapping));
			ooos.writeObject(domainFirewallRules);
			ooos.flush();
			ooos.close();
		}
		catch (Exception ex)
		{
			if (DEBUG) { 
				Log.i(TAG, "Error persistently storing the firewall rules " + ex.getMessage()); 
			}
		}
		
		
		// saving all for app rules...
		File fileAppBlockedMapping = new File(c.getDir("data", Context.MODE_PRIVATE), "appfirewallmap");
		try {
			ObjectOutputStream ooos = new ObjectOutputStream(new FileOutputStream(fileAppBlockedMapping));
			ooos.writeObject(appFirewallRules);
			ooos.flush();
			ooos.close();
		}
		catch (Exception ex)
		{
			if (DEBUG) { 
				Log.i(TAG, "Error persistently storing the app firewall rules " + ex.getMessage()); 
			}
		}
		
		
		if (DEBUG) {
			printFirewallRules();
		}
		
		
	}
	
	
	

	public static boolean isAppBlocked(String packageName) {
			boolean result = false;
			
			/*Check wildcard first*/
			if (appFirewallRules.containsKey(packageName)) {
				result = true;
			}
			
			return result;
	}
	
	
	/**
	 * oldRule is the caller's current status for the pair, or -1 when unknown. Two moves are
	 * no-ops because the stored state already covers them: an all-apps block already blocks this
	 * app, and with no domain rule the app is already allowed. After that, newRule selects one
	 * branch, which saves and returns; a code matching no branch changes nothing.
	 */
	public static void updateRule (final String domainName, final String packageName, int oldRule, int newRule, Context c) {
		
		if (DEBUG) {
			Log.i(TAG, "*** Rule update ");
			Log.i(TAG, "For app " + packageName + " and domain " + domainName + " -> Firewall rule changee " + oldRule + " to " + newRule);
			printFirewallRules();
		}
		
		if (oldRule!=-1) {
			if ((oldRule==BLOCKED_FOR_ALL) && (newRule==BLOCKED_FOR_APP)) {
				if (DEBUG) { Log.i(TAG, "Firewall rule doesn't need to be changed!"); }
				return;
			}
			
			if ((oldRule==ALLOWED_FOR_ALL) && (newRule==ALLOWED_FOR_APP)) {
				if (DEBUG) { 
					Log.i(TAG, "Firewall rule doesn't need to be changed!. Existing rules: ");
					printFirewallRules();	
				}
				return;
			}
		}
		
		try {
			if (DEBUG) { 
				Log.i(TAG, "Firewall rule change!");
			}
			// This is null when the domain has no rule. The branches below copy it into a new set
			// rather than editing it in place.
			Set<String> packageNames = domainFirewallRules.get(domainName);


			/*Completely block this domain name for all apps*/
			if (newRule==BLOCKED_FOR_ALL) {
				if (DEBUG) {
					Log.i(TAG, "Blocked for all. Updated firewall rule: ");
				}
				// The per-app list is replaced by the wildcard alone, so earlier individual
				// entries for this domain are dropped.
				Set<String> newSet = new HashSet<String>();
				newSet.add(WILDCARD);
				domainFirewallRules.put(domainName, newSet);
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			
			/*Completely unblock this domain name for all apps - delete rule*/
			if (newRule==ALLOWED_FOR_ALL) {
				if (DEBUG) {
					Log.i(TAG, "Allowed for all. Updated firewall rule: ");
				}
				// Allowing for all also clears this app's app-wide block, then deletes the
				// domain's entry entirely.
				if (isAppBlocked(packageName)) {
					appFirewallRules.remove(packageName);
				}
				
				domainFirewallRules.remove(domainName);	
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			
			
			/*Firewall this domain for particular app*/	
			if (newRule==BLOCKED_FOR_APP) {
				if (DEBUG) {
					Log.i(TAG, "Blocked ***only*** for this app. Updated firewall rule: ");
				}
				
				// The result is the union of the existing packages and this one. If the old set
				// held the wildcard, the wildcard stays, so the domain remains blocked for all.
				Set<String> newSet = new HashSet<String>();
				if (packageNames!=null) {
					newSet.addAll(packageNames);
				}
				newSet.add(packageName);
				
				domainFirewallRules.put(domainName, newSet);
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			
			/*Remove firewall for particular app*/
			if (newRule==ALLOWED_FOR_APP) {
				if (DEBUG) {
					Log.i(TAG, "Allowed ***only*** for this app. Updated firewall rule: ");
				}
				
				if (isAppBlocked(packageName)) {
					appFirewallRules.remove(packageName);
				}
				
				/*Handle wildcard, basically copy over all the other installed apps*/
				if (packageNames != null && packageNames.contains(WILDCARD)) {
					
					PackageManager packageManager = c.getPackageManager();
					List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
					
					Set<String> newSet = new HashSet<String>();
					for (ApplicationInfo appInfo : appList) {
						try{
							if (appInfo.packageName.equals(packageName)) {
								continue;
							}
							else {
								newSet.add(appInfo.packageName.trim());
							}
						}
						catch (Exception ex3) {
							Log.i(TAG, "Error getting app from package manager: " + ex3.getMessage());
						}
					}
					
					domainFirewallRules.put(domainName, newSet);
					if (DEBUG) {
						printFirewallRules();
					}
					saveRules(c);
					return;
					
				}
				
				/*OK, don't handle wildcard*/
				Set<String> newSet = new HashSet<String>();
				if (packageNames!=null) {
					newSet.addAll(packageNames);
				}
				// Removing the last package leaves an empty set under the key, which the lookups
				// treat as allowed.
				newSet.remove(packageName);
				
				domainFirewallRules.put(domainName, newSet);
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			
			if (newRule==BLOCKED_ALL_FOR_APP) {
				if (DEBUG) {
					Log.i(TAG, "Added ***wildcard*** for this app. Updated firewall rule: ");
				}
				
				// The wildcard literal is stored, but isAppBlocked checks only the key.
				appFirewallRules.put(packageName, "*");
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			

			
			if (newRule==ALLOWED_ALL_FOR_APP) {
				if (DEBUG) {
					Log.i(TAG, "Removed ***wildcard*** for this app. Updated firewall rule: ");
				}
				
				appFirewallRules.remove(packageName);
				if (DEBUG) {
					printFirewallRules();
				}
				saveRules(c);
				return;
			}
			


		}
		catch (Exception ex) {
			Log.i(TAG, "Error " + ex.getMessage());
		}
	}

	
	/**
	 * This returns the live shared map rather than a copy, so callers see later updates (until
	 * loadRules replaces it) and can alter it.
	 */
	public static Map<String, Set<String>> getAllRules(){
		return domainFirewallRules;
	}
	
	
	
	/*Only remove the corresponding entry, nothing else. Entry could not exist anyway.*/
	public static void updateRule (String domainName, String packageName, Context c) {
  		// If the package argument is the wildcard, the whole domain entry is dropped. Otherwise
  		// the package is taken out of the domain's set.
  		domainName = domainName.toLowerCase();
		if (DEBUG) { 
			Log.i(TAG, "User wants to remove from firewall: " + domainName + "/" + packageName); 
			printFirewallRules();
		}
		
		try {
			
			Set<String> packageNames = FirewallRules.domainFirewallRules.get(domainName);
			boolean found = true;
			if (packageNames != null) {
				// remove FW rule for app or remove all
				if (packageName.equalsIgnoreCase(WILDCARD)) {
					if(DEBUG){Log.i(TAG, "User desires to remove all firewalled apps for " + domainName);}
					FirewallRules.domainFirewallRules.remove(domainName);
				}
				else {
					// A wildcarded domain is expanded into all installed packages minus this one,
					// as in the ALLOWED_FOR_APP branch of the five-argument overload.
					if (packageNames.contains(WILDCARD)) {
						int occurrence = 0;
						PackageManager packageManager = c.getPackageManager();
						List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
						
						Set<String> newSet = new HashSet<String>();
						for (ApplicationInfo appInfo : appList) {
							try{
								if (appInfo.packageName.equals(packageName)) {
									occurrence = 1;
									continue;
								}
								else {
									newSet.add(appInfo.packageName.trim());
								}
							}
							catch (Exception ex3) {
								Log.i(TAG, "Error getting app from package manager: " + ex3.getMessage());
							}
						}
						
						// need to handle specific package name inside wildcarded rule!
						if (occurrence == 0) {
							if(DEBUG){Log.i(TAG, "User wanted to remove a package from a WILDCARDED rule but the package is not among the list of installed ones.");}
							newSet.clear();
							newSet.add(WILDCARD); // Should never happen that no rules is stored... (means all is legal)
						}
						else
							FirewallRules.domainFirewallRules.put(domainName, newSet);
						saveRules(c);
						return;
					}
					
					// The stored set is edited directly before being copied. An empty result
					// removes the domain key instead of storing an empty set.
					packageNames.remove(packageName);
					Set<String> newSet = new HashSet<String>();
					for (String app : packageNames) {
						newSet.add(app);
					}
					if (newSet.size()>0)
						FirewallRules.domainFirewallRules.put(domainName, newSet);
					else
						FirewallRules.domainFirewallRules.remove(domainName);
				}
			}
			else {
				found = false;
			}
			
			if (!found&&(DEBUG)){ Log.i(TAG, "There's no firewall entry for " + domainName + ". Nothing to do."); }
			
		} catch (Exception e) {
			if(DEBUG){Log.i(TAG, "Error removing a firewall rule: " + e.getMessage());}
		}
		if(DEBUG){Log.i(TAG, "RULES after modification: ");}
		printFirewallRules();
		// This runs on every path, including when there is no entry, so the files are rewritten
		// even when nothing changed.
		saveRules(c);
	}

	/**
	 * This bulk form applies a rule to a set of domains and supports only the two all-apps codes.
	 * Per-app codes are rejected with a log line, while any other code leaves the map unchanged
	 * but still triggers a save. Domains are stored as given, without lowercasing.
	 */
	public static void updateSLDBlockRule(Set<String> siteList, int newRule, Context c) {
	
		if ((newRule==BLOCKED_FOR_APP) || (newRule==ALLOWED_FOR_APP)) {
			Log.i(TAG, "Firewall combination not allowed");
			return;
		}
		
		try {
			for (String domainName : siteList) {
				
				/*Completely block this domain name for all apps*/
				if (newRule==BLOCKED_FOR_ALL) {
					if (DEBUG) {
						Log.i(TAG, "Blocked for all. Updated firewall rule: ");
					}
					Set<String> newSet = new HashSet<String>();
					newSet.add(WILDCARD);
					domainFirewallRules.put(domainName, newSet);
				}
				
				/*Completely unblock this domain name for all apps - delete rule*/
				if (newRule==ALLOWED_FOR_ALL) {
					if (DEBUG) {
						Log.i(TAG, "Allowed for all. Updated firewall rule: ");
					}
					domainFirewallRules.remove(domainName);	
				}
			}
			printFirewallRules();
			saveRules(c);
			
			
		}
		catch (Exception ex) {
			Log.i(TAG, "Error processing firewall rule " + ex.getMessage());
		}
	}

	
}
