package edu.berkeley.icsi.haystack.tls;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.berkeley.icsi.haystack.services.GlobalState;

import java.io.FileInputStream;
import java.io.FileOutputStream;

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
        CaCertificate ca = null;
        try (FileInputStream pem = context.openFileInput("lumen_ca_cert.pem");
             FileInputStream store = context.openFileInput("lumen_trust_store")) {
            byte[] data = new byte[8192];
            pem.read(data);
            ca = new CaCertificate(data, store);
        } catch (Exception e) {
            Log.i(TAG, "No stored CA, making one");
        }
        try {
            if (ca == null) {
                ca = CaCertificateUtils.generateCaAndKeys();
            }
            try (FileOutputStream pem = context.openFileOutput("lumen_ca_cert.pem", Context.MODE_PRIVATE)) {
                pem.write(CaCertificateUtils.getCertificatePem(ca.getCertificate()).getBytes());
            }
            try (FileOutputStream store = context.openFileOutput("lumen_trust_store", Context.MODE_PRIVATE)) {
                ca.getKeyStore().store(store, CaCertificate.PASSWORD);
            }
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
