/*
 * Defines the SQLite table name and column names for recorded TLS errors; TLSErrorDBUtils uses
 * these constants for every insert, query and delete.
 */
package edu.berkeley.icsi.haystack.database.tlsErrors;

import android.provider.BaseColumns;

public final class TLSErrorTable {
    public TLSErrorTable() {
    }

    /**
     * BaseColumns adds _ID and _COUNT. Each of the other eleven columns is written by
     * storeTLSError and read back by getData.
     */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "tls_error_table";
        public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
        public static final String COLUMN_NAME_APP_PACKAGE = "app_package";
        public static final String COLUMN_NAME_DST_PORT = "dst_port";
        public static final String COLUMN_NAME_SRC_PORT = "src_port";
        public static final String COLUMN_NAME_DST_IP = "dst_ip";
        public static final String COLUMN_NAME_TLS_SNI = "tls_sni";
        public static final String COLUMN_NAME_ERROR_EXPLANATION = "explanation";
        public static final String COLUMN_NAME_EXCEPTION = "exception";
        public static final String COLUMN_NAME_APP_VERSION = "app_version";
        public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";
        public static final String COLUMN_NAME_STACKTRACE = "stacktrace";

    }
}
