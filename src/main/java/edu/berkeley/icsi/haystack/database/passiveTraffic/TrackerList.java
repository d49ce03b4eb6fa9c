package edu.berkeley.icsi.haystack.database.passiveTraffic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import edu.berkeley.icsi.haystack.activities.LumenApplication;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.utils.DomainManipulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Ad and analytics domains, read once from the asset trackers.txt (one full or second-level domain
 * a line), and how widely a domain is contacted by the apps on this phone.
 */
public class TrackerList {

    private static Set<String> trackers;

    private static synchronized Set<String> trackers() {
        if (trackers == null) {
            Set<String> list = new HashSet<>();
            Context context = LumenApplication.getAppContext();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open("trackers.txt")));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim().toLowerCase();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        list.add(line);
                    }
                }
            } catch (Exception e) {
                // no list: nothing counts as a tracker
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // the list is read
                    }
                }
            }
            trackers = list;
        }
        return trackers;
    }

    /** Whether the domain, or its second-level domain, is on the list. Null and "none" are not. */
    public static boolean isTracker(String domain) {
        if (domain == null || domain.isEmpty() || domain.equalsIgnoreCase("none")) {
            return false;
        }
        String name = domain.toLowerCase();
        if (trackers().contains(name)) {
            return true;
        }
        try {
            return trackers().contains(DomainManipulation.getTopPrivateDomain(name));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The percentage of apps with recorded traffic that contacted the second-level domain sld.
     */
    public static double getTrackerPenetration(String sld) {
        Context context = LumenApplication.getAppContext();
        if (sld == null || context == null) {
            return 0;
        }
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Set<String> allApps = new HashSet<>();
        Set<String> sldApps = new HashSet<>();
        Cursor c = db.rawQuery("SELECT DISTINCT app_package, sink_dns_fqdn FROM passive_table", null);
        while (c.moveToNext()) {
            String pkg = c.getString(0);
            String fqdn = c.getString(1);
            allApps.add(pkg);
            if (fqdn != null && (fqdn.equalsIgnoreCase(sld) || fqdn.toLowerCase().endsWith("." + sld.toLowerCase()))) {
                sldApps.add(pkg);
            }
        }
        c.close();
        db.close();
        return allApps.isEmpty() ? 0 : 100.0 * sldApps.size() / allApps.size();
    }
}
