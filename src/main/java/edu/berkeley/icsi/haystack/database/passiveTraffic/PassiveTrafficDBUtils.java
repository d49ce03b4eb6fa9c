/*
 * Copies finished flows from GlobalState's in-memory TCP and UDP maps into the flow table, and
 * answers the statistics, export and firewall screens from that table. storeFlowStats inserts each
 * flow the analyzer marked ready, then flags it as written so later calls pass over it. Each
 * reader runs one SQL query. Where results must be grouped by second-level domain or checked
 * against TrackerList, that work happens in Java, because neither can be expressed in SQL.
 */
package edu.berkeley.icsi.haystack.database.passiveTraffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.database.containers.DomainProfile;
import edu.berkeley.icsi.haystack.database.containers.FirewallData;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;
import edu.berkeley.icsi.haystack.database.containers.TrafficProfileEntryInfo;
import edu.berkeley.icsi.haystack.database.containers.TrafficVolumeBreakdown;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficTable.FeedEntry;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.DomainManipulation;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.NetworkingUtils;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.ProtocolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static helpers over passive_table, one row per recorded flow. Each call opens its own helper
 * and closes the database before it returns.
 */
public class PassiveTrafficDBUtils {

    private static final String TAG = "Haystack.DB.Passive";

    private static final String TABLE = FeedEntry.TABLE_NAME;
    private static final String PACKAGE = FeedEntry.COLUMN_NAME_APP_PACKAGE;
    private static final String APP_NAME = FeedEntry.COLUMN_NAME_APP_NAME;
    private static final String FQDN = FeedEntry.COLUMN_NAME_SINK_DNS_FQDN;
    private static final String START = FeedEntry.COLUMN_NAME_FLOW_START_TIME;
    /**
     * BYTES is an SQL expression, not a column: it adds up and down payload, so SUM(BYTES) gives
     * total bytes per group. For example, a flow with 300 bytes up and 1200 down counts as 1500.
     */
    private static final String BYTES = FeedEntry.COLUMN_NAME_FLOW_UP_BYTES + " + " + FeedEntry.COLUMN_NAME_FLOW_DOWN_BYTES;

    /**
     * These are IP header protocol numbers: 6 is TCP and 17 is UDP, and every other number, such
     * as ICMP's 1, is labelled "Other".
     */
    private static String protocolName(int ipProtocol) {
        return ipProtocol == 6 ? "TCP" : ipProtocol == 17 ? "UDP" : "Other";
    }

    /**
     * If the domain lookup throws for a name, the name itself becomes its own group. Callers
     * therefore never see an exception here and still get a usable grouping key.
     */
    private static String sldOf(String fqdn) {
        try {
            return DomainManipulation.getTopPrivateDomain(fqdn);
        } catch (Exception e) {
            return fqdn;
        }
    }

    /**
     * storeFlowStats writes the literal "none" when a flow had neither DNS info nor SNI. That
     * value, null and the empty string all mean "no host name", and the readers skip such rows or
     * replace the name with the destination IP.
     */
    private static boolean hasDomain(String fqdn) {
        return fqdn != null && !fqdn.isEmpty() && !fqdn.equalsIgnoreCase("none");
    }

