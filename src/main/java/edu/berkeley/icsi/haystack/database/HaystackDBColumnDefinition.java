/*
 * Holds the SQLite column names that the schema helper uses for all six tables, grouped by topic.
 * Names such as the session id, package, ports and destination address appear in several tables
 * and form parts of their composite primary keys. The helper builds its CREATE TABLE statements
 * from these constants, but its ALTER TABLE upgrade statements spell the same names as literals.
 * Changing a value here therefore changes newly created databases but not upgraded ones.
 */
package edu.berkeley.icsi.haystack.database;

/**
 * Only static final String fields are declared, so nothing here needs an instance or any set-up
 * before use.
 */
public class HaystackDBColumnDefinition {

    /*
     * The Column Definitions for VPN Session ID
     */
    public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";
    /**
     * install_time and last_update are added to the permissions table by the version-3 upgrade
     * under literal names, so these values must stay equal to those literals.
     */
    public static final String COLUMN_NAME_INSTALLTIME = "install_time";
    public static final String COLUMN_NAME_LASTUPDATE = "last_update";

    /*
     * The Column Definitions for Application Permissions
     */
    public static final String COLUMN_NAME_APP_NAME = "app_name";
    /**
     * app_package is part of the primary key of the flow, permissions, TLS session and TLS error
     * tables.
     */
    public static final String COLUMN_NAME_APP_PACKAGE = "app_package";
    /**
     * Stored as INTEGER and part of the keys of the permissions, TLS session and TLS error tables,
     * so a new version of the same package gets its own rows.
     */
    public static final String COLUMN_NAME_APP_VERSION = "app_version";
    /**
     * The column name differs from the constant name; it is a TEXT column of the permissions table
     * only.
     */
    public static final String COLUMN_NAME_APP_PERMISSIONS = "app_permissionlist";
    /**
     * binary_hash and install_path are added by the version-5 upgrade under literal names.
     */
    public static final String COLUMN_NAME_BINARY_HASH = "binary_hash";
    public static final String COLUMN_NAME_INSTALL_PATH = "install_path";

    /*
     * The Column Definitions for Leaking Personally Identifiable Information
     */
    public static final String COLUMN_NAME_PII_ID = "pii_id";
    /**
     * screen_state and app_state are TEXT columns that exist only in privacy_table.
     */
    public static final String COLUMN_NAME_SCREEN_STATE = "screen_state";
    public static final String COLUMN_NAME_PII_LEAK_TYPE = "pii_type";
    public static final String COLUMN_NAME_PII_LEAK_VALUE = "pii_value";
    public static final String COLUMN_NAME_APP_STATE = "app_state";

    /*
     * The Column Definitions for Flows
     */
    public static final String COLUMN_NAME_FLOW_ID = "flow_id";
    /**
     * flow_starttime joins session id, both ports, destination address and package in the flow
     * table's primary key.
     */
    public static final String COLUMN_NAME_FLOW_START_TIME = "flow_starttime";
    public static final String COLUMN_NAME_FLOW_END_TIME = "flow_endtime";
    public static final String COLUMN_NAME_PERFORMANCE = "performance";
    /**
     * mcc_mnc appears only in the VPN session table, as TEXT.
     */
    public static final String COLUMN_NAME_MCCMNC = "mcc_mnc";
    public static final String COLUMN_NAME_IP_PROTOCOL = "ip_protocol";
    /**
     * Both ports are INTEGER columns and form part of the keys of the flow, TLS session and TLS
     * error tables.
     */
    public static final String COLUMN_NAME_SRC_PORT = "src_port";
    public static final String COLUMN_NAME_DST_PORT = "dst_port";
    public static final String COLUMN_NAME_DST_IP = "dst_ip";


    /*
    * HTTP content information (including HTTP headers) per flow
     */
    public static final String COLUMN_NAME_HTTPREQUEST_PAYLOAD = "http_request_payload";
    /**
     * Request and response headers and payloads are all TEXT columns of the flow table.
     */
    public static final String COLUMN_NAME_HTTPREQUEST_HDR = "http_request_hdr";
    public static final String COLUMN_NAME_HTTPRESPONSE_PAYLOAD = "http_response_payload";
    public static final String COLUMN_NAME_HTTPRESPONSE_HDR = "http_response_hdr";


