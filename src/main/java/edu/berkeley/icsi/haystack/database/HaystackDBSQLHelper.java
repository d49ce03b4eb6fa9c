/*
 * Defines and maintains the schema of the haystack.db SQLite file: six tables for flows, app
 * permissions, privacy leaks, TLS sessions, TLS errors and VPN sessions. Each table is built by
 * concatenating the shared column names with type suffixes. Android's SQLiteOpenHelper calls
 * onCreate when the file is new, which runs all six CREATE statements. It calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION, which applies ALTER TABLE steps grouped by the
 * version that introduced them, and onDowngrade reuses that same path. wipeDB deletes the whole
 * file without opening it, and finalize closes the helper's connection when the object is
 * collected.
 */
package edu.berkeley.icsi.haystack.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A SQLiteOpenHelper class that implements an interface to the
 * database back-end that should be used in Haystack's application.
 * <p/>
 * <b>NOTE:</b> That this also implements upgrade paths so
 * there is no need for client code to upgrade a database.
 */
public class HaystackDBSQLHelper extends SQLiteOpenHelper {
    /* Column type denominations */
    private static final String TEXT_TYPE = " TEXT";
    /**
     * Each type suffix starts with a space so it can follow a column name directly; for example
     * "app_version" + INT_TYPE gives "app_version INTEGER".
     */
    private static final String INT_TYPE = " INTEGER";
    /**
     * SQLite has no BYTEA type; by its affinity rules the name matches none of the INT, TEXT, BLOB
     * or REAL patterns, so the column gets NUMERIC affinity, and bound byte arrays are still
     * stored as blobs.
     */
    private static final String BINARY_TYPE = " BYTEA";
    /**
     * BOOLEAN likewise gets NUMERIC affinity in SQLite.
     */
    private static final String BOOLEAN_TYPE = " BOOLEAN";
    private static final String COMMA_SEP = ",";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. Raising it takes
     * a matching oldVersion < N block in onUpgrade; without one, existing installs keep their old
     * schema while new installs get the full CREATE statements.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Used by both the constructor and wipeDB, so the two always refer to the same file; renaming
     * it leaves any existing file behind untouched.
     */
    private static final String DATABASE_NAME = "haystack.db";

    /* DDL / DML for the Passive Table which is the main table to store */
    /* the current version of the passive monitoring framework */
    private static final String DATABASE_UPGRADE_PASSIVETABLE_ADD_APPVERSION =
            "ALTER TABLE passive_table ADD COLUMN app_version " + INT_TYPE + ";";
    /**
     * The upgrade statements hard-code column names instead of using the column definition
     * constants, so each literal must match the constant used in the corresponding CREATE
     * statement.
     */
    private static final String DATABASE_UPGRADE_PASSIVETABLE_ADD_APPNAME =
            "ALTER TABLE passive_table ADD COLUMN app_name " + TEXT_TYPE + ";";
    /**
     * Adding is_tls, proxied and adblocked happens only in the version-5 step;
     * SQL_CREATE_FLOW_ENTRIES already contains all three, so a file created at version 5 never
     * runs these statements.
     */
    private static final String DATABASE_UPGRADE_PASSIVETABLE_ADD_IS_TLS =
            "ALTER TABLE passive_table ADD COLUMN is_tls " + BOOLEAN_TYPE + ";";
    private static final String DATABASE_UPGRADE_PASSIVETABLE_ADD_PROXIED =
            "ALTER TABLE passive_table ADD COLUMN proxied " + BOOLEAN_TYPE + ";";
    private static final String DATABASE_UPGRADE_PASSIVETABLE_ADD_ADBLOCKED =
            "ALTER TABLE passive_table ADD COLUMN adblocked " + BOOLEAN_TYPE + ";";
    /**
     * The trailing COMMA_SEP after extra_len makes the PRIMARY KEY a table constraint over six
     * columns. A second row with the same session, start time, source port, destination port,
     * destination address and package conflicts with the first.
     */
    private static final String SQL_CREATE_FLOW_ENTRIES =
            "CREATE TABLE passive_table ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_NAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_IP_PROTOCOL + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_FLOW_START_TIME + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_FLOW_END_TIME + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_COUNTRY + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_ASN + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_AS_NAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_ENCRYPTED + BOOLEAN_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_IS_TLS + BOOLEAN_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_PROXIED + BOOLEAN_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_ADBLOCKED + BOOLEAN_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_FLOW_UP_BYTES + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_FLOW_DOWN_BYTES + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_HTTPREQUEST_HDR + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_HTTPREQUEST_PAYLOAD + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_HTTPRESPONSE_HDR + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_HTTPRESPONSE_PAYLOAD + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_DNS_FQDN + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DNS_CNAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DNS_TTL + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_CONNECTIVITY + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_PERFORMANCE + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_CONNECTIVITY + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO_LEN + INT_TYPE +
                    COMMA_SEP + // Any CREATE TABLE statement must have a primary key definition, otherwise an exception is thrown!
                    "PRIMARY KEY ( " + HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_FLOW_START_TIME + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + ") )";

