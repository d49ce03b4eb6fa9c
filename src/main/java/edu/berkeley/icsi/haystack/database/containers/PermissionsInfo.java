/*
 * Describes one permission held by one package. Its description, family and risk label are looked
 * up from PermissionList once, at construction, through the given Context; the numeric risk is
 * instead looked up on every call.
 */
package edu.berkeley.icsi.haystack.database.containers;

import android.content.Context;

import edu.berkeley.icsi.haystack.database.appPermissions.PermissionList;

import java.io.Serializable;

public class PermissionsInfo implements Serializable {
	
	//packageName for the App
	private String packageName="";
	
	//permission (android.permission.X)
	private String permission="";
	private String description="";
	private String family="";
	
	private String risk = "";
	
private static final String ANDROID_DEFAULT_PREFIX ="android.permission.";

/**
 * The Context is used only here and is not stored, so getNumericRisk needs one passed in again.
 */
public PermissionsInfo (Context context, String packageName, String permission){
	
	this.packageName=packageName;
	this.permission=permission;
	
	description=PermissionList.getDescription(context, permission);
	family=PermissionList.getFamily(context, permission);
	risk=PermissionList.getRisk(context, permission);
	
}


	public String getDescription() {
		return description;
	}
	
	
	
	public String getFamily() {
		return family;
	}
	
	public int getNumericRisk(Context context) {
		return PermissionList.getRiskNumeric(context, permission);
	}
	
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public String getPermission() {
		// Drops the standard prefix for display; e.g. android.permission.CAMERA becomes CAMERA,
		// while a permission without that prefix is returned whole.
		if (this.permission.startsWith(ANDROID_DEFAULT_PREFIX))
			return permission.replace(ANDROID_DEFAULT_PREFIX, "");
		return permission;
	}
	
	
	
	public String getRisk() {
		return risk;
	}

}