    /*
     * The Column Definitions for TLS stuff
     */
    public static final String COLUMN_NAME_TLS_SNI = "tls_sni";
    public static final String COLUMN_NAME_TLS_CERTIFICATE = "tls_cert";
    /**
     * Each _len column is INTEGER and sits beside a BYTEA column holding the matching client
     * hello, server hello, key exchange or certificate bytes.
     */
    public static final String COLUMN_NAME_TLS_CERTIFICATE_LEN = "tls_cert_len";
    public static final String COLUMN_NAME_TLS_CLIENT_HELLO = "tls_client_hello";
    public static final String COLUMN_NAME_TLS_CLIENT_HELLO_LEN = "tls_client_hello_len";
    public static final String COLUMN_NAME_TLS_CLIENT_VERSION = "tls_client_version";
    public static final String COLUMN_NAME_TLS_SUPPORTED_CYPHERS = "tls_cyphers";
    /**
     * exception, stacktrace and explanation are columns of tls_error_table only.
     */
    public static final String COLUMN_NAME_EXCEPTION = "exception";
    public static final String COLUMN_NAME_STACKTRACE = "stacktrace";
    public static final String COLUMN_NAME_ERROR_EXPLANATION = "explanation";
    public static final String COLUMN_NAME_TLS_SERVER_HELLO = "tls_server_hello";
    public static final String COLUMN_NAME_TLS_SERVER_HELLO_LEN = "tls_server_hello_len";
    public static final String COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE = "tls_server_key_exchange";
    public static final String COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE_LEN = "tls_server_key_exchange_len";
    public static final String COLUMN_NAME_TLS_CIPHER = "tls_cipher";
    /**
     * is_tls, proxied and adblocked are added to the flow table by the version-5 upgrade, and
     * proxied is also added to the TLS table by the version-2 upgrade.
     */
    public static final String COLUMN_NAME_IS_TLS = "is_tls";
    public static final String COLUMN_NAME_TLS_PROXIED = "proxied";
    /**
     * The four alert columns are INTEGER and are added to the TLS table by the version-2 upgrade.
     */
    public static final String COLUMN_NAME_TLS_CLIENT_ALERT_TYPE = "tls_client_alert_type";
    public static final String COLUMN_NAME_TLS_CLIENT_ALERT_SEVERITY = "tls_client_alert_severity";
    public static final String COLUMN_NAME_TLS_SERVER_ALERT_TYPE = "tls_server_alert_type";
    public static final String COLUMN_NAME_TLS_SERVER_ALERT_SEVERITY = "tls_server_alert_severity";

    public static final String COLUMN_NAME_TLS_CERT_PINNING = "tls_pinning";


    /*
     * General Network Information
     */
    public static final String COLUMN_NAME_DNS_CNAME = "dns_cname";
    public static final String COLUMN_NAME_DNS_TTL = "dns_ttl";
    public static final String COLUMN_NAME_SINK_ASN = "sink_asn";
    public static final String COLUMN_NAME_SINK_AS_NAME = "sink_as_name";
    public static final String COLUMN_NAME_SINK_COUNTRY = "sink_country";
    public static final String COLUMN_NAME_ENCRYPTED = "encryption";
    public static final String COLUMN_NAME_CONNECTIVITY = "connectivity";
    /**
     * Added to the VPN session table by the upgrade from versions 2 and 3 under a literal name.
     */
    public static final String COLUMN_NAME_IPV6_SUPPORTED = "ipv6_supported";
    public static final String COLUMN_NAME_PUBLICIP = "public_ip";
    public static final String COLUMN_NAME_SINK_DNS_FQDN = "sink_dns_fqdn";
    public static final String COLUMN_NAME_ADBLOCKED = "adblocked";

    /*
     *  Upstream / Downstream Data
     */

    public static final String COLUMN_NAME_FLOW_DOWN_BYTES = "flow_downbytes";
    /**
     * Up and down byte counts are INTEGER columns of the flow table.
     */
    public static final String COLUMN_NAME_FLOW_UP_BYTES = "flow_upbytes";

    /*
     * Timestamp of an entry
     */
    public static final String COLUMN_NAME_TIMESTAMP = "column_timestamp";


    /*
     * General meta information about the current connectivity of the device
     */
    public static final String COLUMN_NAME_EXTRA_CONNECTIVITY = "extra_connectivity";

    /*
     * Extra logging information in case error is encountered
     */
    public static final String COLUMN_NAME_EXTRA_INFO_LEN = "extra_len";
    /**
     * extra is declared BYTEA with extra_len as its INTEGER companion in the flow, permissions,
     * privacy and TLS session tables.
     */
    public static final String COLUMN_NAME_EXTRA_INFO = "extra";

}