    /**
     * IF EXISTS makes this drop a no-op rather than an error when the table is absent; the same
     * holds for the other drop statements.
     */
    private static final String SQL_DELETE_FLOW_ENTRIES =
            "DROP TABLE IF EXISTS passive_table";


    /**
     * The session id, install time and last update columns are added to the permissions table in
     * the version-3 step.
     */
    private static final String DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_VPNSESSION_ID =
            "ALTER TABLE app_permissions_table ADD COLUMN vpn_session_uuid " + TEXT_TYPE + ";";

    private static final String DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_INSTALLTIME =
            "ALTER TABLE app_permissions_table ADD COLUMN install_time " + INT_TYPE + ";";

    /**
     * Install path and binary hash are added to the permissions table only in the version-5 step,
     * inside its try block.
     */
    private static final String DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_INSTALL_PATH =
            "ALTER TABLE app_permissions_table ADD COLUMN install_path " + TEXT_TYPE + ";";

    private static final String DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_BINARY_HASH =
            "ALTER TABLE app_permissions_table ADD COLUMN binary_hash " + TEXT_TYPE + ";";

    private static final String DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_LASTUPDATE_TIME =
            "ALTER TABLE app_permissions_table ADD COLUMN last_update " + INT_TYPE + ";";
    /**
     * Keyed on package, version and session id, so the table holds one row per app version per VPN
     * session.
     */
    private static final String SQL_CREATE_PERMISSION_ENTRIES =
            "CREATE TABLE app_permissions_table ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_NAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_INSTALLTIME + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_LASTUPDATE + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_INSTALL_PATH + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_BINARY_HASH + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PERMISSIONS + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO_LEN + INT_TYPE +
                    COMMA_SEP + // Any CREATE TABLE statement must have a primary key definition, otherwise an exception is thrown!
                    "PRIMARY KEY ( " + HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + ") )";


    /**
     * This drop statement and the others are not run by onCreate, onUpgrade or onDowngrade.
     */
    private static final String SQL_DELETE_PERMISSION_ENTRIES =
            "DROP TABLE IF EXISTS app_permissions_table";


    /* DDL / DML for the PII Leak Table */
    private static final String SQL_CREATE_PII_ENTRIES =
            "CREATE TABLE privacy_table ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_PII_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP + " " +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_NAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SNI + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_DNS_FQDN + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_COUNTRY + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SINK_AS_NAME + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_PII_LEAK_TYPE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_PII_LEAK_VALUE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_ENCRYPTED + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_IP_PROTOCOL + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SCREEN_STATE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_STATE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO_LEN + INT_TYPE +
                    " ) ";

    /**
     * privacy_table is the only table keyed on its own autoincrementing pii_id, so repeated leaks
     * with identical values still become separate rows.
     */
    private static final String SQL_DELETE_PII_ENTRIES =
            "DROP TABLE IF EXISTS privacy_table";

