/*
 * Holds the name of the SQLite table for TLS session records and its column names, which other
 * code uses as query and ContentValues keys. FeedEntry extends BaseColumns, so it also inherits
 * the _ID and _COUNT column constants. The client hello, server hello, server key exchange,
 * certificate and extra columns each sit beside a matching _LEN column.
 */
package edu.berkeley.icsi.haystack.database.tlsSessions;

import android.provider.BaseColumns;

/**
 * Class to hold TLS Table Schema
 *
 */
public final class TLSTable {
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "tls_table";

        /**
         * These are the same strings as the session UUID and timestamp columns in VPNSessionTable,
         * so TLS rows can be matched to a VPN session row by value.
         */
        public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
        public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";

        public static final String COLUMN_NAME_SRC_PORT = "src_port";
        public static final String COLUMN_NAME_DST_IP = "dst_ip";
        public static final String COLUMN_NAME_DST_PORT = "dst_port";

        public static final String COLUMN_NAME_TLS_CLIENT_HELLO = "tls_client_hello";
        public static final String COLUMN_NAME_TLS_CLIENT_HELLO_LEN = "tls_client_hello_len";

        public static final String COLUMN_NAME_TLS_PROXIED = "proxied";

        /**
         * Alert type and severity are kept as separate columns, once for the client side and once
         * for the server side of the connection.
         */
        public static final String COLUMN_NAME_TLS_CLIENT_ALERT_TYPE = "tls_client_alert_type";
        public static final String COLUMN_NAME_TLS_CLIENT_ALERT_SEVERITY = "tls_client_alert_severity";

        public static final String COLUMN_NAME_TLS_SERVER_HELLO = "tls_server_hello";
        public static final String COLUMN_NAME_TLS_SERVER_HELLO_LEN = "tls_server_hello_len";
        public static final String COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE = "tls_server_key_exchange";
        public static final String COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE_LEN = "tls_server_key_exchange_len";
        public static final String COLUMN_NAME_TLS_CERTIFICATE = "tls_cert";
        public static final String COLUMN_NAME_TLS_CERTIFICATE_LEN = "tls_cert_len";

        public static final String COLUMN_NAME_TLS_SERVER_ALERT_TYPE = "tls_server_alert_type";
        public static final String COLUMN_NAME_TLS_SERVER_ALERT_SEVERITY = "tls_server_alert_severity";

        public static final String COLUMN_NAME_TLS_CIPHER = "tls_cipher";
        public static final String COLUMN_NAME_TLS_SNI = "tls_sni";

        public static final String COLUMN_NAME_EXTRA_INFO = "extra";
        public static final String COLUMN_NAME_EXTRA_INFO_LEN = "extra_len";

        /**
         * The app package and version columns tie each TLS row to an app name and version.
         */
        public static final String COLUMN_NAME_APP_PACKAGE = "app_package";
        public static final String COLUMN_NAME_APP_VERSION = "app_version";
    }
}
