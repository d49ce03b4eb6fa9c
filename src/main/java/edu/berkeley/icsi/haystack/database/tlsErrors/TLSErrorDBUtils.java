/*
 * Reads, writes, exports and clears the TLS error table through HaystackDBSQLHelper. Every method
 * opens a fresh helper and database handle and closes both before returning, so no connection is
 * kept between calls. storeTLSError copies a TLSErrorEntry's getters into one row. getData turns
 * rows newer than a given time into comma-separated text under a header line, leaving out packages
 * listed in DNTPackages. printTLSErrorsTable writes all rows to the log, and wipeTable deletes
 * every row.
 */
package edu.berkeley.icsi.haystack.database.tlsErrors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.DNTPackages;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.utils.SystemInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TLSErrorDBUtils {
    private final static String TAG = "Haystack.DB.TLSErrors";
    private final static boolean DEBUG = false;

    /**
     * Counts all rows with no selection filter; closing the database afterwards is harmless
     * because the count is already held as a long.
     */
    public static long countEntries(Context context) {
        HaystackDBSQLHelper dbSQLHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = dbSQLHelper.getReadableDatabase();
        long res = DatabaseUtils.queryNumEntries(db, TLSErrorTable.FeedEntry.TABLE_NAME, null, null);
        db.close();
        dbSQLHelper.close();
        return res;
    }

    /**
     * Builds a CSV export of rows whose timestamp is strictly greater than the argument, so
     * passing the time of the previous export returns only newer rows. An empty result still
     * yields the header line.
     */
    public static String getData(Context context, long timestamp) {
        HaystackDBSQLHelper dbSQLHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = dbSQLHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TLSErrorTable.FeedEntry.TABLE_NAME + " where "
                + TLSErrorTable.FeedEntry.COLUMN_NAME_TIMESTAMP + " > ? ";
        String[] selectionArgs = {String.valueOf(timestamp)};
        HashMap<String, String> rowValue = new HashMap<>();
        ArrayList<String> arrListColumnNames = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        StringBuilder data = new StringBuilder();
        // Twelve header fields, matching the twelve values appended per row below; the first field
        // carries the table name.
        data.append("#TABLE,SESSID,TIMESTAMP,PACKAGE,APPVERSION,DSTIP,DSTPORT,SRCPORT,SNI,ERROREXPLANATION,EXCEPTION,STACKTRACE\n");
        String phoneId = SystemInfoUtils.getImei(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String sessid = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID));
                    String sni = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_TLS_SNI));
                    String packageName = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_APP_PACKAGE));
                    // Rows from packages on the DNTPackages list are dropped. Inside a do-while,
                    // continue still evaluates moveToNext, so the loop goes on to the next row
                    // rather than ending.
                    if (DNTPackages.DNTPackages.contains(packageName)) {
                        if (DEBUG) Log.i(TAG, "Package in Do Not Touch: " + packageName);
                        continue;
                    }
                    int appVersion = cursor.getInt(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_APP_VERSION));
                    String dstIP = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_DST_IP));
                    int dstPort = cursor.getInt(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_DST_PORT));
                    int srcPort = cursor.getInt(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_SRC_PORT));
                    long timestampTLSError = cursor.getLong(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_TIMESTAMP));
                    String explanation = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_ERROR_EXPLANATION));
                    String exception = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_EXCEPTION));
                    String stacktrace = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_STACKTRACE));
                    if (DEBUG) Log.i(TAG, "TLS_ERROR: " + packageName
                            + "/" + sni
                            + "/" + dstIP
                            + "/" + exception
                            + "/" + explanation
                            + "/" + stacktrace);
                    // In the three free-text fields, commas become semicolons and newlines become
                    // pipes, so each row stays one line of twelve fields. For example, an
                    // explanation "bad cert,\nexpired" is written as "bad cert;|expired". The SNI
                    // and the other fields are written unchanged.
                    data.append(TLSErrorTable.FeedEntry.TABLE_NAME + ","
                            + sessid + ","
                            + timestampTLSError + ","
                            + packageName + ","
                            + appVersion + ","
                            + dstIP + ","
                            + dstPort + ","
                            + srcPort + ","
                            + sni + ","
                            + explanation.replace(",", ";").replace("\n","|") + ","
                            + exception.replace(",", ";").replace("\n","|")+ ","
                            + stacktrace.replace(",", ";").replace("\n","|") + "\n");
                } while (cursor.moveToNext());
            }
        }
        // The cursor is closed first because it reads from the still-open database, then the
        // database, then the helper.
        cursor.close();
        db.close();
        dbSQLHelper.close();
        return data.toString();

    }

    /**
     * Logs every row at info level regardless of the DEBUG flag, including full stack traces, and
     * returns nothing.
     */
    public static void printTLSErrorsTable(Context context) {
        HaystackDBSQLHelper dbSQLHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = dbSQLHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TLSErrorTable.FeedEntry.TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String sni = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_TLS_SNI));
                    String packageName = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_APP_PACKAGE));
                    String dstIP = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_DST_IP));
                    String exception = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_EXCEPTION));
                    String explanation = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_ERROR_EXPLANATION));
                    String stacktrace = cursor.getString(cursor.getColumnIndex(TLSErrorTable.FeedEntry.COLUMN_NAME_STACKTRACE));
                    Log.i(TAG, "TLS_ERROR: " + packageName
                            + "/" + sni
                            + "/" + dstIP
                            + "/" + exception
                            + "/" + explanation
                            + "/" + stacktrace);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        dbSQLHelper.close();

    }


    /**
     * Inserts one row built from the entry's getters; the column keys come from TLSErrorTable, so
     * the two must change together.
     */
    public static void storeTLSError(Context context, TLSErrorEntry tlsError) {
        HaystackDBSQLHelper dbOpenHelper = null;
        SQLiteDatabase db = null;
        try {
            dbOpenHelper = new HaystackDBSQLHelper(context);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_APP_PACKAGE, tlsError.getPackage());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID, tlsError.getUUID());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_DST_IP, tlsError.getDstIP());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_DST_PORT, tlsError.getDstPort());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_SRC_PORT, tlsError.getSrcPort());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_TLS_SNI, tlsError.getSni());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_ERROR_EXPLANATION, tlsError.getExplanation());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_EXCEPTION, tlsError.getException());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_APP_VERSION, tlsError.getAppVersion());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_TIMESTAMP, tlsError.getTimestamp());
            values.put(TLSErrorTable.FeedEntry.COLUMN_NAME_STACKTRACE, tlsError.getStackTrace());

            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped without an
            // exception instead of replacing the existing row.
            db.insertWithOnConflict(TLSErrorTable.FeedEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            Log.e(TAG, "Exception inserting value in privacy leaks: " + e.getMessage(), e);
        }
        // The null checks cover the case where the helper or database handle was never obtained
        // because the exception came first.
        if (db != null)
            db.close();
        if (dbOpenHelper != null)
            dbOpenHelper.close();
    }

    /**
     * Removes all rows by passing a null where clause; the table and its schema remain.
     */
    public static void wipeTable(Context context) {
        HaystackDBSQLHelper dbSQLHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = dbSQLHelper.getReadableDatabase();
        try {
            db.delete(TLSErrorTable.FeedEntry.TABLE_NAME, null, null);
            if (DEBUG) Log.i(TAG, "Delete table: " + TLSErrorTable.FeedEntry.TABLE_NAME);
        } catch (Exception e) {
            Log.i(TAG, "Error cleaning table " + TLSErrorTable.FeedEntry.TABLE_NAME + " -- " + e.getMessage());
        }
        db.close();
        dbSQLHelper.close();
    }


}
