/*
 * Holds one app's permission snapshot for the app permissions table. The record time is taken at
 * construction. All entries share the VPN session UUID kept in GlobalState, which the first entry
 * creates if it is missing. getPermissionsString flattens the permission array into the single
 * text column that storeAppPermissionsDB writes.
 */
package edu.berkeley.icsi.haystack.database.appPermissions;

import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.UUID;

public class AppPermissionsEntry {
	
	private String packageName;
	private String name;
	private int version;
	private String[] permissions;
	private long timestamp;
	private long installtime;
	private long lastupdate;
	private String vpn_session;
	private String installPath;
	private String binaryHash;
	
	public AppPermissionsEntry(String packageName, String name, int version, long installtime, long lastupdate, String[] permissions, String installPath, String binaryHash) {
		this.packageName = packageName;
		this.name = name;
		this.version = version;
		this.permissions = permissions;
		this.timestamp = System.currentTimeMillis(); 
		this.installtime = installtime; 
		this.lastupdate = lastupdate;
		this.installPath = installPath;
		this.binaryHash  = binaryHash;
		// Whichever entry finds the UUID null creates it, and every later entry reuses it until
		// GlobalState.vpn_session_uuid changes.
		if (GlobalState.vpn_session_uuid == null)
			GlobalState.vpn_session_uuid  = UUID.randomUUID();
		this.vpn_session = GlobalState.vpn_session_uuid.toString();
	}

	public String getAppName() {
		return name;
	}

	public String getBinaryHash() {
		return binaryHash;
	}


	public String getInstallPath() {
		return installPath;
	}


	public long getInstallTime() {
		return installtime;
	}


	public long getLastUpdate() {
		return lastupdate;
	}


	public String getPackageName() {
		return packageName;
	}


	public String[] getPermissions() {
		return permissions;
	}
	
	/**
	 * Joins the permissions with "|" and no trailing separator. For example, {"A", "B", "C"} gives
	 * "A|B|C", a single permission gives just that name, and a null or empty array gives "".
	 */
	public String getPermissionsString() {
		
		if (this.permissions == null)
			return "";
		
		if (this.permissions.length == 0)
			return "";
		
		String permissions_string = "";
		
		for (int i = 0; i < this.permissions.length; i++) {
			if (i == 0) 
				permissions_string += this.permissions[i];
			else 
				permissions_string += "|" + this.permissions[i];
		}
		return permissions_string;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public String getVPNSessionUUID() {
		return vpn_session;
	}


	public int getVersion() {
		return version;
	}
	
	

}
