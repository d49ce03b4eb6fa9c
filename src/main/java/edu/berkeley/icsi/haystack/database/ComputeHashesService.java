/*
 * Hashes installed APKs on one background thread started from onStartCommand. The thread first
 * loads the stored hashes into GlobalState.APKsHashMap, then hashes each app whose entry is
 * missing or records a different file size. It saves the map back and stops the service. Loading
 * first is what lets unchanged apps be skipped; saving after the loop writes every new hash in one
 * pass.
 */
package edu.berkeley.icsi.haystack.database;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;

import edu.berkeley.icsi.haystack.database.appPermissions.ApkHashTask;
import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.io.File;

/**
 * Hashes the APK of every installed app whose hash is not yet known (or whose size changed) into
 * GlobalState.APKsHashMap, on one background thread, then keeps the hashes and stops.
 */
public class ComputeHashesService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppPermissionDBUtils.loadHashes(getBaseContext());
                for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
                    // Apps with no APK path have nothing to read, so they are skipped rather than
                    // hashed.
                    if (app.sourceDir == null) {
                        continue;
                    }
                    long size = new File(app.sourceDir).length();
                    String known = GlobalState.APKsHashMap.get(app.packageName);
                    // A stored entry is split on '|' and its second field is compared with the
                    // current file length. For example, an APK still 1048576 bytes long whose
                    // entry holds "1048576" there is skipped, while any other length triggers a
                    // new hash.
                    if (known != null && known.split("\\|", -1)[1].equals(String.valueOf(size))) {
                        continue;
                    }
                    int age = (int) PackageNameUtils.getInstallTime(getBaseContext(), app.packageName, true);
                    new ApkHashTask(app.sourceDir, age, size, app.packageName).run();
                }
                AppPermissionDBUtils.saveHashes(getBaseContext());
                stopSelf();
            }
        }, "ApkHashes").start();
        // START_NOT_STICKY means a killed process does not bring the service back until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