    /**
     * Writes each offline flow the analyzer marked ready and marks it written.
     *
     * @param context the app's context
     */
    public static void storeFlowStats(Context context) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Connectivity is read once for the whole batch, so every flow stored in one call is
        // tagged with the network type current at storing time, not at the flow's own time.
        String connectivity = NetworkingUtils.getNetworkType(GlobalState.lastConnectivity);
        // The loop works on a new list holding both maps' values, so it walks a snapshot of them
        // rather than the live views.
        List<FlowEntry> flows = new ArrayList<>(GlobalState.offlineTcpFlowMap.values());
        flows.addAll(GlobalState.offlineUdpFlowMap.values());
        for (FlowEntry flow : flows) {
            // Flows the analyzer has not finished are left for a later call. Flows already stored
            // are skipped; without the written flag, each call would insert them again.
            if (!flow.isReadyForDBTable() || flow.isWrittenToDB()) {
                continue;
            }
            // A flow whose process could not be resolved is stored under the package "Unknown", so
            // PACKAGE is never null for rows written here.
            String pkg = flow.procName == null ? "Unknown" : flow.procName;
            ContentValues values = new ContentValues();
            values.put(FeedEntry.COLUMN_NAME_VPN_SESSION_UUID, String.valueOf(GlobalState.vpn_session_uuid));
            values.put(PACKAGE, pkg);
            values.put(APP_NAME, PackageNameUtils.translatePackageName(pkg, context));
            values.put(FeedEntry.COLUMN_NAME_APP_VERSION, PackageNameUtils.getAppVersion(context, pkg));
            values.put(FeedEntry.COLUMN_NAME_IP_PROTOCOL, flow.protocolNumber);
            values.put(START, flow.startTime);
            values.put(FeedEntry.COLUMN_NAME_FLOW_END_TIME, flow.endTime);
            values.put(FeedEntry.COLUMN_NAME_SRC_PORT, flow.sourcePort);
            values.put(FeedEntry.COLUMN_NAME_DST_PORT, flow.destinationPort);
            values.put(FeedEntry.COLUMN_NAME_DST_IP, flow.destinationAddress);
            // Both the ENCRYPTED and IS_TLS columns take isTls, so only TLS counts as encryption
            // in stored rows.
            values.put(FeedEntry.COLUMN_NAME_ENCRYPTED, flow.isTls);
            values.put(FeedEntry.COLUMN_NAME_IS_TLS, flow.isTls);
            values.put(FeedEntry.COLUMN_NAME_TLS_PROXIED, flow.hasDecrypted);
            values.put(FeedEntry.COLUMN_NAME_ADBLOCKED, false);
            values.put(FeedEntry.COLUMN_NAME_FLOW_UP_BYTES, flow.getOutPayloadLength());
            values.put(FeedEntry.COLUMN_NAME_FLOW_DOWN_BYTES, flow.getInPayloadLength());
            values.put(FeedEntry.COLUMN_NAME_HTTPREQUEST_HDR, flow.http_request_hdr);
            values.put(FeedEntry.COLUMN_NAME_HTTPREQUEST_PAYLOAD, flow.http_request_payload);
            values.put(FeedEntry.COLUMN_NAME_HTTPRESPONSE_HDR, flow.http_response_hdr);
            values.put(FeedEntry.COLUMN_NAME_HTTPRESPONSE_PAYLOAD, flow.http_response_payload);
            // The host name is chosen in order: the DNS answer's name, then the TLS SNI, then
            // "none". For example, a TLS flow with no DNS record but SNI "api.example.com" is
            // stored under that SNI.
            values.put(FQDN, flow.dnsInfo != null ? flow.dnsInfo.getFQDN()
                    : (flow.SNI != null && !flow.SNI.isEmpty() ? flow.SNI : "none"));
            values.put(FeedEntry.COLUMN_NAME_DNS_CNAME, flow.dnsInfo != null ? flow.dnsInfo.getCName() : "");
            values.put(FeedEntry.COLUMN_NAME_DNS_TTL, flow.dnsInfo != null ? flow.dnsInfo.getTTL() : -1);
            values.put(FeedEntry.COLUMN_NAME_CONNECTIVITY, connectivity);
            // PERFORMANCE holds the flow's duration as end minus start, in the same unit as the
            // two timestamps.
            values.put(FeedEntry.COLUMN_NAME_PERFORMANCE, flow.endTime - flow.startTime);
            // CONFLICT_REPLACE overwrites a row that clashes on a unique constraint instead of
            // failing. On -1 the error is only logged, and the flow is still marked written below,
            // so it is not tried again.
            if (db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                Log.e(TAG, "Error inserting the flow " + flow.getKey());
            }
            flow.setWrittenToDB(true);
        }
        db.close();
    }

    /**
     * @param context the app's context
     * @return the start time of the newest flow, or -1 when there is none
     */
    public static long getLatestRecord(Context context) {
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // On an empty table, MAX returns one row holding NULL rather than no row, hence the isNull
        // check that keeps -1.
        Cursor cursor = db.rawQuery("SELECT MAX(" + START + ") FROM " + TABLE, null);
        long latest = -1;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            latest = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return latest;
    }

    public static long countEntries(Context context) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE);
        db.close();
        return count;
    }

    /**
     * @param context the app's context
     * @param since a start time in ms
     * @return the flows that started after since, as CSV with a header line; null when there are none
     */
    public static String getData(Context context, long since) {
        // The header has 17 names because each data row starts with the table name, followed by
        // the 16 selected columns in the same order.
        StringBuilder sb = new StringBuilder("#TABLE,SESSID,PACKAGE,APPNAME,APPVERSION,PROTO,START,END,SRCPORT,DSTPORT,DSTIP,FQDN,TLS,PROXIED,UPBYTES,DOWNBYTES,CONNECTIVITY\n");
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + FeedEntry.COLUMN_NAME_VPN_SESSION_UUID + ", " + PACKAGE + ", " + APP_NAME
                + ", " + FeedEntry.COLUMN_NAME_APP_VERSION + ", " + FeedEntry.COLUMN_NAME_IP_PROTOCOL + ", " + START
                + ", " + FeedEntry.COLUMN_NAME_FLOW_END_TIME + ", " + FeedEntry.COLUMN_NAME_SRC_PORT
                + ", " + FeedEntry.COLUMN_NAME_DST_PORT + ", " + FeedEntry.COLUMN_NAME_DST_IP + ", " + FQDN
                + ", " + FeedEntry.COLUMN_NAME_IS_TLS + ", " + FeedEntry.COLUMN_NAME_TLS_PROXIED
                + ", " + FeedEntry.COLUMN_NAME_FLOW_UP_BYTES + ", " + FeedEntry.COLUMN_NAME_FLOW_DOWN_BYTES
                + ", " + FeedEntry.COLUMN_NAME_CONNECTIVITY + " FROM " + TABLE + " WHERE " + START + " > ?",
                new String[]{String.valueOf(since)});
        int rows = 0;
        while (cursor.moveToNext()) {
            sb.append(TABLE);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Fields are appended without quoting. A NULL field comes back from getString as
                // null, which StringBuilder writes as the text "null".
                sb.append(',').append(cursor.getString(i));
            }
            sb.append('\n');
            rows++;
        }
        cursor.close();
        db.close();
        // The result is null when no row matched, even though the header was already built, so
        // callers can tell "nothing new" apart from data.
        return rows == 0 ? null : sb.toString();
    }

    /**
     * @param context the app's context
     * @param domain a host name
     * @return the countries recorded for the domain's flows
     */
    public static HashSet<String> hostingCountriesForDomain(Context context, String domain) {
        HashSet<String> countries = new HashSet<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // DISTINCT and the IS NOT NULL filter mean each country appears once and flows with no
        // country recorded add nothing. Only exact host-name matches count, not other names under
        // the same domain.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + FeedEntry.COLUMN_NAME_SINK_COUNTRY + " FROM " + TABLE
                + " WHERE " + FQDN + " = ? AND " + FeedEntry.COLUMN_NAME_SINK_COUNTRY + " IS NOT NULL", new String[]{domain});
        while (cursor.moveToNext()) {
            countries.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return countries;
    }

    /**
     * @param context the app's context
     * @param packageName the app left out
     * @param domain a host name
     * @return the names of the other apps that contacted the domain
     */
    public static ArrayList<String> getConnectingApps(Context context, String packageName, String domain) {
        ArrayList<String> apps = new ArrayList<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // The != test leaves out the given app. Rows whose package is NULL also drop out, because
        // the comparison yields NULL in SQL.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + APP_NAME + " FROM " + TABLE + " WHERE " + FQDN + " = ? AND "
                + PACKAGE + " != ?", new String[]{domain, packageName});
        while (cursor.moveToNext()) {
            apps.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return apps;
    }

    /**
     * @param context the app's context
     * @return every app with recorded flows, by name
     */
    public static List<HaystackPackageInfo> getAppList(Context context) {
        List<HaystackPackageInfo> apps = new ArrayList<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // Grouping by package gives one row per app. If the stored name varies across rows, MAX
        // picks the alphabetically last one, and the list is sorted by that name. A NULL name
        // falls back to the package.
        Cursor cursor = db.rawQuery("SELECT " + PACKAGE + ", MAX(" + APP_NAME + ") FROM " + TABLE + " GROUP BY " + PACKAGE
                + " ORDER BY MAX(" + APP_NAME + ")", null);
        while (cursor.moveToNext()) {
            String pkg = cursor.getString(0);
            String name = cursor.getString(1) != null ? cursor.getString(1) : pkg;
            apps.add(new HaystackPackageInfo(name, pkg, PackageNameUtils.getAppIcon(pkg, context)));
        }
        cursor.close();
        db.close();
        return apps;
    }

    public static long getTotalFlowsRecorded(Context context) {
        return countEntries(context);
    }

    /**
     * @param context the app's context
     * @return the number of distinct tracker second-level domains contacted
     */
    public static long getTotalNumberTrackers(Context context) {
        HashSet<String> slds = new HashSet<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // Distinct host names are filtered in Java because the tracker check and the SLD reduction
        // are not SQL. Tracker host names under one SLD count once; for example, ads.example.net
        // and cdn.example.net add 1.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + FQDN + " FROM " + TABLE, null);
        while (cursor.moveToNext()) {
            String fqdn = cursor.getString(0);
            if (hasDomain(fqdn) && TrackerList.isTracker(fqdn)) {
                slds.add(sldOf(fqdn));
            }
        }
        cursor.close();
        db.close();
        return slds.size();
    }

    public static long getUniqueIPs(Context context) {
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // COUNT(DISTINCT ...) ignores NULL addresses. An aggregate always returns one row, so the
        // 0 fallback only covers a cursor that cannot move.
        Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT " + FeedEntry.COLUMN_NAME_DST_IP + ") FROM " + TABLE, null);
        long count = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        db.close();
        return count;
    }

    /**
     * @param context the app's context
     * @return bytes in both directions per protocol label, such as "TCP (HTTP)"
     */
    public static HashMap<String, Long> getProtocolBreakdown(Context context) {
        HashMap<String, Long> breakdown = new HashMap<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // SQL groups by protocol and destination port, but several pairs can map to the same
        // label. Java therefore adds matching labels together; for example, two groups both
        // labelled "TCP (HTTP)" with 100 and 50 bytes give 150.
        Cursor cursor = db.rawQuery("SELECT " + FeedEntry.COLUMN_NAME_IP_PROTOCOL + ", " + FeedEntry.COLUMN_NAME_DST_PORT
                + ", SUM(" + BYTES + ") FROM " + TABLE + " GROUP BY " + FeedEntry.COLUMN_NAME_IP_PROTOCOL + ", "
                + FeedEntry.COLUMN_NAME_DST_PORT, null);
        while (cursor.moveToNext()) {
            int proto = cursor.getInt(0);
            String key = ProtocolUtils.getProtoKey(ProtocolUtils.getAppLayerProtoName(proto, cursor.getInt(1)), protocolName(proto));
            Long old = breakdown.get(key);
            breakdown.put(key, (old == null ? 0 : old) + cursor.getLong(2));
        }
        cursor.close();
        db.close();
        return breakdown;
    }

    /**
     * @param context the app's context
     * @return total, Wi-Fi, cellular and tracker bytes
     */
    public static TrafficVolumeBreakdown getTotalVolume(Context context) {
        long total = 0, mobile = 0, wifi = 0, trackers = 0;
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // Grouping by connectivity and host name runs the tracker check once per host name rather
        // than once per flow. Bytes on a network other than WIFI or MOBILE count only toward the
        // total. Tracker bytes are counted regardless of network, so total is not the sum of the
        // other parts.
        Cursor cursor = db.rawQuery("SELECT " + FeedEntry.COLUMN_NAME_CONNECTIVITY + ", " + FQDN + ", SUM(" + BYTES + ") FROM "
                + TABLE + " GROUP BY " + FeedEntry.COLUMN_NAME_CONNECTIVITY + ", " + FQDN, null);
        while (cursor.moveToNext()) {
            long bytes = cursor.getLong(2);
            total += bytes;
            if ("WIFI".equals(cursor.getString(0))) {
                wifi += bytes;
            } else if ("MOBILE".equals(cursor.getString(0))) {
                mobile += bytes;
            }
            if (TrackerList.isTracker(cursor.getString(1))) {
                trackers += bytes;
            }
        }
        cursor.close();
        db.close();
        return new TrafficVolumeBreakdown(total, mobile, wifi, trackers);
    }

    public static void wipeAppDB(Context context, String appPackage) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only this table's rows for the package are deleted.
        db.delete(TABLE, PACKAGE + " = ?", new String[]{appPackage});
        db.close();
    }

    /**
     * @param context the app's context
     * @param sld a second-level domain
     * @return every app and host name that reached sld
     */
    public static FirewallDomainStatus getFirewallStatusForDomain(Context context, String sld) {
        FirewallDomainStatus status = new FirewallDomainStatus(sld);
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // Every distinct host/app/package triple is read and filtered in Java, because the SLD of
        // each host name is only known after DomainManipulation runs.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + FQDN + ", " + APP_NAME + ", " + PACKAGE + " FROM " + TABLE, null);
        while (cursor.moveToNext()) {
            String fqdn = cursor.getString(0);
            if (hasDomain(fqdn) && sld.equals(sldOf(fqdn))) {
                status.addEntry(fqdn, cursor.getString(1), cursor.getString(2));
            }
        }
        cursor.close();
        db.close();
        return status;
    }

    /**
     * @param context the app's context
     * @param pkg the app's package
     * @param appName the app's name
     * @param category the app's category
     * @return the app's flows grouped by second-level domain, with volumes, protocols and trackers
     */
    public static TrafficProfileEntryInfo getTrafficStatsPerApp(Context context, String pkg, String appName, int category) {
        TrafficProfileEntryInfo info = new TrafficProfileEntryInfo(pkg, appName, category);
        long flows = 0, total = 0, wifi = 0, mobile = 0, last = 0;
        HashSet<String> domains = new HashSet<>();
        HashSet<String> trackers = new HashSet<>();
        HashMap<String, Long> protocols = new HashMap<>();
        HashMap<String, Long> domainVolume = new HashMap<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + FQDN + ", " + FeedEntry.COLUMN_NAME_DST_IP + ", "
                + FeedEntry.COLUMN_NAME_IP_PROTOCOL + ", " + FeedEntry.COLUMN_NAME_DST_PORT + ", " + BYTES + ", "
                + FeedEntry.COLUMN_NAME_CONNECTIVITY + ", " + START + " FROM " + TABLE + " WHERE " + PACKAGE + " = ?",
                new String[]{pkg});
        while (cursor.moveToNext()) {
            String fqdn = hasDomain(cursor.getString(0)) ? cursor.getString(0) : cursor.getString(1);
            long bytes = cursor.getLong(4);
            flows++;
            total += bytes;
            if ("WIFI".equals(cursor.getString(5))) {
                wifi += bytes;
            } else if ("MOBILE".equals(cursor.getString(5))) {
                mobile += bytes;
            }
            last = Math.max(last, cursor.getLong(6));
            domains.add(fqdn);
            Long old = domainVolume.get(fqdn);
            domainVolume.put(fqdn, (old == null ? 0 : old) + bytes);
            // trackers collects SLDs, so several tracker host names under one SLD count once.
            // protocols counts flows, not bytes, unlike getProtocolBreakdown.
            if (TrackerList.isTracker(fqdn)) {
                trackers.add(sldOf(fqdn));
            }
            String proto = ProtocolUtils.getProtoKey(ProtocolUtils.getAppLayerProtoName(cursor.getInt(2), cursor.getInt(3)),
                    protocolName(cursor.getInt(2)));
            Long count = protocols.get(proto);
            protocols.put(proto, (count == null ? 0 : count) + 1);
        }
        cursor.close();
        db.close();
        // TreeMap keeps the SLDs in sorted order for the profile screen. Order within each TreeSet
        // comes from DomainProfile's own comparison.
        TreeMap<String, TreeSet<DomainProfile>> bySld = new TreeMap<>();
        long trackerBytes = 0;
        for (Map.Entry<String, Long> e : domainVolume.entrySet()) {
            String sld = sldOf(e.getKey());
            // Tracker bytes are summed per host name here, from the same per-name totals that fill
            // the SLD groups. This keeps the tracker volume consistent with the domain list.
            boolean tracker = TrackerList.isTracker(e.getKey());
            if (tracker) {
                trackerBytes += e.getValue();
            }
            if (!bySld.containsKey(sld)) {
                bySld.put(sld, new TreeSet<DomainProfile>());
            }
            bySld.get(sld).add(new DomainProfile(e.getKey(), pkg, sld, tracker, e.getValue()));
        }
        info.setNumberOfFlows(flows);
        info.setTotalVolume(total);
        info.setWiFiVolume(wifi);
        info.set3GPPVolume(mobile);
        info.setLastRecord(last);
        info.setAdsAndAnalytics(trackerBytes);
        info.setDomainList(domains);
        info.setSld_tracker(trackers);
        info.setProtocolStats(protocols);
        info.setFlowsGroupBySLD(bySld);
        return info;
    }

    /**
     * @param context the app's context
     * @return every contacted second-level domain with its host names, apps, tracker status and
     *         blocked host/app pairs
     */
    public static HashMap<String, FirewallData> getSecondLevelDomainStatus(Context context) {
        HashMap<String, FirewallData> status = new HashMap<>();
        SQLiteDatabase db = new HaystackDBSQLHelper(context).getReadableDatabase();
        // The first pair seen for an SLD creates its FirewallData, with the SLD-level tracker and
        // block status; later pairs only add host/app entries. Any pair blocked for its app then
        // sets that pair as blocked, whichever pair came first.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + FQDN + ", " + PACKAGE + " FROM " + TABLE, null);
        while (cursor.moveToNext()) {
            String fqdn = cursor.getString(0);
            if (!hasDomain(fqdn)) {
                continue;
            }
            String sld = sldOf(fqdn);
            String pkg = cursor.getString(1);
            FirewallData data = status.get(sld);
            if (data == null) {
                // Here the tracker check is made on the SLD, while other methods in this class
                // check each full host name.
                data = new FirewallData(sld, TrackerList.isTracker(sld), FirewallRules.isBlocked(sld), fqdn, pkg);
                status.put(sld, data);
            } else {
                data.addEntry(fqdn, pkg);
            }
            if (FirewallRules.isBlocked(fqdn, pkg)) {
                data.setBlocked(true, fqdn, pkg);
            }
        }
        cursor.close();
        db.close();
        return status;
    }
}
