package edu.berkeley.icsi.haystack.database.piiLeaks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.DNTPackages;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.PIIExplanation;
import edu.berkeley.icsi.haystack.database.containers.AppProfilePIILeaksInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.database.utils.JsonExporter;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.DomainManipulation;
import edu.berkeley.icsi.haystack.utils.LeaksComparator;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.SystemInfoUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static helpers over privacy_table. Each call opens its own HaystackDBSQLHelper, so no connection
 * is kept between calls.
 */
public class PrivacyDBUtils {
    private static final String TAG = "Haystack.DB.PII";
    private static final boolean DEBUG = false;

    public static final String APP = "Application";
    public static final String PIILEAK = "PiiLeak";
    public static final String SINK = "Sink";

    /**
     * Count the number of privacy leak entries stored in the DB
     * @param context the activity context
     * @return the number of privacy leak entries stored in the DB
     */
    public static long countEntries(Context context){
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Counts every row, including rows from packages that other methods filter out.
        long count = DatabaseUtils.queryNumEntries(db, "privacy_table", null, null);
        db.close();
        mDbHelper.close();
        return count;
    }

    /**
     * Creates and returns a profile for the specified app that contains its PII leaks and destinations
     * @param context the activity context
     * @param appPackage the package of the app whose profile we want
     * @param appName the name of the app whose profile we want
     * @return an object containing a detailed profile for the specified app
     */
    public static AppProfilePIILeaksInfo createAppPIILeaksProfile(Context context, String appPackage , String appName){
        // The PII list comes back highest risk first, and the destinations are keyed by the same
        // types.
        List<String> pii = getPIILeaksForApp(context,appPackage);
        HashMap<String, List<PrivacyEntry>> dsts = getDestinationPerPII(context, appPackage,pii);

        // TreeSets keep destinations and trackers sorted and free of duplicates.
        Set<String> dests = new TreeSet<String>();
        Set<String> trackers = new TreeSet<String>();

        for(Map.Entry<String,List<PrivacyEntry>> dstList : dsts.entrySet()){
            List<PrivacyEntry> list = dstList.getValue();
            for(PrivacyEntry entry : list ) {
                String fqdn = entry.sink_dns_fqdn;
                // The full FQDN goes into the destinations before it is reduced for the tracker
                // check.
                dests.add(fqdn);
                try {
                    // If the domain reduction throws, the tracker check uses the full FQDN.
                    fqdn = DomainManipulation.getTopPrivateDomain(fqdn);
                } catch (Exception e){

                }
                // Trackers are matched on the top private domain, so "a.example.com" is checked as
                // "example.com".
                if(TrackerList.isTracker(fqdn))
                    trackers.add(fqdn);
            }
        }

        return new AppProfilePIILeaksInfo(appPackage,appName,pii,dsts,dests,trackers);
    }

    /**
     * Generates a JSON graph of apps, sinks and leaked PII types from the privacy table and saves it to the app's private storage
     * @param context the activity context
     * @return a String with the graph in JSON format, or null if the table is empty
     */
    public static String dumpPrivacyTableToJson(Context context) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        long cntAll = 0;
        HashMap<String,Integer> mNodeToId = new HashMap<String,Integer>();
        HashMap<String,Integer> mEdgesToId = new HashMap<String,Integer>();
        ArrayList<String> portDstEdges = new ArrayList<String>();
        ArrayList<String> portDstNodes = new ArrayList<String>();
        // DISTINCT includes pii_value, so one app, host and type can appear on several rows. The
        // node maps below keep each node to a single JSON entry. The ORDER BY fixes the order in
        // which node numbers are handed out.
        String query ="SELECT DISTINCT app_package , pii_type , dst_ip , sink_dns_fqdn , pii_value  FROM privacy_table ORDER BY app_package , sink_dns_fqdn , pii_type";
        Cursor cursor = db.rawQuery(query, null ); 

        String jsonOut = "";

        int appNum = 0;
        int ipNum = 0;
        int piiNum = 0;