    /* DDL / DML for the TLS Connectivity and Session information */
    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_HELLO_BINARY =
            "ALTER TABLE tls_table ADD COLUMN tls_server_hello " + TEXT_TYPE + ";";

    /**
     * All ten TLS table column additions run together in the version-2 step, before the VPN
     * session table is created.
     */
    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_HELLO_LENGTH =
            "ALTER TABLE tls_table ADD COLUMN tls_server_hello_len " + INT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_KEY_EXCHANGE_BINARY =
            "ALTER TABLE tls_table ADD COLUMN tls_server_key_exchange " + TEXT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_KEY_EXCHANGE_LENGTH =
            "ALTER TABLE tls_table ADD COLUMN tls_server_key_exchange_len " + INT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_TLS_CIPHER =
            "ALTER TABLE tls_table ADD COLUMN tls_cipher " + TEXT_TYPE + ";";

    /**
     * proxied is declared INTEGER in the TLS table, both here and in
     * SQL_CREATE_TLS_SESSIONS_ENTRIES.
     */
    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_PROXIED =
            "ALTER TABLE tls_table ADD COLUMN proxied " + INT_TYPE + ";";

    /**
     * The client and server alert type and severity columns are added as INTEGER in the same
     * version-2 step.
     */
    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_CLIENT_ALERT_TYPE =
            "ALTER TABLE tls_table ADD COLUMN tls_client_alert_type " + INT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_CLIENT_ALERT_SEVERITY =
            "ALTER TABLE tls_table ADD COLUMN tls_client_alert_severity " + INT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_ALERT_TYPE =
            "ALTER TABLE tls_table ADD COLUMN tls_server_alert_type " + INT_TYPE + ";";

    private static final String DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_ALERT_SEVERITY =
            "ALTER TABLE tls_table ADD COLUMN tls_server_alert_severity " + INT_TYPE + ";";


    /**
     * The eight-column key includes the timestamp, so repeated handshakes by one app version to
     * the same SNI, address and ports are stored as separate rows as long as their timestamps
     * differ.
     */
    private static final String SQL_CREATE_TLS_SESSIONS_ENTRIES =
            "CREATE TABLE tls_table ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SNI + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CIPHER + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_PROXIED + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CLIENT_HELLO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_HELLO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CERTIFICATE + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CLIENT_HELLO_LEN + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_HELLO_LEN + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_KEY_EXCHANGE_LEN + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CERTIFICATE_LEN + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CLIENT_ALERT_SEVERITY + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_CLIENT_ALERT_TYPE + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_ALERT_SEVERITY + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SERVER_ALERT_TYPE + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO + BINARY_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXTRA_INFO_LEN + INT_TYPE + COMMA_SEP +
                    // Any CREATE TABLE statement must have a primary key definition, otherwise an exception is thrown!
                    "PRIMARY KEY ( " + HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SNI + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + ") )";


    /**
     * Dropping tls_table has no effect on tls_error_table, whose rows are keyed independently.
     */
    private static final String SQL_DELETE_TLS_SESSIONS_ENTRIES =
            "DROP TABLE IF EXISTS tls_table";

    /* DDL / DML for the TLS Connectivity errors */
    private static final String SQL_CREATE_TLS_ERROR_ENTRIES =
            "CREATE TABLE tls_error_table ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SNI + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_ERROR_EXPLANATION + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_EXCEPTION + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + INT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_STACKTRACE + TEXT_TYPE + COMMA_SEP +
                    // Any CREATE TABLE statement must have a primary key definition, otherwise an exception is thrown!
                    "PRIMARY KEY ( " + HaystackDBColumnDefinition.COLUMN_NAME_APP_PACKAGE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TLS_SNI + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_SRC_PORT + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_APP_VERSION + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_DST_IP + ") )";

