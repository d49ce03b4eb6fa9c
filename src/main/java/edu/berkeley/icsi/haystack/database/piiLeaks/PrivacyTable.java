/*
 * Names the SQLite table and columns for stored personal-data leaks, as constants for building
 * queries and ContentValues. Several column names, such as vpn_session_uuid, app_package, dst_ip
 * and column_timestamp, are the same strings TLSErrorTable uses for its own table.
 */
package edu.berkeley.icsi.haystack.database.piiLeaks;

import android.provider.BaseColumns;

public final class PrivacyTable {
    public PrivacyTable() {
    }

    /**
     * Abstract only to hold constants, with _ID and _COUNT inherited from BaseColumns. Columns
     * such as tls_sni, sink_as_name, sink_country, extra and extra_len have no matching
     * PrivacyEntry field, so they can't be filled straight from an entry.
     */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "privacy_table";
        public static final String COLUMN_NAME_PII_ID = "pii_id";
        public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
        public static final String COLUMN_NAME_APP_PACKAGE = "app_package";
        public static final String COLUMN_NAME_APP_NAME = "app_name";
        public static final String COLUMN_NAME_DST_PORT = "dst_port";
        public static final String COLUMN_NAME_SRC_PORT = "src_port";
        public static final String COLUMN_NAME_DST_IP = "dst_ip";
        public static final String COLUMN_NAME_SINK_DNS_FQDN = "sink_dns_fqdn";
        public static final String COLUMN_NAME_TLS_SNI = "tls_sni";
        public static final String COLUMN_NAME_SINK_AS_NAME = "sink_as_name";
        public static final String COLUMN_NAME_SINK_COUNTRY = "sink_country";
        public static final String COLUMN_NAME_PII_LEAK_TYPE = "pii_type";
        public static final String COLUMN_NAME_PII_LEAK_VALUE = "pii_value";
        public static final String COLUMN_NAME_ENCRYPTED = "encryption";
        public static final String COLUMN_NAME_EXTRA_INFO = "extra";
        public static final String COLUMN_NAME_EXTRA_INFO_LEN = "extra_len";
        public static final String COLUMN_NAME_IP_PROTOCOL = "ip_protocol";
        public static final String COLUMN_NAME_SCREEN_STATE = "screen_state";
        public static final String COLUMN_NAME_APP_STATE = "app_state";
        public static final String COLUMN_NAME_APP_VERSION = "app_version";
        /**
         * The stored column is named column_timestamp rather than timestamp, so SQL must go
         * through this constant and not the field name.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";

    }
}
