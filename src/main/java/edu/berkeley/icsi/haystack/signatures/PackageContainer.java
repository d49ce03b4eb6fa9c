/*
 * Adds the package names of installed applications to a map tagged INSTALLED_APP, skipping the
 * package named "android" and any name containing "com.google". Names build up across loads.
 * getSignature returns them and clears the flag that load sets, and updateValue does nothing.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class PackageContainer implements SignatureContainer {

	public static final String INSTALLED_APP = "Installed Apps";
	/**
	 * Holds the same text as INSTALLED_APP, so the two tags cannot be told apart.
	 */
	public static final String INSTALLED_PACKAGE = "Installed Apps";
	static String logTag = "Haystack.Signatures.Packages";
	public PackageContainer(Context context) {
		Log.i(logTag, "Creating container");
		this.context = context;
		
	}

	private final static boolean DEBUG = false;
	private boolean updated_records;
	
	HashMap<String, String> valueTypes = new HashMap<String, String>();
	private Context context;
	
	@Override
	public String getPrivacyLeakType(String possible_pii_leak) {
		return valueTypes.get(possible_pii_leak);
	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
	}

	@Override
	public void load() {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
        	try{
        	if(StringUtils.validatePIILeakValue(packageInfo.packageName)){
        		// The filter is a substring test, so a package is left out if "com.google" appears
        		// anywhere in its name. Validation sees the untrimmed name, while the stored key
        		// is trimmed.
        		if (!packageInfo.packageName.contains("com.google") && !packageInfo.packageName.equals("android")) 
        			valueTypes.put(packageInfo.packageName.trim(), INSTALLED_APP);       			
        	}
        	}catch (Exception e) {
				// An exception on one package is logged, and the loop moves on to the next.
				Log.i(logTag, "Error getting app " + e.getMessage() , e);
			}  
        }
		updated_records = true;
		
	}

	@Override
	public boolean updated() {
		return updated_records;
	}
	@Override
	public void updateValue(String value, String value_type) {
		return;
		
	}

}
