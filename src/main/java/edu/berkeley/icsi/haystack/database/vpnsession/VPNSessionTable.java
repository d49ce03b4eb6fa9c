/*
 * Names the VPN session table and its columns for VPNSessionDBUtils, which uses them in queries
 * and as ContentValues keys. FeedEntry extends BaseColumns, so it also inherits the _ID and _COUNT
 * constants.
 */
package edu.berkeley.icsi.haystack.database.vpnsession;

import android.provider.BaseColumns;

public class VPNSessionTable {

    public static abstract class FeedEntry implements BaseColumns {
        // DB table
        public static final String TABLE_NAME = "vpnsessiontable";


        // TABLE
        public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
        public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";
        public static final String COLUMN_NAME_MCCMNC = "mcc_mnc";


        public static final String COLUMN_NAME_PUBLICIP = "public_ip";
        public static final String COLUMN_NAME_CONNECTIVITY = "connectivity";
        /**
         * Holds an integer flag rather than text: -1, 0 or 1.
         */
        public static final String COLUMN_NAME_IPV6_SUPPORTED = "ipv6_supported";
    }
}