    /**
     * tls_error_table keys on package, session, SNI, both ports, app version, timestamp and
     * destination address, so errors are recorded per timestamp as well.
     */
    private static final String SQL_DELETE_TLS_ERROR_ENTRIES =
            "DROP TABLE IF EXISTS tls_error_table";

    /* DDL / DML for the VPN Session Table */
    private static final String DATABASE_UPGRADE_VPNSESSIONTABLE_ADD_IPV6_SUPPORTED =
            "ALTER TABLE vpnsessiontable ADD COLUMN ipv6_supported " + INT_TYPE + ";";

    /**
     * Keyed on session id and timestamp, so one session can have several rows recorded at
     * different times. The statement already includes ipv6_supported, which the upgrade guard
     * relies on.
     */
    private static final String SQL_CREATE_VPN_SESSION_ENTRIES =
            "CREATE TABLE vpnsessiontable ( " +
                    HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_MCCMNC + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_PUBLICIP + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_CONNECTIVITY + TEXT_TYPE + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_IPV6_SUPPORTED + INT_TYPE + COMMA_SEP +
                    // Any CREATE TABLE statement must have a primary key definition, otherwise an exception is thrown!
                    "PRIMARY KEY ( " + HaystackDBColumnDefinition.COLUMN_NAME_VPN_SESSION_UUID + COMMA_SEP +
                    HaystackDBColumnDefinition.COLUMN_NAME_TIMESTAMP + ") )";


    /**
     * Dropping vpnsessiontable removes every session row regardless of the other tables.
     */
    private static final String SQL_DELETE_VPN_SESSION_ENTRIES =
            "DROP TABLE IF EXISTS vpnsessiontable";

