package edu.berkeley.icsi.haystack.database.passiveTraffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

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

    private static final String T = FeedEntry.TABLE_NAME;

    private interface RowReader {
        void read(Cursor c);
    }

    private static void query(Context context, String sql, String[] args, RowReader reader) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                reader.read(c);
            }
        } finally {
            c.close();
            db.close();
        }
    }

    private static long single(Context context, String sql, String[] args) {
        final long[] out = {0};
        query(context, sql, args, c -> out[0] = c.getLong(0));
        return out[0];
    }

    private static String protocolName(int ipProtocol) {
        return ipProtocol == 6 ? "TCP" : ipProtocol == 17 ? "UDP" : "Other";
    }

    private static String sldOf(String fqdn) {
        try {
            return DomainManipulation.getTopPrivateDomain(fqdn);
        } catch (Exception e) {
            return fqdn;
        }
    }

    private static boolean hasDomain(String fqdn) {
        return fqdn != null && !fqdn.isEmpty() && !fqdn.equalsIgnoreCase("none");
    }

    /** Writes each offline flow the analyzer marked ready and marks it written. */
    public static void storeFlowStats(Context context) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String connectivity = NetworkingUtils.getNetworkType(GlobalState.lastConnectivity);
        List<FlowEntry> flows = new ArrayList<>(GlobalState.offlineTcpFlowMap.values());
        flows.addAll(GlobalState.offlineUdpFlowMap.values());
        for (FlowEntry flow : flows) {
            if (!flow.isReadyForDBTable() || flow.isWrittenToDB()) {
                continue;
            }
            String pkg = flow.procName == null ? "Unknown" : flow.procName;
            ContentValues v = new ContentValues();
            v.put(FeedEntry.COLUMN_NAME_VPN_SESSION_UUID, String.valueOf(GlobalState.vpn_session_uuid));
            v.put(FeedEntry.COLUMN_NAME_APP_PACKAGE, pkg);
            v.put(FeedEntry.COLUMN_NAME_APP_NAME, PackageNameUtils.translatePackageName(pkg, context));
            v.put(FeedEntry.COLUMN_NAME_APP_VERSION, PackageNameUtils.getAppVersion(context, pkg));
            v.put(FeedEntry.COLUMN_NAME_IP_PROTOCOL, flow.protocolNumber);
            v.put(FeedEntry.COLUMN_NAME_FLOW_START_TIME, flow.startTime);
            v.put(FeedEntry.COLUMN_NAME_FLOW_END_TIME, flow.endTime);
            v.put(FeedEntry.COLUMN_NAME_SRC_PORT, flow.sourcePort);
            v.put(FeedEntry.COLUMN_NAME_DST_PORT, flow.destinationPort);
            v.put(FeedEntry.COLUMN_NAME_DST_IP, flow.destinationAddress);
            v.put(FeedEntry.COLUMN_NAME_ENCRYPTED, flow.isTls);
            v.put(FeedEntry.COLUMN_NAME_IS_TLS, flow.isTls);
            v.put(FeedEntry.COLUMN_NAME_TLS_PROXIED, flow.hasDecrypted);
            v.put(FeedEntry.COLUMN_NAME_ADBLOCKED, false);
            v.put(FeedEntry.COLUMN_NAME_FLOW_UP_BYTES, flow.getOutPayloadLength());
            v.put(FeedEntry.COLUMN_NAME_FLOW_DOWN_BYTES, flow.getInPayloadLength());
            v.put(FeedEntry.COLUMN_NAME_HTTPREQUEST_HDR, flow.http_request_hdr);
            v.put(FeedEntry.COLUMN_NAME_HTTPREQUEST_PAYLOAD, flow.http_request_payload);
            v.put(FeedEntry.COLUMN_NAME_HTTPRESPONSE_HDR, flow.http_response_hdr);
            v.put(FeedEntry.COLUMN_NAME_HTTPRESPONSE_PAYLOAD, flow.http_response_payload);
            v.put(FeedEntry.COLUMN_NAME_SINK_DNS_FQDN, flow.dnsInfo != null ? flow.dnsInfo.getFQDN()
                    : (flow.SNI != null && !flow.SNI.isEmpty() ? flow.SNI : "none"));
            v.put(FeedEntry.COLUMN_NAME_DNS_CNAME, flow.dnsInfo != null ? flow.dnsInfo.getCName() : "");
            v.put(FeedEntry.COLUMN_NAME_DNS_TTL, flow.dnsInfo != null ? flow.dnsInfo.getTTL() : -1);
            v.put(FeedEntry.COLUMN_NAME_CONNECTIVITY, connectivity);
            v.put(FeedEntry.COLUMN_NAME_PERFORMANCE, flow.endTime - flow.startTime);
            db.insertWithOnConflict(T, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            flow.setWrittenToDB(true);
        }
        db.close();
    }

    /** The start time of the newest flow, or -1 when there is none. */
    public static long getLatestRecord(Context context) {
        final long[] out = {-1};
        query(context, "SELECT MAX(flow_starttime) FROM " + T, null, c -> {
            if (!c.isNull(0)) out[0] = c.getLong(0);
        });
        return out[0];
    }

    public static long countEntries(Context context) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, T);
        db.close();
        return n;
    }

    /** The flows that started after since, as CSV with a header line; null when there are none. */
    public static String getData(Context context, long since) {
        final StringBuilder sb = new StringBuilder("#TABLE,SESSID,PACKAGE,APPNAME,APPVERSION,PROTO,START,END,SRCPORT,DSTPORT,DSTIP,FQDN,TLS,PROXIED,UPBYTES,DOWNBYTES,CONNECTIVITY\n");
        final int[] rows = {0};
        query(context, "SELECT vpn_session_uuid, app_package, app_name, app_version, ip_protocol, flow_starttime, flow_endtime,"
                + " src_port, dst_port, dst_ip, sink_dns_fqdn, is_tls, proxied, flow_upbytes, flow_downbytes, connectivity FROM " + T
                + " WHERE flow_starttime > ?", new String[]{String.valueOf(since)}, c -> {
            sb.append(T);
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(',').append(c.getString(i));
            }
            sb.append('\n');
            rows[0]++;
        });
        return rows[0] == 0 ? null : sb.toString();
    }

    /** The countries recorded for the domain's flows. */
    public static HashSet<String> hostingCountriesForDomain(Context context, String domain) {
        final HashSet<String> out = new HashSet<>();
        query(context, "SELECT DISTINCT sink_country FROM " + T + " WHERE sink_dns_fqdn = ? AND sink_country IS NOT NULL",
                new String[]{domain}, c -> out.add(c.getString(0)));
        return out;
    }

    /** The names of the other apps that contacted the domain. */
    public static ArrayList<String> getConnectingApps(Context context, String packageName, String domain) {
        final ArrayList<String> out = new ArrayList<>();
        query(context, "SELECT DISTINCT app_name FROM " + T + " WHERE sink_dns_fqdn = ? AND app_package != ?",
                new String[]{domain, packageName}, c -> out.add(c.getString(0)));
        return out;
    }

    /** Every app with recorded flows, by name. */
    public static List<HaystackPackageInfo> getAppList(final Context context) {
        final List<HaystackPackageInfo> out = new ArrayList<>();
        query(context, "SELECT app_package, MAX(app_name) FROM " + T + " GROUP BY app_package ORDER BY MAX(app_name)", null,
                c -> {
                    String pkg = c.getString(0);
                    String name = c.getString(1) != null ? c.getString(1) : pkg;
                    out.add(new HaystackPackageInfo(name, pkg, PackageNameUtils.getAppIcon(pkg, context)));
                });
        return out;
    }

    public static long getTotalFlowsRecorded(Context context) {
        return countEntries(context);
    }

    /** The number of distinct tracker second-level domains contacted. */
    public static long getTotalNumberTrackers(Context context) {
        final HashSet<String> slds = new HashSet<>();
        query(context, "SELECT DISTINCT sink_dns_fqdn FROM " + T, null, c -> {
            String fqdn = c.getString(0);
            if (hasDomain(fqdn) && TrackerList.isTracker(fqdn)) slds.add(sldOf(fqdn));
        });
        return slds.size();
    }

    public static long getUniqueIPs(Context context) {
        return single(context, "SELECT COUNT(DISTINCT dst_ip) FROM " + T, null);
    }

    /** Bytes in both directions per protocol label, such as "TCP (HTTP)". */
    public static HashMap<String, Long> getProtocolBreakdown(Context context) {
        final HashMap<String, Long> out = new HashMap<>();
        query(context, "SELECT ip_protocol, dst_port, SUM(flow_upbytes + flow_downbytes) FROM " + T + " GROUP BY ip_protocol, dst_port", null,
                c -> {
                    int proto = c.getInt(0);
                    String key = ProtocolUtils.getProtoKey(ProtocolUtils.getAppLayerProtoName(proto, c.getInt(1)), protocolName(proto));
                    Long old = out.get(key);
                    out.put(key, (old == null ? 0 : old) + c.getLong(2));
                });
        return out;
    }

    /** Total, Wi-Fi, cellular and tracker bytes. */
    public static TrafficVolumeBreakdown getTotalVolume(Context context) {
        final long[] v = new long[4];
        query(context, "SELECT connectivity, sink_dns_fqdn, SUM(flow_upbytes + flow_downbytes) FROM " + T + " GROUP BY connectivity, sink_dns_fqdn", null,
                c -> {
                    long bytes = c.getLong(2);
                    v[0] += bytes;
                    if ("WIFI".equals(c.getString(0))) v[2] += bytes;
                    else if ("MOBILE".equals(c.getString(0))) v[1] += bytes;
                    if (TrackerList.isTracker(c.getString(1))) v[3] += bytes;
                });
        return new TrafficVolumeBreakdown(v[0], v[1], v[2], v[3]);
    }

    public static void wipeAppDB(Context context, String appPackage) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(T, "app_package = ?", new String[]{appPackage});
        db.close();
    }

    /** Every app and host name that reached the second-level domain sld. */
    public static FirewallDomainStatus getFirewallStatusForDomain(Context context, final String sld) {
        final FirewallDomainStatus status = new FirewallDomainStatus(sld);
        query(context, "SELECT DISTINCT sink_dns_fqdn, app_name, app_package FROM " + T, null, c -> {
            String fqdn = c.getString(0);
            if (hasDomain(fqdn) && sld.equals(sldOf(fqdn))) status.addEntry(fqdn, c.getString(1), c.getString(2));
        });
        return status;
    }

    /** An app's flows grouped by second-level domain, with volumes, protocols and trackers. */
    public static TrafficProfileEntryInfo getTrafficStatsPerApp(final Context context, String pkg, String appName, int category) {
        final TrafficProfileEntryInfo info = new TrafficProfileEntryInfo(pkg, appName, category);
        final long[] v = new long[5];
        final HashSet<String> domains = new HashSet<>();
        final HashSet<String> trackers = new HashSet<>();
        final HashMap<String, Long> protocols = new HashMap<>();
        final HashMap<String, Long> domainVolume = new HashMap<>();
        query(context, "SELECT sink_dns_fqdn, dst_ip, ip_protocol, dst_port, flow_upbytes + flow_downbytes, connectivity, flow_starttime FROM " + T
                + " WHERE app_package = ?", new String[]{pkg}, c -> {
            String fqdn = hasDomain(c.getString(0)) ? c.getString(0) : c.getString(1);
            long bytes = c.getLong(4);
            v[0]++;
            v[1] += bytes;
            if ("WIFI".equals(c.getString(5))) v[2] += bytes;
            else if ("MOBILE".equals(c.getString(5))) v[3] += bytes;
            v[4] = Math.max(v[4], c.getLong(6));
            domains.add(fqdn);
            Long old = domainVolume.get(fqdn);
            domainVolume.put(fqdn, (old == null ? 0 : old) + bytes);
            if (TrackerList.isTracker(fqdn)) {
                trackers.add(sldOf(fqdn));
            }
            String proto = ProtocolUtils.getProtoKey(ProtocolUtils.getAppLayerProtoName(c.getInt(2), c.getInt(3)), protocolName(c.getInt(2)));
            Long n = protocols.get(proto);
            protocols.put(proto, (n == null ? 0 : n) + 1);
        });
        TreeMap<String, TreeSet<DomainProfile>> bySld = new TreeMap<>();
        long trackerBytes = 0;
        for (Map.Entry<String, Long> e : domainVolume.entrySet()) {
            String sld = sldOf(e.getKey());
            boolean tracker = TrackerList.isTracker(e.getKey());
            if (tracker) {
                trackerBytes += e.getValue();
            }
            if (!bySld.containsKey(sld)) {
                bySld.put(sld, new TreeSet<DomainProfile>());
            }
            bySld.get(sld).add(new DomainProfile(e.getKey(), pkg, sld, tracker, e.getValue()));
        }
        info.setNumberOfFlows(v[0]);
        info.setTotalVolume(v[1]);
        info.setWiFiVolume(v[2]);
        info.set3GPPVolume(v[3]);
        info.setLastRecord(v[4]);
        info.setAdsAndAnalytics(trackerBytes);
        info.setDomainList(domains);
        info.setSld_tracker(trackers);
        info.setProtocolStats(protocols);
        info.setFlowsGroupBySLD(bySld);
        return info;
    }

    /** Every contacted second-level domain with its host names, apps, tracker and block status. */
    public static HashMap<String, FirewallData> getSecondLevelDomainStatus(Context context) {
        final HashMap<String, FirewallData> out = new HashMap<>();
        query(context, "SELECT DISTINCT sink_dns_fqdn, app_package FROM " + T, null, c -> {
            String fqdn = c.getString(0);
            if (!hasDomain(fqdn)) return;
            String sld = sldOf(fqdn);
            String pkg = c.getString(1);
            FirewallData data = out.get(sld);
            if (data == null) {
                data = new FirewallData(sld, TrackerList.isTracker(sld), FirewallRules.isBlocked(sld), fqdn, pkg);
                out.put(sld, data);
            } else {
                data.addEntry(fqdn, pkg);
            }
            if (FirewallRules.isBlocked(fqdn, pkg)) {
                data.setBlocked(true, fqdn, pkg);
            }
        });
        return out;
    }
}
