package edu.berkeley.icsi.haystack.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import edu.berkeley.icsi.haystack.activities.intro.DataGenerator;
import edu.berkeley.icsi.haystack.database.ComputeHashesService;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.tls.CaCertificateInstallerAsyncTask;
import edu.berkeley.icsi.haystack.utils.GetPropParser;

/**
 * Launch router. It loads the firewall rules in the background, then opens either the first-run
 * flow or MainActivity. It always finishes itself.
 */
public class DispatcherActivity extends AppCompatActivity {
    private static final String TAG = "Haystack.Dispatcher";

    public boolean checkIfFirstLaunch() {
        // A missing FIRST_BOOT entry counts as a first launch. Nothing in this class sets it.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("FIRST_BOOT", Boolean.TRUE)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getBaseContext();
        GlobalState.BUILD_TIME = GetPropParser.getbuildtime();

        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FirewallRules.loadRules(context);
                return null;
            }
        };
        // THREAD_POOL_EXECUTOR lets rule loading run alongside the certificate installer instead
        // of queuing behind it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        if (checkIfFirstLaunch()){
            CaCertificateInstallerAsyncTask caCertificateInstallerAsyncTask = new CaCertificateInstallerAsyncTask(this, getApplicationContext());
            caCertificateInstallerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Intent intro = new Intent(getApplicationContext(), DataGenerator.class);
            startActivity(intro);

            Intent sizeService = new Intent(getApplicationContext(), ComputeHashesService.class);
            startService(sizeService);

        } else{
            Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainActivity);
        }
        finish();

    }

    /**
     * Finishing on pause keeps this router out of the back stack.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onPause(){
        finish();
    }
}