    /**
     * Constructor for a HaystackDBSQLHelper object.
     *
     * @param context : The application's Context object
     */
    public HaystackDBSQLHelper(Context context) {
        // The null cursor factory selects the default cursors. The database is opened, and
        // onCreate, onUpgrade or onDowngrade run, only when a readable or writable database is
        // first requested from this helper.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Static so it needs no helper instance; the next helper that opens the database finds no file
     * and runs onCreate.
     */
    static public void wipeDB(Context context) {
        // Delete the DB file
        context.deleteDatabase(HaystackDBSQLHelper.DATABASE_NAME);
    }

    /**
     * To avoid any memory leaks, close the database connection in any case.
     *
     * @see android.database.sqlite.SQLiteOpenHelper#close()
     */
    @Override
    protected void finalize() throws Throwable {
        // Releases the database held by this helper once garbage collection reaches it; callers
        // that need it closed at a known moment must call close themselves.
        this.close();
        // The superclass finalizer still runs after the close.
        super.finalize();
    }

    /*--------------------------------------------------------------------------------------------*/
    /* SQLHelper interface
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Creates all tables needed for the application.
     * @param db
     *         : The database into which the tables shall be created
     */
    @Override
    public void onCreate( final SQLiteDatabase db ) {
        // Create the table in the database file: init the schema
        db.execSQL( SQL_CREATE_FLOW_ENTRIES );
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, the
        // partial schema is rolled back. None of the statements reference each other, and a new
        // file already has every column the upgrade path would add.
        db.execSQL( SQL_CREATE_PERMISSION_ENTRIES );
        db.execSQL( SQL_CREATE_PII_ENTRIES );
        db.execSQL( SQL_CREATE_TLS_SESSIONS_ENTRIES );
        db.execSQL( SQL_CREATE_TLS_ERROR_ENTRIES );
        db.execSQL( SQL_CREATE_VPN_SESSION_ENTRIES );
    }

    /**
     * Upgrades an existing SQLite Database on disk to a new schema.
     * This method is expecting the old schema version.
     * @param db         : The SQLiteDatabase object which identifies the current database
     */
    @Override
    public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
        // Each block tests only oldVersion, so a file skips every step it already has. For
        // example, oldVersion 1 runs the steps for versions below 2, 3 and 5 but skips the ipv6
        // step, while oldVersion 3 runs only the ipv6 step and the version-5 step.
        if( oldVersion < 2 ) {
            // app_version and app_name are added to the flow table in that order.
            db.execSQL( DATABASE_UPGRADE_PASSIVETABLE_ADD_APPVERSION );

            // getting application name
            db.execSQL( DATABASE_UPGRADE_PASSIVETABLE_ADD_APPNAME );

            // The ten statements from here on add the server hello, key exchange, proxied, alert
            // and cipher columns to tls_table.
            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_HELLO_BINARY );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_HELLO_LENGTH );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_KEY_EXCHANGE_BINARY );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_KEY_EXCHANGE_LENGTH );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_PROXIED );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_CLIENT_ALERT_SEVERITY );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_CLIENT_ALERT_TYPE );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_ALERT_SEVERITY );

            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_SERVER_ALERT_TYPE );

            // Cipher is the last column added here, just before the whole VPN session table is
            // created fresh in its current form.
            db.execSQL( DATABASE_UPGRADE_TLSTABLE_ADD_TLS_CIPHER );

            // New VPN SESSION TABLE
            db.execSQL( SQL_CREATE_VPN_SESSION_ENTRIES );
        }

        // Adds last_update, install_time and vpn_session_uuid to the permissions table.
        if( oldVersion < 3 ) {
            db.execSQL( DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_LASTUPDATE_TIME );

            db.execSQL( DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_INSTALLTIME );

            db.execSQL( DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_VPNSESSION_ID );
        }

        // A VPN session table created by the version 1 upgrade above already has this column
        if( oldVersion >= 2 && oldVersion < 4 ) {
            // Runs only for oldVersion 2 or 3. A version-1 file skips it because its session table
            // was just created with this column, and a version-4 file already has it.
            db.execSQL( DATABASE_UPGRADE_VPNSESSIONTABLE_ADD_IPV6_SUPPORTED );
        }

        // The five statements run in order inside one try block. The first one that throws skips
        // the rest, and the exception is swallowed, so onUpgrade still returns normally and the
        // version is recorded as 5.
        if( oldVersion < 5 ) {
            // Add new columns -- Note: this might break if the table already has one of these columns
            try {
                /** ---- Column adds ----- **/

                // For the app permission table: Add column for storing path and hash of installed package
                db.execSQL( DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_INSTALL_PATH );
                // binary_hash is reached only if install_path was added without error.
                db.execSQL( DATABASE_UPGRADE_PERMISSIONSTABLE_ADD_BINARY_HASH );

                // For Passive table: Add column if the flow was TLS-encrypted. Add column if user proxy was used. Add if ad has been blocked
                db.execSQL( DATABASE_UPGRADE_PASSIVETABLE_ADD_IS_TLS );
                // proxied and adblocked follow is_tls in the flow table and are skipped if any
                // earlier statement in the block throws.
                db.execSQL( DATABASE_UPGRADE_PASSIVETABLE_ADD_PROXIED );
                // adblocked is the last statement in the try block, so it runs only when the four
                // statements before it succeed.
                db.execSQL( DATABASE_UPGRADE_PASSIVETABLE_ADD_ADBLOCKED );
            }
            catch( SQLiteException e ) {
                // This Exception might be due to the fact that the database already exists and has the columns.
                // Do nothing and continue
            }
        }

    }

    /**
     * Downgrades a database to an earlier version of the application
     * by running the upgrade path with the given versions.
     * @param db : The database to downgrade
     */
    @Override
    public void onDowngrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
        // Here newVersion is below oldVersion, and every block tests only oldVersion. For example,
        // opening a version-6 file gives oldVersion 6: no condition holds, no SQL runs, and
        // SQLiteOpenHelper then records version 5.
        onUpgrade( db, oldVersion, newVersion);
    }

    /**
     * Called whenever the application receives a new packet observed in the VPN Session.
     * Currently does nothing.
     * @param db : The database
     */
    public void
    onNewPacket( final SQLiteDatabase db ) {
    }

}
