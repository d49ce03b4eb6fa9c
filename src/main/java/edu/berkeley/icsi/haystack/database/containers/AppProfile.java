/*
 * Bundles one app's PII-leak summary, traffic profile, requested permissions and category into a
 * single Serializable record. Each field is set once by the constructor and then only read through
 * getters.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.io.Serializable;
import java.util.ArrayList;

public class AppProfile implements Serializable {

		
	AppProfilePIILeaksInfo leaksInfo = null;
	TrafficProfileEntryInfo flowInfo = null;
	
	ArrayList<PermissionsInfo> permissionsInfo = null;
	
	int appCategory = -1;
	
	/**
	 * Keeps the passed objects themselves rather than copies, so later changes to the permissions
	 * list by the caller show through getPermissionsInfo.
	 */
	public AppProfile(AppProfilePIILeaksInfo leaksInfo, TrafficProfileEntryInfo flowInfo, ArrayList<PermissionsInfo>permissionsInfo, int category) {
		this.leaksInfo=leaksInfo;
		this.flowInfo=flowInfo;
		this.permissionsInfo=permissionsInfo;
		this.appCategory = category;
	}
	
	
	public int getAppCategory() {
		return appCategory;
	}
	

	public TrafficProfileEntryInfo getFlowInfo() {
		return flowInfo;
	}
	
	public AppProfilePIILeaksInfo getLeaksInfo() {
		return leaksInfo;
	}

	public ArrayList<PermissionsInfo> getPermissionsInfo() {
		return permissionsInfo;
	}


	
	
}
