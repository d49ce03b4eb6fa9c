/*
 * On each alarm broadcast, writes the in-memory PII leaks, flow statistics and TLS information
 * through their database helpers. It then prunes expired entries from GlobalState.dnsTrafficCache.
 * The upload task is started only after these steps, all in this call.
 */
package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.berkeley.icsi.haystack.database.UploadDataAsyncTask;
import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.tlsSessions.TLSDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.Iterator;
import java.util.Map;

public class TrafficAnalyzerDBAlarmReceiver extends BroadcastReceiver {
    private final static String TAG = "Haystack.TASDBAlarm";
    private final static boolean DEBUG = false;
    @Override
    public void  onReceive(Context context, Intent intent) {
        PrivacyDBUtils.storePIILeaks(context);
        PassiveTrafficDBUtils.storeFlowStats(context);
        TLSDBUtils.storeTLSInfo(context);
        cleanDNSCache();
        UploadDataAsyncTask uploader = new UploadDataAsyncTask(context);
        uploader.execute();
    }

    /**
     * Drops every cache entry whose expired() is true and keeps the rest.
     */
    private void cleanDNSCache() {
        Iterator<Map.Entry<String, PassiveDNSTrafficEntry>> it = GlobalState.dnsTrafficCache.entrySet().iterator();
        while (it.hasNext()) {
            PassiveDNSTrafficEntry v = it.next().getValue();
            // Remove expired entries
            if (v.expired()) {
                // Removing through the iterator rather than through the map keeps the iteration
                // valid while entries are deleted.
                it.remove();
            }
        }
    }
}
