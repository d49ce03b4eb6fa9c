/*
 * Moves app permission records between the package manager, the in-memory
 * GlobalState.packageInfoMap, the SQLite app permissions table, a text export and shared
 * preferences. preloadAppPermissions fills the map from the installed applications.
 * storeAppPermissionsDB then writes every map entry as a table row and calls
 * printAppPermissionsTable, so preload must run first or nothing is stored. getData reads the
 * table back and emits only rows newer than a caller's timestamp. saveHashes and loadHashes
 * separately persist and restore GlobalState.APKsHashMap.
 */
package edu.berkeley.icsi.haystack.database.appPermissions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppPermissionDBUtils {
    private static final String TAG = "Haystack.DB.Permission";
    private static final boolean DEBUG = false;

    /**
     * Builds a comma-separated text block: one header line, then one line per row whose stored
     * timestamp is strictly greater than the timestamp argument, so a row with an equal timestamp
     * is skipped. A table with no rows yields only the header. The cursor, database and helper are
     * closed before the result is returned.
     */
    public static String getData(Context mContext, long timestamp) {
        StringBuilder sb = new StringBuilder(); 
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(mContext);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + AppPermissionsTable.FeedEntry.TABLE_NAME,null,null);
        sb.append("#TABLE,TIMESTAMP,PACKAGE,APPNAME,APPVERSION,PERMISSIONLIST,INSTALLTIME,LASTUPDATE,VPNSESSIONUUID\n");
        if (c != null ) {
            if  (c.moveToFirst()) {
                do {
                        String app_name = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_NAME));
                        String app_package = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PACKAGE));
                        int app_version = c.getInt(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_VERSION));
                        // Shortens every "android.permission." prefix to "XXX.", so
                        // "android.permission.CAMERA" is exported as "XXX.CAMERA".
                        String app_permissionlist = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PERMISSIONS)).replace("android.permission.","XXX.");
                        Long timestamp_rec = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_TIMESTAMP));
                        Long install_time = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALLTIME)); 
                        Long last_update = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_LASTUPDATE));
                        String vpn_session_uuid = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID));
                        String path_c = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALL_PATH));
                        boolean system_app = false;
                        String binary_hash = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_BINARY_HASH));
                        // A row counts as a system app only when its install path starts with
                        // "/system/"; "/system/app/Foo.apk" gives true and "/data/app/Foo.apk"
                        // gives false.
                        if (path_c.startsWith("/system/"))
                            system_app = true;

                        if (timestamp_rec > timestamp) {
                            if (DEBUG) {
                                Log.i(TAG,"Timestamp app_permission: " + Long.toString(timestamp_rec) + " " + app_package);
                            }
                            sb.append(AppPermissionsTable.FeedEntry.TABLE_NAME + "," + timestamp_rec + "," + app_package + "," + app_name + "," + app_version + "," + app_permissionlist + "," + install_time + "," + last_update + "," + vpn_session_uuid + "," + system_app + "," + binary_hash + "\n");
                        } else {
                            if (DEBUG) {
                                Log.i(TAG,"SKIP Timestamp app_permission: " + Long.toString(timestamp_rec) + " " + app_package);
                            }
                        }                         
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
        mDbHelper.close();
        return sb.toString();
    }
   
    /**
     * Inserts one row per entry of GlobalState.packageInfoMap. The app name has its commas
     * replaced by spaces, so the comma-separated export from getData keeps its columns aligned.
     */
    public static void storeAppPermissionsDB(Context mContext)
    {
    	   HaystackDBSQLHelper mDbHelper = null;
    	   SQLiteDatabase db = null;

    	   try {
    	       // Gets the data repository in write mode
    	       mDbHelper = new HaystackDBSQLHelper(mContext);
    	       db = mDbHelper.getWritableDatabase();

    	       Iterator<Map.Entry<String, AppPermissionsEntry>> it = GlobalState.packageInfoMap.entrySet().iterator();
    	       
    	       while (it.hasNext()) {

	    	        AppPermissionsEntry entry = it.next().getValue();
	    	        
	    	        ContentValues values = new ContentValues();
	    	        
	    	        values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_NAME, entry.getAppName().replace(",", " "));
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PACKAGE, entry.getPackageName());
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_VERSION, entry.getVersion());
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PERMISSIONS, entry.getPermissionsString());
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_TIMESTAMP, entry.getTimestamp());	    	
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALLTIME, entry.getInstallTime()); 
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_LASTUPDATE, entry.getLastUpdate()); 
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID, entry.getVPNSessionUUID()); 
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALL_PATH, entry.getInstallPath()); 
	    	    	values.put(AppPermissionsTable.FeedEntry.COLUMN_NAME_BINARY_HASH, entry.getBinaryHash());	    	    	
	    	    	
	    	        // CONFLICT_IGNORE leaves an existing row in place when the new one breaks a
	    	        // table constraint, so repeated stores keep the first row. Any other exception
	    	        // ends the whole loop in the outer catch, and the rows inserted so far stay in
	    	        // the table.
	    	        try {
	    	            db.insertWithOnConflict(AppPermissionsTable.FeedEntry.TABLE_NAME, null, values,
	    	                SQLiteDatabase.CONFLICT_IGNORE);
	    	        } catch (SQLiteConstraintException x) {
	    	            // row already exists!
	    	        }
    	        }
    	    } catch (Exception e) {
    	        Log.e(TAG, "Exception inserting value in privacy leaks: " + e.getMessage(),e);
    	    }

        	if (db != null)
        		db.close();
        	mDbHelper.close();
        	// Runs after the connection is closed and opens its own.
        	printAppPermissionsTable(mContext);
    	   
    	
    }
    /**
     * Reads every row ordered by package name. The per-row log output appears only when DEBUG is
     * true, but the query and cursor walk run either way.
     */
    public static void printAppPermissionsTable(Context context) {

    	if (DEBUG)
    		Log.i(TAG, "Begin print App Permissions Table");
    	
    	HaystackDBSQLHelper mDbHelper = null;    	
	    mDbHelper = new HaystackDBSQLHelper(context);
	    SQLiteDatabase db = mDbHelper.getReadableDatabase();
	    
	    Cursor c = db.rawQuery("SELECT * FROM " + AppPermissionsTable.FeedEntry.TABLE_NAME + " ORDER BY " + AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PACKAGE,null);
	    if (c != null ) {
	        if  (c.moveToFirst()) {
	            do {
	                    String app_name = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_NAME));
	                    String app_package = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PACKAGE));
	                    int app_version = c.getInt(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_VERSION));
	                    String app_permissionlist = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_APP_PERMISSIONS));
	                    Long timestamp_rec = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_TIMESTAMP));
	                    Long install_time = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALLTIME));
	                    Long last_update = c.getLong(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_LASTUPDATE));
	                    String vpn_session_uuid = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID));
	                    String installpath = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_INSTALL_PATH));
	                    String hash = c.getString(c.getColumnIndex(AppPermissionsTable.FeedEntry.COLUMN_NAME_BINARY_HASH));
	                    
	                    if (DEBUG) {
	                    	Log.i(TAG, "App: " + app_name +
	                    			" Package: " + app_package + " Version: " + app_version + " Permissions: " + app_permissionlist + 
	                    			" Timestamp: " + timestamp_rec + " INSTALL: " + install_time + " LASTUPDATE: " + last_update + " VPN: " + vpn_session_uuid + " InstallPath: " + installpath + " Hash: " + hash);
	                    }
	            } while (c.moveToNext());
	        }
	    }
	    c.close();
	    db.close();
	    mDbHelper.close();
	    
    }
	//////////////////////////////
	///// PRELOAD METHOD
	//////////////////////////////
    
    public static synchronized void preloadAppPermissions(PackageManager pm) {

        // Each installed application becomes an AppPermissionsEntry, with its requested
        // permissions, version code, label, source path and install and update ages. The entry is
        // stored under "package:version", so two versions of one package get separate keys, and a
        // repeat of the same key replaces the older entry. A package that disappears between the
        // two lookups is logged and skipped. The method is synchronized, so two preloads never
        // fill the map at the same time.
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> app_installed = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo app : list) {

            try {
                PackageInfo pinfo = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                String[] permissions = pinfo.requestedPermissions;
                int version = pinfo.versionCode;
                String appName= app.loadLabel(pm).toString();
                String app_path = app.sourceDir;
                long INSTALL = 0L;
                long LASTUPDATE = 0L;
                try {
                	// A negative BUILD_TIME, or any exception while computing, sets both ages to
                	// the marker value -123456789 instead of a day count.
                	if (GlobalState.BUILD_TIME < 0) {
                		INSTALL = -123456789L;
                        LASTUPDATE = -123456789L;
                	}
                	else {
                		// The package manager times are in milliseconds and are divided by 1000
                		// before BUILD_TIME is subtracted, then by 86400 to get whole days. For
                		// example, an install 259200 seconds after BUILD_TIME gives 3. Integer
                		// division truncates toward zero, so anything less than one day on either
                		// side gives 0.
                		INSTALL = (pinfo.firstInstallTime / 1000 - GlobalState.BUILD_TIME) / 86400 ;//days from build time
                		LASTUPDATE = (pinfo.lastUpdateTime /1000 - GlobalState.BUILD_TIME) / 86400 ;//days from build time
                	}
                }
                catch (Exception e) {
                	Log.i(TAG,"Exception " + e.getMessage());
                	INSTALL = -123456789L;
                	LASTUPDATE = -123456789L;
                }
                // The binary hash starts as an empty string here.
                AppPermissionsEntry entry  = new AppPermissionsEntry(app.packageName, appName, version, INSTALL, LASTUPDATE, permissions,app_path,"");
                            
                //Compositing package.name:package.version
                GlobalState.packageInfoMap.put(app.packageName + ":" + version,entry);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Exception. " + e.getMessage(), e);
                e.printStackTrace();
            }

        }
    }
    
	////////////////////////////////////
	/// Hash Methods
	///////////////////////////////////	

	
	/** Keeps GlobalState.APKsHashMap in its shared preferences, replacing what was there. */
	public static void saveHashes(Context mContext){
		// clear() on the same editor removes every stored key before the new values are added, so
		// hashes that are no longer in the map do not survive the commit. commit() writes
		// synchronously before returning.
		SharedPreferences.Editor editor = mContext.getSharedPreferences(Constants.HAYSTACK_APKS_HASHES, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> e : GlobalState.APKsHashMap.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}
	
    /** Puts the hashes kept by saveHashes back into GlobalState.APKsHashMap. */
    public static  void loadHashes(Context context) {
		// Values are turned into strings with String.valueOf. Keys already in the map are
		// overwritten, and keys that exist only in the map are kept.
		for (Map.Entry<String, ?> e : context.getSharedPreferences(Constants.HAYSTACK_APKS_HASHES, Context.MODE_PRIVATE).getAll().entrySet()) {
			GlobalState.APKsHashMap.put(e.getKey(), String.valueOf(e.getValue()));
		}
    }
    
}
