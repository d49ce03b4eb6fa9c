/*
 * Reacts to connectivity broadcasts, but only when there is an active network. On WiFi it starts
 * an upload if the last one is older than 15 minutes. Whenever the network type differs from
 * GlobalState.lastConnectivity, it stores the new type and reloads the network-info signature
 * container held by IntelligenceService. With no active network nothing runs, and lastConnectivity
 * keeps its old value.
 */
package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.DataUploader;
import edu.berkeley.icsi.haystack.database.UploadDataAsyncTask;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.Config;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.IntelligenceService;
import edu.berkeley.icsi.haystack.signatures.SignatureContainer;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "HS.CONNRECEIVER";
    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (currentNetworkInfo != null) {
            if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Upload on WiFi if the last upload is older than 15 minutes
                if (System.currentTimeMillis() - DataUploader.getLastUpload(context) > 900000L) {
                    new UploadDataAsyncTask(context).execute();
                }
                if (Config.buildType == Config.BuildType.DEBUG) {
                    // The elapsed time is read again here, after the task was only started, so the
                    // logged figure can refer to the earlier upload.
                    Log.i(TAG, "Data has been uploaded less than "
                            + ((System.currentTimeMillis() - DataUploader.getLastUpload(context))/1000) + "s ago");
                }
            }
            try  {
                if (currentNetworkInfo.getType() != GlobalState.lastConnectivity) {
                    if (Config.buildType == Config.BuildType.DEBUG) {
                        Log.i(TAG, "Changed connectivity type. Re-loading network container");
                    }
                    // The new type is stored before the reload is tried, so a failed reload is not
                    // retried on later broadcasts of the same type.
                    GlobalState.lastConnectivity = currentNetworkInfo.getType();
                    try {
                        // This throws when the intelligence service is not running. The exception
                        // is logged and the broadcast ends there.
                        SignatureContainer cont = IntelligenceService.getContainer(Constants.NETWORKINFO_CONTAINER);
                        if (cont != null) {
                            cont.load();
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "No intelligence service running. " + e.getMessage(), e);
                        // No intelligence service running.
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "Error getting connectivity type. " + e.getMessage(), e);
            }
        }
    }
}
