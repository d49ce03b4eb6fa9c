/*
 * Static helpers that count, dump as CSV text, log, insert into and delete from the VPN session
 * table named in VPNSessionTable.FeedEntry. Each method builds its own HaystackDBSQLHelper, opens
 * the database, does its work and closes the database and helper before returning. No state is
 * kept between calls, so they can be made in any order. storeVPNSessionInfo writes the six fields
 * of a VPNSessionEntry, and getData reads every row back as comma-separated lines under a header.
 */
package edu.berkeley.icsi.haystack.database.vpnsession;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;

/**
 * Class that handles interactions with the VPN Session Table
 */
public class VPNSessionDBUtils {


    /**
     * Class logger tag.
     */
    private static final String TAG = "Haystack.DB.VPNSESS";

    /**
     * Because this is false, printVPNTable walks the rows but only logs them when this is set to
     * true.
     */
    private static final boolean DEBUG = false;


    /**
     * Returns the number of entries of the VPN Session Table
     * @param context
     * @return
     */
    public static long countEntries(Context context)
    {
        HaystackDBSQLHelper mDbHelper;
        mDbHelper = new HaystackDBSQLHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Passing a null selection and null arguments counts every row in the table.
        long numRows = DatabaseUtils.queryNumEntries(db, VPNSessionTable.FeedEntry.TABLE_NAME,
                null,
                null);


        // The database is closed before the helper that opened it, and both are created fresh on
        // each call.
        db.close();
        mDbHelper.close();

        return numRows;
    }

    public static String getData(Context context){

        // Database helper initialization
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery("SELECT * FROM " + VPNSessionTable.FeedEntry.TABLE_NAME +"  ", null);

        StringBuilder log = new StringBuilder();
        // The header names seven fields, matching the seven values appended per row below; the
        // first field of each row is the table name itself.
        log.append("#TABLE,SESSID,TIMESTAMP,CONNECTIVITY,PUBLICIP,MCCMNC,IPV6_SUPPORTED\n");
        if (cursor != null) {
            // moveToFirst returns false on an empty table, so the result is then just the header
            // line.
            if  (cursor.moveToFirst()) {
                do{

                    String vpn_session_uuid = cursor.getString(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID));
                    Long ts = cursor.getLong(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_TIMESTAMP));
                    String connectivity = cursor.getString(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_CONNECTIVITY));
                    String publicIP = cursor.getString(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_PUBLICIP));
                    String mccmnc = cursor.getString(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_MCCMNC));
                    int ipv6Supported = cursor.getInt(cursor.getColumnIndex(VPNSessionTable.FeedEntry.COLUMN_NAME_IPV6_SUPPORTED));

                    // The stored flag is decoded as -1 to not_checked, 0 to not_supported and 1 to
                    // supported; any other value leaves this field blank, so a row stored with 1
                    // ends in ",supported".
                    String ipv6 = "";
                    if(ipv6Supported == -1) {
                        ipv6 = "not_checked";
                    } else if(ipv6Supported == 0){
                        ipv6 = "not_supported";
                    } else if(ipv6Supported == 1){
                        ipv6 = "supported";
                    }

                    // String concatenation writes a null column as the text null, so missing
                    // values still keep the field count per line.
                    log.append(VPNSessionTable.FeedEntry.TABLE_NAME + ","+vpn_session_uuid+"," + ts + "," + connectivity + "," +
                            publicIP + "," + mccmnc + "," + ipv6 +"\n");
                }while(cursor.moveToNext()); // Move Cursor to the next row

            }
        }

        cursor.close();
        db.close();
        mDbHelper.close();

        return log.toString();
    }

    /**
     * Only use for debug. Prints the whole VPN Session Table
     *
     * @param context
     */
    public static void printVPNTable(Context context) {

        // Database helper initialization
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Reads the same six columns as getData, but only for the debug log below.
        Cursor cursor = db.rawQuery("SELECT * FROM " + VPNSessionTable.FeedEntry.TABLE_NAME, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String vpn_uuid = cursor.getString(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID));

                    Long timestamp = cursor.getLong(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_TIMESTAMP));

                    String publicIP = cursor.getString(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_PUBLICIP));

                    String connectivity = cursor.getString(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_CONNECTIVITY));

                    String mcc_mnc = cursor.getString(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_MCCMNC));

                    int ipv6_sup = cursor.getInt(cursor.getColumnIndex(
                            VPNSessionTable.FeedEntry.COLUMN_NAME_IPV6_SUPPORTED));

                    if(DEBUG)
                        Log.d(TAG, "[*] VPNSessionID:" + vpn_uuid + ",timestamp:" + timestamp + ",publicIP:" + publicIP + "connectivity:" + connectivity + ",mccmnc:" + mcc_mnc + "ipv6 sup: " + ipv6_sup);

                } while (cursor.moveToNext()); // Move Cursor to the next row


            }
        }

        cursor.close();
        db.close();
        mDbHelper.close();
    }

    /**
     * Method to insert a VPN session entry into the database
     * @param context
     * @param entry -- entry to insert in the table
     */
    public static void storeVPNSessionInfo(Context context, VPNSessionEntry entry) {

        // Database helper initialization
        HaystackDBSQLHelper mDbHelper = null;
        // Declared outside the try blocks so the close step after the insert can still reach it.
        SQLiteDatabase db = null;
        try {
            mDbHelper = new HaystackDBSQLHelper(context);

            // Gets the data repository in write mode
            db = mDbHelper.getWritableDatabase();

        } catch (Exception e) {
            // If the helper cannot be built or the database cannot be opened for writing, nothing
            // is inserted and the method returns early.
            Log.e(TAG, "Cannot open db: " + e.getMessage(), e);
            return;
        }

        try {


            // Keys are the column names from VPNSessionTable, one for each getter on
            // VPNSessionEntry.
            ContentValues values = new ContentValues();

            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_VPN_SESSION_UUID,entry.getVPNSessionID());
            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_TIMESTAMP,entry.getTimestamp());
            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_MCCMNC,entry.getMccMncCodes());
            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_PUBLICIP, entry.getPublicIP());
            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_CONNECTIVITY,entry.getConnectivity());
            values.put(VPNSessionTable.FeedEntry.COLUMN_NAME_IPV6_SUPPORTED,entry.getIpv6Supported());


            // CONFLICT_REPLACE means that when the insert breaks a uniqueness constraint, the
            // conflicting row is removed and this one inserted instead of the insert failing.
            db.insertWithOnConflict(VPNSessionTable.FeedEntry.TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);


        } catch (Exception e) {
            // Insert errors are only logged; the method still goes on to close the database and
            // helper, and the caller gets no signal.
            Log.e(TAG, "Exception inserting value in privacy leaks: " + e.getMessage(), e);
        }

        // Close database connection
        if (db != null) {
            db.close();
        }
        mDbHelper.close();
    }

    /**
     * Wipes whole table
     * @param context
     */
    public static void wipeTable(Context context)
    {
        HaystackDBSQLHelper mDbHelper;
        mDbHelper = new HaystackDBSQLHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Deleting with a null where clause removes every row; a failure is logged at info level
        // and the database is still closed afterwards.
        try
        {
            // Attempt to delete all entries
            db.delete(VPNSessionTable.FeedEntry.TABLE_NAME, null, null);
        }
        catch(Exception e)
        {
            Log.i(TAG,"Error wiping " + VPNSessionTable.FeedEntry.TABLE_NAME + " -- " + e.getMessage());
        }
        db.close();
        mDbHelper.close();
        return;
    }
}
