package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.activities.notifications.HaystackNotification;
import edu.berkeley.icsi.haystack.activities.notifications.HaystackNotificationManager;
import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.IntelligenceService;
import edu.berkeley.icsi.haystack.signatures.SignatureContainer;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.ProcNetParser;

/**
 * PackageManagerReceiver
 * Subscribes to intent "PACKAGE_ADDED", "PACKAGE_REMOVED", "PACKAGE_CHANGED", "PACKAGE_FULLY_REMOVED"
 * 
 */
public class PackageManagerReceiver extends BroadcastReceiver {

    private static final boolean DB_DEBUG = false;
    private static final String TAG = "Haystack.PckMgrReceiver";

    public PackageManagerReceiver() {
    }

    /**
     * Notify of new app installed by displaying notification to the user
     * 
     * @param context: Context
     * @param pkg_name: Name of package installed
     */
    public void notifyAppInstall(Context context, String pkg_name) {
    	// Shows the readable app name rather than the raw package name.
    	String readableName = PackageNameUtils.translatePackageName(pkg_name, context);
        // Install and update notices both use 100 as the first argument and differ only in their
        // text.
        HaystackNotification n = new HaystackNotification(100, 
        		readableName,
        		"New installed app. Unmonitored");
        HaystackNotificationManager.addEvent(context, n);    	
    }
    
    /**
     * Notify of app updated by displaying notification to the user
     * 
     * @param context: Context
     * @param pkg_name: Name of app updated
     */
    public void notifyAppUpdate(Context context, String pkg_name) {
    	String readableName = PackageNameUtils.translatePackageName(pkg_name, context);
   
        HaystackNotification n = new HaystackNotification(100, 
        		readableName,
        		"Updated app. Unmonitored");
   
        HaystackNotificationManager.addEvent(context, n);    	
    }
    
    /**
     * Reload app permissions when a package changes and reload the package container.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // All four package actions trigger the same full permission rebuild. getAction() is
        // assumed non-null.
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                notifyAppUpdate(context, pkg);
            } else {
                notifyAppInstall(context, pkg);
            }

            // load package info from application.
            updatePermissionsList(context);
        }
        
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            updatePermissionsList(context);
        }
        
        if (intent.getAction().equals("android.intent.action.PACKAGE_CHANGED")) {
            updatePermissionsList(context);
        }
        
        if (intent.getAction().equals("android.intent.action.PACKAGE_FULLY_REMOVED")) {
            updatePermissionsList(context);
        }

        // Runs for every broadcast this receiver gets, whatever the action, but only while the VPN
        // is on. Id 6 is the package container.
        try {
            if (GlobalState.VPN_ENABLED) {
                SignatureContainer cont = IntelligenceService.getContainer(Constants.PACKAGE_CONTAINER);
                if (cont != null) {
                    cont.load();
                }
            }
        } catch (Exception e) {
            // No intelligence service running.
            Log.i(TAG, "TAS not launched. Error sending update about package manager to TAS. " + e.getMessage(), e);
        }
    }



    /**
     * Reload internal state
     *                 Load package manager to update app permissions internal state.
     *                 AppPermissionDBUtils - preload permission info (in internal state).
     *                 AppPermissionDBUtils - store app permission db
     *
     * @param context
     */
    public void updatePermissionsList(Context context) {
        PackageManager packagemanager = context.getPackageManager();

        // Order matters: the UID-to-package map and permissions are loaded from the current
        // PackageManager before the permission database is stored.
        ProcNetParser.loadUIDToPackageNameInfo(packagemanager);
        AppPermissionDBUtils.preloadAppPermissions(packagemanager);
        AppPermissionDBUtils.storeAppPermissionsDB(context);
    }

}