        if (cursor != null ){
            if  (cursor.moveToFirst() ){
                do{
                    cntAll++;

                    String appPackage = cursor.getString(cursor.getColumnIndex("app_package"));
                    String pii_type = cursor.getString(cursor.getColumnIndex("pii_type"));
                    String pii_value = cursor.getString(cursor.getColumnIndex("pii_value"));
                    String dsthost = cursor.getString(cursor.getColumnIndex("dst_ip"));
                    String dstfqdn = cursor.getString(cursor.getColumnIndex("sink_dns_fqdn"));


                    if (appPackage == null || appPackage.isEmpty() || dsthost == null || dsthost.isEmpty())
                        continue;

                    if(dstfqdn == null || dstfqdn.isEmpty()){
                        try {
                            InetAddress destIAddr = InetAddress.getByName(dsthost);
                            dstfqdn = destIAddr.getHostName();
                        } catch (Exception e){
                            // If the lookup throws, the raw host string labels the sink.
                            dstfqdn = dsthost;
                        }
                    }

                    int appId = JsonExporter.getItemId(appPackage);
                    int ipId = JsonExporter.getItemId(dsthost);
                    String edge = appPackage + ":" + dsthost + ":" + pii_type;

                    String appLabel = PackageNameUtils.translatePackageName(appPackage,context);

                    // App, sink and PII nodes are numbered separately, each from 1 in first-seen
                    // order. mNodeToId keeps any node from being emitted twice.
                    if (!mNodeToId.containsKey(appPackage)) {
                        mNodeToId.put(appPackage, appId);
                        appNum++;
                        portDstNodes.add(JsonExporter.getNodeObject(appLabel, appPackage, APP,"",appNum));
                    }

                    if (!mNodeToId.containsKey(dsthost)) {
                        mNodeToId.put(dsthost, ipId);
                        ipNum++;
                        portDstNodes.add(JsonExporter.getNodeObject(dstfqdn, dstfqdn, SINK, dsthost,ipNum));
                    }

                    // The PII node key is type plus package, such as "Installed
                    // Apps:com.example.app". Each app therefore gets its own node for a PII type,
                    // rather than sharing one across apps.
                    String key = pii_type + ":" + appPackage;
                    int piiLeakId = key.hashCode();

                    if (!mNodeToId.containsKey(key)){
                        mNodeToId.put(key,piiLeakId);
                        piiNum++;
                        portDstNodes.add(JsonExporter.getNodeObject(pii_type,key, PIILEAK,"",piiNum));
                    }

                    if (!mEdgesToId.containsKey(edge)) {
                        mEdgesToId.put(edge, piiLeakId);
                        // Two edges per leak: app to PII node, then PII node to the sink. The sink
                        // is referenced by its FQDN, which is also the name given to the sink
                        // node.
                        portDstEdges.add(JsonExporter.getEdgeObject(pii_type, appPackage, key));
                        portDstEdges.add(JsonExporter.getEdgeObject(pii_type, key, dstfqdn));
                    }

                } while (cursor.moveToNext());


            }
        }
        // With no rows, nothing is built or written and the caller gets null.
        if (cntAll == 0 ) {
            cursor.close();
            db.close();
            mDbHelper.close();
            return null;
        }


        jsonOut = JsonExporter.generateJson(portDstNodes, portDstEdges);




        // The graph is written to dataelements.json in the app's private files directory.
        JsonExporter.savePanopticon(jsonOut,context.getFilesDir().getPath()+"/dataelements.json");


