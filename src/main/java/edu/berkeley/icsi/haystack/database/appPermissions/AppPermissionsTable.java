/*
 * Defines the table name and the column names used for the app permission records. Because
 * FeedEntry extends BaseColumns, it also inherits the standard _ID and _COUNT column names.
 * Callers build their queries and ContentValues from these constants, so renaming one here changes
 * the SQL that those callers produce.
 */
package edu.berkeley.icsi.haystack.database.appPermissions;

import android.provider.BaseColumns;

public final class AppPermissionsTable {


	public AppPermissionsTable() {

	}

	public static abstract class FeedEntry implements BaseColumns {
	  	public static final String TABLE_NAME = "app_permissions_table"; 
	  	public static final String COLUMN_NAME_APP_NAME = "app_name"; 
	  	public static final String COLUMN_NAME_APP_PACKAGE = "app_package"; 
	  	public static final String COLUMN_NAME_APP_VERSION = "app_version"; 
	  	public static final String COLUMN_NAME_APP_PERMISSIONS = "app_permissionlist";
	  	public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";
	  	public static final String COLUMN_NAME_INSTALLTIME = "install_time";
	  	public static final String COLUMN_NAME_LASTUPDATE = "last_update";
	  	public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
	  	public static final String COLUMN_NAME_INSTALL_PATH = "install_path";
	  	public static final String COLUMN_NAME_BINARY_HASH = "binary_hash";
	  	public static final String COLUMN_NAME_EXTRA_INFO  = "extra";	  	 
	  	public static final String COLUMN_NAME_EXTRA_INFO_LEN  = "extra_len";
    }
}
