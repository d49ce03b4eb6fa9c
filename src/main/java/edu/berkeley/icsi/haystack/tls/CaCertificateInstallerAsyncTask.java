package edu.berkeley.icsi.haystack.tls;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.berkeley.icsi.haystack.services.GlobalState;

/**
 * First-launch step: loads the CA from the app's private files, or makes a new one, writes
 * lumen_ca_cert.pem and lumen_trust_store, and publishes it in GlobalState. The loading screen
 * waits for GlobalState.ca. The activity that starts it is already finishing, so nothing is shown.
 */
public class CaCertificateInstallerAsyncTask extends AsyncTask<Void, Void, CaCertificate> {
    private static final String TAG = "Haystack.CaInstaller";

    private final Context context;

    public CaCertificateInstallerAsyncTask(Activity activity, Context context) {
        this.context = context;
    }

    @Override
    protected CaCertificate doInBackground(Void... voids) {
        CaCertificate ca = CaCertificateUtils.loadCa(context);
        try {
            if (ca == null) {
                ca = CaCertificateUtils.generateCaAndKeys();
            }
            CaCertificateUtils.writeCa(context, ca);
        } catch (Exception e) {
            Log.e(TAG, "The CA could not be made or written", e);
        }
        if (ca != null) {
            GlobalState.keyStore = ca.getKeyStore();
            GlobalState.ca = ca;
        }
        return ca;
    }
}