        cursor.close();
        db.close();
        mDbHelper.close();
        return jsonOut;
    }

    /**
     * Returns the privacy leaks that are present in the DB after the specified timestamp in CSV format
     * @param context the activity context
     * @param timestamp the timestamp after which we want to fetch results
     * @return the privacy leaks that are present in the DB after the specified timestamp in CSV format
     */
    public static String getData(Context context,long timestamp) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The comparison is strictly greater, so a row stamped exactly at timestamp is not
        // returned. Passing the last exported timestamp avoids repeating that row.
        Cursor cursor = db.rawQuery("SELECT * FROM privacy_table where column_timestamp > ? ", new String[]{String.valueOf(timestamp)});
        StringBuilder stringBuffer = new StringBuilder();
        //file format definition
        stringBuffer.append("#TABLE" +","
                +"SESSID" + ","
                +"TIMESTAMP" + ","
                +"PACKAGE" + ","
                +"APPNAME" + ","
                +"APPVERSION" + ","
                +"DSTPORT" + ","
                +"SRCPORT" + ","
                +"DSTIP" + ","
                +"FQDN" + ","
                +"SNI" + ","
                +"PIILEAK" + ","
                +"ENCRYPTION" + ","
                +"IPPROTO" + ","
                +"SCREENSTATE" + ","
                +"APPSTATE" + "\n");

        SystemInfoUtils.getImei(context);
        if (cursor != null ) {
            if  (cursor.moveToFirst() ){
                do{
                    String sessid = cursor.getString(cursor.getColumnIndex("vpn_session_uuid"));
                    String appPackage = cursor.getString(cursor.getColumnIndex("app_package"));
                    // Packages in DNTPackages are never exported.
                    if(DNTPackages.DNTPackages.contains(appPackage)) continue;
                    String appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    // Commas in the app name become underscores so the row keeps its column count.
                    if (appName !=null) appName = appName.replace(',', '_');
                    int appversion = cursor.getInt(cursor.getColumnIndex("app_version"));
                    int dstport = cursor.getInt(cursor.getColumnIndex("dst_port"));
                    int srcport = cursor.getInt(cursor.getColumnIndex("src_port"));
                    String dstip = cursor.getString(cursor.getColumnIndex("dst_ip"));
                    String dstfqdn = cursor.getString(cursor.getColumnIndex("sink_dns_fqdn"));
                    String tlssni = cursor.getString(cursor.getColumnIndex("tls_sni"));
                    String piileak = cursor.getString(cursor.getColumnIndex("pii_type"));
                    String piivalue = cursor.getString(cursor.getColumnIndex("pii_value"));
                    String encryption = cursor.getString(cursor.getColumnIndex("encryption"));
                    int ipproto = cursor.getInt(cursor.getColumnIndex("ip_protocol"));
                    String screenstate = cursor.getString(cursor.getColumnIndex("screen_state"));
                    String appstate = cursor.getString(cursor.getColumnIndex("app_state"));
                    long tos = cursor.getLong(cursor.getColumnIndex("column_timestamp"));

                    // Only "Installed Apps" rows carry their value, joined to the type with '|',
                    // for example "Installed Apps|com.example.x". Other PII values are not
                    // exported.
                    if (piileak.equalsIgnoreCase("Installed Apps")) {
                        piileak = piileak + "|" + piivalue;
                    }

                    try {
                        // The field order must match the header written above: the table name
                        // first, then 15 fields.
                        stringBuffer.append("privacy_table,"+sessid +","
                                + tos + ","
                                + appPackage + ","
                                + appName + ","
                                + appversion + ","
                                + dstport + ","
                                + srcport + ","
                                + dstip + ","
                                + dstfqdn + ","
                                + tlssni + ","
                                + piileak + ","
                                + encryption + ","
                                + ipproto + ","
                                + screenstate + ","
                                + appstate + "\n" );

                    }
                    catch (Exception e){

                        Log.e(TAG, "Error appending output: " + e.getMessage());
                    }

                } while (cursor.moveToNext());

            }
        }

        cursor.close();
        db.close();
        mDbHelper.close();
        return stringBuffer.toString();

    }

    /**
     * Returns the destinations encountered for the specified app, grouped by PII type
     * @param context the activity context
     * @param appName the app for which we record leaks
     * @param piiTypes the PII types to look up
     * @return the destinations encountered for the specified app, keyed by PII type
     */
    public static HashMap<String, List<PrivacyEntry>> getDestinationPerPII(Context context,String appName,List<String> piiTypes ) {
        // Runs one query, with its own connection, per PII type. An empty list gives an empty map.
        HashMap<String,List<PrivacyEntry>> piiToLeak = new HashMap<String,List<PrivacyEntry>>();
        // Dataflow query
        for (String pii_type : piiTypes){
            piiToLeak.put(pii_type,getDestinationPerPII(context,appName, pii_type));
        }

        return piiToLeak;
    }

    /**
     * Get the fully qualified domain names encountered according to the DB for the specified application and PII type
     * @param context the activity context
     * @param appName the application name that has performed suspicious activity
     * @param piiType the PII type that has been leaked by the application
     * @return the fully qualified domain names encountered according to the DB for the specified application and PII type
     */
    public static List<PrivacyEntry> getDestinationPerPII(Context context,String appName, String piiType ) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        // Rows whose FQDN equals the IP are excluded. Rows with a NULL sink_dns_fqdn also drop
        // out, because a comparison with NULL is never true in SQL.
        cursor = db.rawQuery("SELECT DISTINCT sink_dns_fqdn , dst_ip  FROM privacy_table where app_package = ? and pii_type = ? and dst_ip != sink_dns_fqdn", new String[]{appName, piiType});
        HashMap<String,PrivacyEntry> destPerPII = new HashMap<String,PrivacyEntry>();

        if (cursor!= null && cursor.moveToFirst()) {
            do{
                String dstIp = cursor.getString(cursor.getColumnIndex("dst_ip"));
                String fqdn = cursor.getString(cursor.getColumnIndex("sink_dns_fqdn"));
                if (dstIp == null) {
                    continue;
                }
                // destinations without a usable FQDN are keyed by their IP
                String key;
                if (fqdn != null && !fqdn.isEmpty() && !fqdn.equals("none")) {
                    key = fqdn;
                } else {
                    key = dstIp;
                }
                PrivacyEntry pii_dst = new PrivacyEntry(appName, fqdn, piiType, dstIp);
                // A later row replaces a stored entry only when the stored FQDN is null, empty or
                // "none". A named destination therefore wins over an IP-only one for the same key.
                if (destPerPII.containsKey(key)){
                    String prev_fqdn = destPerPII.get(key).getFqdn();
                    if (prev_fqdn != null && !prev_fqdn.equalsIgnoreCase("none") && !prev_fqdn.equalsIgnoreCase("")){
                        continue;
                    }
                }
                destPerPII.put(key, pii_dst);


            }while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        mDbHelper.close();

        List<PrivacyEntry> dsts = new ArrayList<PrivacyEntry>();
        for (Map.Entry<String,PrivacyEntry> elem : destPerPII.entrySet()) {
             PrivacyEntry dst = elem.getValue();
            if (piiType != null)
                dsts.add(dst);

        }



        return dsts;
    }

    /**
     * Get all sinks for each PII type leaked by the apps that have performed suspicious activity
     * @param context the activity context
     * @return the sinks per leaked PII type, each list sorted with LeaksComparator
     */
    public static TreeMap<String, List<DataSinkInfo>> getLeaks(Context context) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();


        // Each group is one PII type, sink FQDN and app name. COUNTER is the number of rows in the
        // group and TS is its latest timestamp. Sinks containing a colon, NULL sinks and the
        // 'unknown' package are left out in SQL.
        String str_cst = "SELECT distinct pii_type , sink_dns_fqdn , app_package , app_name,  " +
                "max(column_timestamp) as TS,  " +
                "count (*) as COUNTER " +
                " FROM privacy_table " +
                " WHERE " +
                "sink_dns_fqdn not like '%:%' AND " +
                " app_package  != 'unknown' AND " +
                " sink_dns_fqdn  IS NOT NULL " +
                " GROUP BY pii_type, sink_dns_fqdn, app_name ";
        Cursor cursor = db.rawQuery(str_cst, new String[]{});


        HashMap<String, HashSet<DataSinkInfo>> leaks = new HashMap<String,HashSet<DataSinkInfo>>();
        if (cursor != null && cursor.moveToFirst()) {

            do{
                String piiType = cursor.getString(cursor.getColumnIndex("pii_type"));
                String fqdn = cursor.getString(cursor.getColumnIndex("sink_dns_fqdn"));
                String app_name = cursor.getString(cursor.getColumnIndex("app_name"));
                String app_package = cursor.getString(cursor.getColumnIndex("app_package"));
                long counter = cursor.getLong(cursor.getColumnIndex("COUNTER"));
                long time = cursor.getLong(cursor.getColumnIndex("TS"));
                if (fqdn != null && !fqdn.equalsIgnoreCase("") && !fqdn.equalsIgnoreCase("none")) {
                    if(DNTPackages.DNTPackages.contains(app_package)) continue;
                    try {
                        // Reduce to the top private domain so subdomains of one site merge. If the
                        // reduction throws, the full FQDN is kept.
                        fqdn = DomainManipulation.getTopPrivateDomain(fqdn);
                    } catch (Exception e){

                    }
                    int key = DataSinkInfo.generateKey(app_package, fqdn);
                    if (leaks.containsKey(piiType)){
                        HashSet<DataSinkInfo> alreadyHere = leaks.get(piiType);
                        // merge with an existing entry for the same app and domain
                        for(Iterator<DataSinkInfo> dit=alreadyHere.iterator(); dit.hasNext();){
                            DataSinkInfo dsi = dit.next();
                            // Entries are matched by generateKey(app_package, fqdn), and the key
                            // is taken after the domain reduction above. Rows for different hosts
                            // under one top private domain therefore fold into one entry per PII
                            // type.
                            if (dsi.getKey() != key) continue;
                            // The merged entry sums the counters and keeps the later timestamp.
                            // For example, 3 rows at time 100 merged with 5 rows at time 250 give
                            // counter 8 and time 250.
                            counter += dsi.getCounter();
                            if(time <= dsi.getLasttime()) time = dsi.getLasttime();
                            // The old entry is removed before the merged one is added, so the set
                            // holds at most one entry per key for this PII type.
                            dit.remove();
                            break;
                        }
                        // The entry added here carries the merged counter and time if a match was
                        // found, otherwise this row's own values.
                        alreadyHere.add(new DataSinkInfo(app_package,app_name,fqdn,counter,time));
                    } else {
                        DataSinkInfo dsi = new DataSinkInfo(app_package,app_name,fqdn,counter,time);
                        HashSet<DataSinkInfo> newdsinfo = new HashSet<DataSinkInfo>();
                        newdsinfo.add(dsi);

                        // The first sink seen for a PII type starts that type's set.
                        leaks.put(piiType, newdsinfo);

                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        mDbHelper.close();

        // A TreeMap, so PII types come out in alphabetical order. Each list is sorted by
        // LeaksComparator.
        TreeMap<String,List<DataSinkInfo>> sorted = new TreeMap<String,List<DataSinkInfo>>();

        for (Map.Entry<String, HashSet<DataSinkInfo>> elem : leaks.entrySet()) {
            HashSet<DataSinkInfo> similar = elem.getValue();


            List<DataSinkInfo> list = new ArrayList<DataSinkInfo>(similar);

            // Each list is sorted once, after all merging is done, so merged counters and times
            // are what LeaksComparator compares.
            Collections.sort(list,new LeaksComparator());
            sorted.put(elem.getKey(),list);

        }


        return sorted;
    }

    /**
     * Returns the applications that have recorded leaks in the DB after the specified timestamp
     * @param context the activity context
     * @param timestamp the timestamp after which we want to get leaks from the DB
     * @return the applications that have recorded leaks in the DB after the specified timestamp
     */
    public static List<String> getLeakyApps(Context context,long timestamp){

        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor;

        String str_cst = "SELECT DISTINCT app_package " +
                "FROM privacy_table " +
                "where column_timestamp > ? ";
        // The third argument is the CancellationSignal, so the query cannot be cancelled.
        cursor = db.rawQuery(str_cst, new String[]{String.valueOf(timestamp)}, null);
        List<String> apps = new ArrayList<String>();
        if (cursor != null && cursor.moveToFirst()) {

            do{
                String appPackage = cursor.getString(cursor.getColumnIndex("app_package"));
                // Placeholder names ("none", "root", "unknown", any case) and any package
                // containing "chrome" are not reported.
                if (appPackage != null && !appPackage.isEmpty()
                  &&! appPackage.equalsIgnoreCase("NONE")
                  &&! appPackage.equalsIgnoreCase("root")
                  &&! appPackage.equalsIgnoreCase("unknown")
                  && !appPackage.contains("chrome")) {
                    apps.add(appPackage);

                }


            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        mDbHelper.close();

        return apps;

    }

    /**
     * Returns all the leaked values for a specific app and PII type from the DB
     * @param context the activity context
     * @param appPackage the name of the application
     * @param piiType the name of the leaked PII type
     * @return all the leaked values for a specific app and PII type from the DB
     */
    public static Set<String> getPIILeakValuesForAppAndType(Context context,String appPackage,String piiType) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor;

        String str_cst = "SELECT DISTINCT pii_value   " +
                "FROM privacy_table " +
                "where app_package = ? and " +
                           "pii_type = ? " ;
        cursor = db.rawQuery(str_cst, new String[]{appPackage,piiType});
        Set<String> piiLeaks = new TreeSet<String>();
        if (cursor != null && cursor.moveToFirst()) {

            do{
                String pii = cursor.getString(cursor.getColumnIndex("pii_value"));
                piiLeaks.add(pii);
            } while (cursor.moveToNext());

        }

        cursor.close();
        db.close();
        mDbHelper.close();

        return piiLeaks;
    }

    /**
     * Returns a complete list of PII leaked by the specified app, highest risk first
     * @param context the activity context
     * @param appPackage the name of the application
     */
    public static List<String> getPIILeaksForApp(Context context,String appPackage) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        String str_cst = "SELECT DISTINCT pii_type " +
                                                    "FROM privacy_table " +
                                                    "where app_package = ? " +
                                                    " AND sink_dns_fqdn  IS NOT NULL " +
                                                    "";
        cursor = db.rawQuery(str_cst, new String[]{String.valueOf(appPackage)});
        Set<String> piiLeaksRisk3 = new TreeSet<String>();
        Set<String> piiLeaksRisk2 = new TreeSet<String>();
        Set<String> piiLeaksRisk1 = new TreeSet<String>();
        if (cursor != null && cursor.moveToFirst()) {

            do{
                String pii_type = cursor.getString(cursor.getColumnIndex("pii_type"));
                // Device model, manufacturer and brand are never listed as leaks for an app.
                if (pii_type.equalsIgnoreCase("Device Model") ||
                    pii_type.equalsIgnoreCase("Manufacturer") ||
                    pii_type.equalsIgnoreCase("Brand")) continue;
                if (pii_type!=null) {
                    // Only risk levels 3, 2 and 1 are kept. A type with any other level is
                    // dropped.
                    switch (PIIExplanation.getPiiRisk(pii_type)){
                        case 3:
                            piiLeaksRisk3.add(pii_type);
                            break;
                        case 2:
                            piiLeaksRisk2.add(pii_type);
                            break;
                        case 1:
                            piiLeaksRisk1.add(pii_type);
                            break;
                    }
                }
            } while (cursor.moveToNext());

        }

        cursor.close();
        db.close();
        mDbHelper.close();
        ArrayList<String> sortedPiiTypes = new ArrayList<String>();
        // Result order is risk 3, then 2, then 1. Within a level, types are alphabetical and
        // unique because of the TreeSets.
        for(String itm : piiLeaksRisk3) {
            sortedPiiTypes.add(itm);
        }

        for(String itm : piiLeaksRisk2) {
            sortedPiiTypes.add(itm);
        }

        for(String itm : piiLeaksRisk1) {
            sortedPiiTypes.add(itm);
        }

        return sortedPiiTypes;
    }

    /**
     * Get all leaks from the DB
     * @param context the activity context
     * @return the number of all leaks recorded in the DB
     */
    public static long getTotalLeaksRecorded(Context context) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Same count as countEntries: every row in privacy_table.
        long numLeaks = DatabaseUtils.queryNumEntries(db, "privacy_table", null, null);

        db.close();
        mDbHelper.close();

        return numLeaks;
    }

    /**
     * Reads through the privacy table for debugging purposes
     * @param context the activity context
     */
    public static void printPrivacyTable(Context context) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        String query = "SELECT * " +
                       "FROM privacy_table " +
                       "ORDER BY "+
                       "app_package , " +
                       "sink_dns_fqdn , " +
                       "sink_country , " +
                       "sink_as_name , " +
                       "pii_type";
        cursor = db.rawQuery(query, null);

        if (cursor!= null && cursor.moveToFirst()) {
            do{
                String vpnSessionUuid = cursor.getString(cursor.getColumnIndex("vpn_session_uuid"));
                int dstport = cursor.getInt(cursor.getColumnIndex("dst_port"));
                String app = cursor.getString(cursor.getColumnIndex("app_package"));
                String pii_type = cursor.getString(cursor.getColumnIndex("pii_type"));
                String pii_value = cursor.getString(cursor.getColumnIndex("pii_value"));
                String dst = cursor.getString(cursor.getColumnIndex("dst_ip"));
                String fqdn = cursor.getString(cursor.getColumnIndex("sink_dns_fqdn"));
                String fqdn_country = cursor.getString(cursor.getColumnIndex("sink_country"));
                String fqdn_org = cursor.getString(cursor.getColumnIndex("sink_as_name"));
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        mDbHelper.close();
    }

    /**
     * Store the PII leaks stored in the GlobalState.privayLeaks map to the database
     * @param context the activity context
     */
    public static void storePIILeaks(Context context) {
        HaystackDBSQLHelper mDbHelper = null;
        SQLiteDatabase db = null;

        try {
            mDbHelper = new HaystackDBSQLHelper(context);
            db = mDbHelper.getWritableDatabase();
            ContentValues values = null;
            // Each entry is removed from GlobalState.privayLeaks once its insert call returns. An
            // entry skipped by continue stays in the map and is looked at again on the next call.
            // If an exception ends the loop, inserted entries are already gone and the rest
            // remain.
            for (Iterator<Map.Entry<String, PrivacyEntry>> it = GlobalState.privayLeaks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, PrivacyEntry> entry = it.next();
                PrivacyEntry pe = entry.getValue();
                if (pe.getIP()==null) continue;
                // Skip measurement app and skip PII value
                if (Constants.HAYSTACK_PACKAGE.equals(pe.app_package) ||
                        (pe.leak_value != null && pe.leak_value.equals(pe.app_package))) continue;
                if (pe.app_package == null || pe.app_package.isEmpty()) {
                    pe.app_package = "Unknown";
                }

                values = new ContentValues();
                values.put("vpn_session_uuid", pe.vpn_session);
                values.put("app_package", pe.app_package);
                values.put("app_name", pe.app_name);
                values.put("dst_port", pe.dst_port);
                values.put("screen_state", pe.screen_state);
                values.put("dst_ip", pe.dst_ip);
                values.put("column_timestamp", pe.getTimestamp());
                values.put("app_version", pe.getAppVersion());

                String appfqdn = pe.sink_dns_fqdn;
                // Reverse DNS is on unless the prefReverseDNS preference is false. When it is off,
                // the FQDN is stored as it came, null or empty included.
                Boolean doReverse = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("prefReverseDNS", true);
                if (appfqdn == null && doReverse) {
                    try {
                        InetAddress destIAddr = InetAddress.getByName(pe.dst_ip);
                        // getHostName can perform a reverse DNS lookup, which blocks. This method
                        // has to run off the main thread.
                        appfqdn = destIAddr.getHostName();
                    } catch (Exception e) {
                        // A null FQDN whose lookup fails is stored as an empty string.
                        appfqdn = "";
                    }
                } else if ("".equals(appfqdn) && doReverse){
                    try {
                        InetAddress destIAddr = InetAddress.getByName(pe.dst_ip);
                        appfqdn = destIAddr.getHostName();
                    } catch (Exception e) {
                        // An empty FQDN whose lookup fails is stored as the destination IP.
                        appfqdn = pe.dst_ip;
                    }

                }
                values.put("sink_dns_fqdn", appfqdn);

                values.put("sink_as_name", pe.sink_org);
                values.put("pii_type", pe.leak_type);
                values.put("pii_value", pe.leak_value);
                values.put("encryption", pe.encrypted);
                values.put("ip_protocol", pe.ip_protocol);
                values.put("app_state", pe.app_state);
                // Columns not set here, such as src_port, tls_sni and sink_country, are left to
                // the table defaults.
                db.insert("privacy_table", null, values);
                // Removal goes through the iterator so the map can shrink while it is being
                // walked.
                it.remove();


            }
        } catch (Exception e){
            Log.e(TAG, "Exception inserting value in privacy leaks: " + e.getMessage(),e);
        }
        if (db != null)
            db.close();
        if (mDbHelper != null)
            mDbHelper.close();
    }

    /**
     * Wipe all data stored in the DB for the specified app
     * @param context the activity context
     * @param app the name of the app for which to wipe the data
     */
    public static void wipeAppDB(Context context, String app) {
        HaystackDBSQLHelper mDbHelper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Removes only privacy_table rows whose app_package equals app exactly.
        db.delete("privacy_table",
                "app_package=?",
                new String[]{app});
        db.close();
        mDbHelper.close();
    }


}
