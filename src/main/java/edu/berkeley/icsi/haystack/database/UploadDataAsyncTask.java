package edu.berkeley.icsi.haystack.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Runs one upload check off the main thread. Each early return skips the upload with no other
 * effect.
 */
public class UploadDataAsyncTask extends AsyncTask<Void,Void,Void> {
	@SuppressWarnings("unused")
	private static final String TAG = "Haystack.AT_Uploader";
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	private Context context = null;
	
	public UploadDataAsyncTask(final Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Defaults to false, so uploads are allowed on any network unless the preference is set.
		final boolean ONLY_ON_WIFI = prefs.getBoolean("prefUploadWiFi", false);
		
		// Proceed only if wifi is available or we do not restrict uploads to wifi	
		final ConnectivityManager connManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		final NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null with no network. In that case wifiAvailable is false, and
		// only a Wi-Fi-only setting blocks the upload.
		final boolean wifiAvailable = (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI);
		if (ONLY_ON_WIFI && !wifiAvailable) {
			return null; 
		} 
		
		// Get info about DB records and check if an upload is needed
		DataUploader.getLastUploadedValueTs(this.context);
		final long lastTs = DataUploader.getLastUpload(this.context);
		// 300000 ms is 5 minutes. At least that much time must pass after the last upload before
		// another one runs.
		if (System.currentTimeMillis() - lastTs < 300000L) {
			return null; // no upload need to happen, too little time elapsed since last one
		}
		
		// Check if there is actually something to upload
		if (!DataUploader.hasRecords(context)) {			
			return null;
		}
		
		// make upload
		DataUploader.uploadDBDump(this.context, lastTs);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void res) {
		
	}
}
