/*
 * Moves TLS session records between the in-memory session map GlobalState.tlsSessions and the
 * tls_table SQLite table, and reads them back for counting, logging, upload or deletion.
 * storeTLSInfo writes one row for each TLSEntry in the map whose client and server sides are both
 * marked ready, then drops that entry from the map. getData serializes rows newer than a timestamp
 * into one byte array that mixes text lines with raw handshake bytes. printTLSTable writes the
 * same rows to the log with Base64 dumps. Each method opens its own HaystackDBSQLHelper and
 * database at the start and closes both at its end, so no connection is kept between calls.
 */
package edu.berkeley.icsi.haystack.database.tlsSessions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.DNTPackages;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.protocolParsers.tls.TLSParser;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.SystemInfoUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; nothing is kept in fields between calls apart from the two constants.
 */
public class TLSDBUtils {
    private static final String TAG = "Haystack.DB.TLS";
    /**
     * Gates the diagnostic log lines in getData and wipeTable, which stay silent while this is
     * false.
     */
    private static final boolean DEBUG = false;

    /**
     * Counts every row of tls_table with no filter over a short-lived read connection; an empty
     * table gives 0.
     */
    public static long countEntries(Context ctx) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(ctx);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(db, "tls_table", null, null);
        db.close();
        mDbHelper.close();
        return rows;
    }

    /*
     * Returns the TLS records newer than lastTime serialized as a byte array
     */
    public static byte[] getData(Context context, long lastTime) {

        byte[] ret;

        HaystackDBSQLHelper mDbHelper;
        mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The single bound argument for the ? below. The strict > leaves out a row whose timestamp
        // equals lastTime, so passing the newest timestamp already handled skips that row on the
        // next call.
        String[] sls = new String[] { String.valueOf(lastTime) };
        Cursor userDetails;
        Map<String, String> packagenames = new HashMap<String, String>();
        List<String> sortedApps = new ArrayList<String>();
        // SELECT * fetches every column, blobs included, and there is no ORDER BY, so rows arrive
        // in whatever order SQLite returns them.
        userDetails = db.rawQuery("SELECT * FROM tls_table where "
                + "column_timestamp" + " > ? ", sls);

        // Every byte of the result is appended here: the header first, then for each row two text
        // lines, the raw binary sections and a closing newline.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        String imei = SystemInfoUtils.getImei(context);

        // Write header in CSV file
        String tableHeader = "#TABLE," + "SESSID," + "TIMESTAMP,"
                + "PACKAGE," + "APPVERSION," + "DSTIP," + "DSTPORT,"
                + "SRCPORT," + "PROXIED,"
                + "SNI," + "CIPHER," + "CLIENTHELLO_LEN,"
                + "SERVERHELLO_LEN," + "KEYEXCHANGE_LEN,"
                + "SERVERCERTS_LEN," + "CLIENT_ALERT_SEVERITY,"
                + "CLIENT_ALERT_TYPE," + "SERVER_ALERT_SEVERITY,"
                + "SERVER_ALERT_TYPE\n" + "\n";
        // The header names the fields on one line and is followed by an empty line, while each
        // record below splits the same fields over two lines, breaking after the proxied value; a
        // reader has to follow the record layout, not the header's line breaks.
        try {
            // header filed for csv
            byteOutputStream.write(tableHeader.getBytes());

        } catch (Exception e) {
            Log.e(TAG,
                    "Error writing table header to the TLS upload file: ", e);
        }

        int count = 0;
        // When the query matches nothing, moveToFirst returns false and the loop is skipped, so
        // the result holds only the header.
        if ((userDetails != null) && userDetails.moveToFirst()) {
            do {
                // Only the DEBUG log below reads count; it also counts a row whose write fails.
                count++;
                // Columns are looked up by name for each row, so their order in tls_table does not
                // matter, but each name must exist in the table or the index is -1 and the read
                // fails.
                String package_name = userDetails.getString(userDetails
                        .getColumnIndex("app_package"));
                String sni = userDetails.getString(userDetails
                        .getColumnIndex("tls_sni"));
                String cipher = userDetails.getString(userDetails
                        .getColumnIndex("tls_cipher"));
                int appVersion = userDetails.getInt(userDetails
                        .getColumnIndex("app_version"));
                String dstip = userDetails.getString(userDetails
                        .getColumnIndex("dst_ip"));
                int dstport = userDetails.getInt(userDetails
                        .getColumnIndex("dst_port"));
                int srcport = userDetails.getInt(userDetails
                        .getColumnIndex("src_port"));
                long ts = userDetails.getLong(userDetails
                        .getColumnIndex("column_timestamp"));
                // These blobs hold the whole buffers that TLSEntry stored, which can be longer
                // than the data; the matching *_len columns give how many leading bytes are valid.
                byte[] cert = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_cert"));
                byte[] chello = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_client_hello"));
                byte[] shello = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_server_hello"));
                byte[] skeyexchange = userDetails
                        .getBlob(userDetails
                                .getColumnIndex("tls_server_key_exchange"));
                int certLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_cert_len"));
                int chelloLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_client_hello_len"));
                int shelloLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_server_hello_len"));
                int skeyExLen = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_key_exchange_len"));
                String vpnuuid = userDetails.getString(userDetails
                        .getColumnIndex("vpn_session_uuid"));
                int clientAlertSeverity = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_client_alert_severity"));
                int clientAlertType = userDetails.getInt(userDetails
                        .getColumnIndex("tls_client_alert_type"));
                int serverAlertSeverity = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_alert_severity"));
                int serverAlertType = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_alert_type"));
                int proxied = userDetails.getInt(userDetails
                        .getColumnIndex("proxied"));

                // First line: table name, session UUID, timestamp, package, app version,
                // destination IP, both ports and the proxied flag. Second line: SNI, cipher, the
                // four section lengths and the four alert values. A NULL string column prints as
                // "null", and an unset length or alert prints as -1.
                String record = "tls_table," + vpnuuid + "," + ts + ","
                        + package_name + "," + appVersion + "," + dstip + ","
                        + dstport + "," + srcport + "," + proxied
                        + "\n" + sni + "," + cipher + ","
                        + chelloLen + "," + shelloLen + ","
                        + skeyExLen + "," + certLen + ","
                        + clientAlertSeverity + "," + clientAlertType + ","
                        + serverAlertSeverity + "," + serverAlertType + "\n";
                try {
                    byteOutputStream.write(record.getBytes());
                    // The binary sections follow in fixed order (client hello, server hello, key
                    // exchange, certificates) with no separator, and a length of 0 or -1 writes
                    // nothing. For example, lengths 200, 90, -1 and 1500 append 200 + 90 + 1500 =
                    // 1790 bytes, and the second text line tells a reader where to cut them.
                    if (chelloLen > 0)
                        byteOutputStream.write(chello, 0, chelloLen);
                    if (shelloLen > 0)
                        byteOutputStream.write(shello, 0, shelloLen);
                    if (skeyExLen > 0)
                        byteOutputStream.write(skeyexchange, 0, skeyExLen);
                    if (certLen > 0)
                        byteOutputStream.write(cert, 0, certLen);
                    // Ends the record. Binary data can itself contain newline bytes, so only the
                    // lengths mark where each section stops.
                    byteOutputStream.write("\n".getBytes());

                } catch (Exception e) {
                    // The write failure is logged with the text part of the record. Inside a
                    // do-while, the continue jumps to the moveToNext test, so the loop goes on
                    // with the next row.
                    Log.e(TAG,
                            "Error processing record for upload: "
                                    + record);
                    Log.e(TAG, "Can not covert record to byte array: ", e);
                    continue;
                }

            } while (userDetails.moveToNext());

        }
        // Snapshot of everything written so far; the stream is not used after this.
        ret = byteOutputStream.toByteArray();

        if (DEBUG)
            Log.i(TAG,
                    "Num TLS records = "
                            + count
                            + " size of byte array "
                            + ret.length);
        userDetails.close();
        db.close();
        mDbHelper.close();

        return ret;

    }

    /**
     * Logs each row of tls_table whose package is not in DNTPackages.DNTPackages: one summary
     * line, then Base64 dumps of the client hello, server hello, key exchange and certificate
     * chain.
     */
    public static void printTLSTable(Context mainContext) {

        String log_string;
        HaystackDBSQLHelper mDbHelper;
        mDbHelper = new HaystackDBSQLHelper(mainContext);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // No filter or limit: the whole table is read on each call, so the amount logged grows
        // with the table.
        Cursor userDetails = db.rawQuery("SELECT * FROM tls_table", null);
        if (userDetails != null && userDetails.moveToFirst()) {
            do {
                String sni = userDetails.getString(userDetails
                        .getColumnIndex("tls_sni"));
                String cipher = userDetails.getString(userDetails
                        .getColumnIndex("tls_cipher"));
                String pkg = userDetails.getString(userDetails
                        .getColumnIndex("app_package"));
                // In a do-while this continue goes to the moveToNext test, so the excluded row is
                // skipped without ending the loop.
                if (DNTPackages.DNTPackages.contains(pkg))
                    continue;
                String dstip = userDetails.getString(userDetails
                        .getColumnIndex("dst_ip"));
                long ts = userDetails.getLong(userDetails
                        .getColumnIndex("column_timestamp"));
                byte[] cert = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_cert"));
                byte[] chello = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_client_hello"));
                byte[] shello = userDetails.getBlob(userDetails
                        .getColumnIndex("tls_server_hello"));
                byte[] skeyexchange = userDetails
                        .getBlob(userDetails
                                .getColumnIndex("tls_server_key_exchange"));
                int certLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_cert_len"));
                int chelloLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_client_hello_len"));
                int shelloLen = userDetails.getInt(userDetails
                        .getColumnIndex("tls_server_hello_len"));
                int skeyExLen = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_key_exchange_len"));
                int clientAlertSeverity = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_client_alert_severity"));
                int clientAlertType = userDetails.getInt(userDetails
                        .getColumnIndex("tls_client_alert_type"));
                int serverAlertSeverity = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_alert_severity"));
                int serverAlertType = userDetails
                        .getInt(userDetails
                                .getColumnIndex("tls_server_alert_type"));
                int proxied = userDetails.getInt(userDetails
                        .getColumnIndex("proxied"));
                // The summary leaves out the ports and the key exchange length; the key exchange
                // shows up only in its dump below.
                log_string = "TLS_SESSION: " + "Package=" + pkg + " / " + "Sni="
                        + sni + " / " + "Cipher=" + cipher + " / "
                        + dstip + " / " + "Cert (size)="
                        + certLen + "B / " + "ClientHello (size)="
                        + chelloLen + "B / ServerHello (size)=" + shelloLen
                        + " / " + "Proxied = " + proxied + " / "
                        + "Client Alert (Severity/Type) = " + clientAlertSeverity
                        + "/" + clientAlertType + " / "
                        + "Server Alert (Severity/Type) = " + serverAlertSeverity
                        + "/" + serverAlertType + " / " + "Time = " + ts;
                Log.i(TAG, log_string);
                // Each dump has its own try, so a failure while encoding one section is logged and
                // the remaining sections of the same row are still printed. Only the first
                // chelloLen bytes are encoded, leaving out the unused tail of the stored buffer.
                try {
                    String chelloPrintable = Base64.encodeToString(chello,
                            0, chelloLen, Base64.DEFAULT);
                    log_string = "TLS_CLIENT_HELLO_DUMP:\n"
                            + new String(chelloPrintable);
                    Log.i(TAG, log_string);
                } catch (Exception e) {
                    Log.i(TAG,
                            "Error encoding client hello "
                                    + e.getMessage());
                }
                try {
                    String shelloPrintable = Base64.encodeToString(shello,
                            0, shelloLen, Base64.DEFAULT);
                    log_string = "TLS_SERVER_HELLO_DUMP:\n"
                            + new String(shelloPrintable);
                    Log.i(TAG, log_string);
                } catch (Exception e) {
                    Log.i(TAG,
                            "Error encoding server hello "
                                    + e.getMessage());
                }
                try {
                    String skeyExPrintable = Base64.encodeToString(
                            skeyexchange, 0, skeyExLen, Base64.DEFAULT);
                    log_string = "TLS_SERVER_KEY_EXCHANGE_DUMP:\n"
                            + new String(skeyExPrintable);
                    Log.i(TAG, log_string);
                } catch (Exception e) {
                    Log.i(TAG,
                            "Error encoding server key exchange: "
                                    + e.getMessage());
                }
                try {
                    // Get  certificates as array objects
                    byte[][] certsArray = TLSParser
                            .getCertificatesAsArray(cert, 0, certLen);
                    String certsStr = "";

                    for (int i = 0; i < certsArray.length; i++) {
                        if (certsArray[i] == null) {
                            continue;
                        }
                        try {
                            certsStr += "-----BEGIN CERTIFICATE-----\n"
                                    + new String(Base64.encodeToString(
                                            certsArray[i], 0,
                                            certsArray[i].length,
                                            Base64.DEFAULT))
                                    + "-----END CERTIFICATE-----\n";
                        } catch (Exception e) {
                            Log.i(TAG,
                                    "Error encoding certificate: "
                                            + e.getMessage());
                            continue;
                        }

                    }
                    // All certificates of the row go out in one log call. An exception from the
                    // parser lands in the outer catch and skips the whole chain for that row.
                    Log.i(TAG, "TLS_CERT_DUMP:\n" + certsStr);
                } catch (Exception e) {
                    Log.i(TAG,
                            "Error encoding certificate chain: "
                                    + e.getMessage());
                }
            } while (userDetails.moveToNext());
        }
        userDetails.close();
        db.close();
        mDbHelper.close();
    }

    /**
     * Writes the ready sessions in GlobalState.tlsSessions to tls_table. Each one is removed from
     * the map after its insert attempt; sessions not yet ready stay in the map for a later call.
     */
    public static void storeTLSInfo(Context mainContext) {

        SQLiteDatabase db = null;
        HaystackDBSQLHelper mDbHelper = null;

        // If opening fails, the error is logged and db stays null.
        try {
            mDbHelper = new HaystackDBSQLHelper(mainContext);
            db = mDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            Log.e(TAG, "Cannot open db: " + ex.getMessage(), ex);
        }

        for (Map.Entry<String, TLSEntry> entry : GlobalState.tlsSessions
                .entrySet()) {
            TLSEntry tlsSession = entry.getValue();
            // Only sessions with both the client and server side flagged are written.
            if (tlsSession.isReadyForDatabase()) {
                try {
                    ContentValues newValues = new ContentValues();

                    newValues.put("app_package",
                            tlsSession.getPackage());
                    newValues.put("app_version",
                            tlsSession.getAppVersion());
                    newValues.put("dst_ip",
                            tlsSession.getDstIP());
                    newValues.put("dst_port",
                            tlsSession.getDstPort());
                    newValues.put("src_port",
                            tlsSession.getSrcPort());
                    newValues.put("column_timestamp",
                            tlsSession.getTimestamp());
                    // The whole buffer is stored even when it is longer than the data; the length
                    // column saved beside it is what getData and printTLSTable use to trim it.
                    newValues.put("tls_cert",
                            tlsSession.getServerCert());
                    newValues.put("tls_client_hello",
                            tlsSession.getClientHello());
                    newValues.put("tls_server_hello",
                            tlsSession.getServerHello());
                    newValues.put("tls_server_key_exchange",
                            tlsSession.getServerKeyExchange());
                    newValues.put("tls_cert_len",
                            tlsSession.getCertLength());
                    newValues.put("tls_client_hello_len",
                            tlsSession.getClientHelloLength());
                    newValues.put("tls_server_hello_len",
                            tlsSession.getServerHelloLength());
                    newValues.put("tls_server_key_exchange_len",
                            tlsSession
                                    .getServerKeyExchangeLength());
                    // Alert bytes are widened to Integer, so the -1 default for no recorded alert
                    // is stored as -1.
                    newValues.put("tls_client_alert_severity",
                            Integer.valueOf(tlsSession.getClientAlertSeverity()));
                    newValues.put("tls_client_alert_type",
                            Integer.valueOf(tlsSession.getClientAlertType()));
                    newValues.put("tls_server_alert_severity",
                            Integer.valueOf(tlsSession.getServerAlertSeverity()));
                    newValues.put("tls_server_alert_type",
                            Integer.valueOf(tlsSession.getServerAlertType()));
                    // Stored from a boolean; getData and printTLSTable read it back with getInt.
                    newValues.put("proxied",
                            tlsSession.isProxied());
                    newValues.put("tls_sni",
                            tlsSession.getSNI());
                    newValues.put("tls_cipher",
                            tlsSession.getFinalCipher());
                    newValues.put("vpn_session_uuid",
                            tlsSession.getVPNUUID());

                    // CONFLICT_IGNORE means a row that would break a table constraint is skipped
                    // without an exception, so a rejected insert gives no log line.
                    db.insertWithOnConflict("tls_table",
                            null, newValues, SQLiteDatabase.CONFLICT_IGNORE);

                } catch (Exception ex) {
                    Log.e(TAG,
                            "Exception inserting value in privacy leaks: "
                                    + ex.getMessage(), ex);
                }
                // This removal sits outside the try, so a session whose insert threw is still
                // dropped from the map.
                GlobalState.tlsSessions.remove(entry.getKey());
            }
        }

        // These null checks cover the case where opening the helper or the database failed above.
        if (db != null) {
            db.close();
        }
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Deletes every row of tls_table and keeps the table itself. An error is logged at info level
     * and not passed to the caller.
     */
    public static void wipeTable(Context mainContext) {

        HaystackDBSQLHelper mDbHelper;
        mDbHelper = new HaystackDBSQLHelper(mainContext);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        try {
            db.delete("tls_table", null, null);
            if (DEBUG)
                Log.i(TAG, "Wiped TLS table");

        } catch (Exception ex) {
            Log.i(TAG, "Error wiping " + "tls_table"
                    + " -- " + ex.getMessage());
        }
        db.close();
        mDbHelper.close();
    }
}
