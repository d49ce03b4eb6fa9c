/*
 * Holds the string constants naming one SQLite table and its columns, which record per-flow
 * traffic data such as app identity, endpoints, byte counts, TLS and DNS details, and HTTP headers
 * and payloads. The nested entry type also inherits the standard row id and count column names
 * from BaseColumns, so query code can name every column by constant.
 */
package edu.berkeley.icsi.haystack.database.passiveTraffic;

import android.provider.BaseColumns;

/**
 * Passive Traffic table. 
 */
public final class PassiveTrafficTable {

	/**
	 * The class has no instance state; everything it holds lives in the nested constants.
	 */
	public PassiveTrafficTable() {}

	/**
	 * <p>
	 * 	Define the format and constant value for the table 
	 * </p> 
	 */
	public static abstract class FeedEntry implements BaseColumns {
		
		/**
		 * <p>-------- Table --------</p>
		 */
		public static final String TABLE_NAME = "passive_table";

		/**
		 * <p>-------- Columns --------</p>
		 */
		public static final String COLUMN_NAME_VPN_SESSION_UUID = "vpn_session_uuid";

		/**
		 * Each value below is the literal SQL column identifier, so editing one changes the name
		 * used in generated SQL and breaks its match with a table already created under the old
		 * name.
		 */
		public static final String COLUMN_NAME_APP_NAME = "app_name";
		public static final String COLUMN_NAME_APP_VERSION = "app_version";
		public static final String COLUMN_NAME_APP_PACKAGE = "app_package";

		public static final String COLUMN_NAME_IP_PROTOCOL = "ip_protocol";

		/**
		 * Times and byte counts are separate columns, so a flow's duration or total traffic is
		 * derived by combining two of them.
		 */
		public static final String COLUMN_NAME_FLOW_START_TIME = "flow_starttime";
		public static final String COLUMN_NAME_FLOW_END_TIME = "flow_endtime";
		public static final String COLUMN_NAME_FLOW_DOWN_BYTES = "flow_downbytes";
		public static final String COLUMN_NAME_FLOW_UP_BYTES = "flow_upbytes";

		public static final String COLUMN_NAME_IS_TLS = "is_tls";
		public static final String COLUMN_NAME_TLS_PROXIED = "proxied";

		public static final String COLUMN_NAME_CONNECTIVITY = "connectivity";
		public static final String COLUMN_NAME_EXTRA_CONNECTIVITY = "extra_connectivity";

		/**
		 * Only the destination has an IP column; the source side is recorded by port alone.
		 */
		public static final String COLUMN_NAME_DST_IP = "dst_ip";
		public static final String COLUMN_NAME_DST_PORT = "dst_port";
		public static final String COLUMN_NAME_SRC_PORT = "src_port";

		public static final String COLUMN_NAME_SINK_DNS_FQDN = "sink_dns_fqdn";	
		public static final String COLUMN_NAME_SINK_ASN = "sink_asn";						
		public static final String COLUMN_NAME_SINK_AS_NAME = "sink_as_name";				
		public static final String COLUMN_NAME_SINK_COUNTRY = "sink_country";

		public static final String COLUMN_NAME_DNS_CNAME = "dns_cname";
		public static final String COLUMN_NAME_DNS_TTL = "dns_ttl";

		public static final String COLUMN_NAME_ENCRYPTED = "encryption";

		public static final String COLUMN_NAME_HTTPREQUEST_HDR = "http_request_hdr";
		public static final String COLUMN_NAME_HTTPREQUEST_PAYLOAD = "http_request_payload";
		public static final String COLUMN_NAME_HTTPRESPONSE_HDR = "http_response_hdr";
		public static final String COLUMN_NAME_HTTPRESPONSE_PAYLOAD = "http_response_payload";

		public static final String COLUMN_NAME_EXTRA_INFO = "extra";
		public static final String COLUMN_NAME_EXTRA_INFO_LEN = "extra_len";

		public static final String COLUMN_NAME_ADBLOCKED = "adblocked";

		public static final String COLUMN_NAME_PERFORMANCE = "performance";
	}




}
