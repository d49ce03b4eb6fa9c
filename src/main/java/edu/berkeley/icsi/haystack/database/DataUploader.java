/*
 * Packages the app's locally stored measurement tables into one multipart HTTP POST and tracks
 * upload progress in the default shared preferences. hasRecords compares the newest
 * passive-traffic record with the value saved after the last successful upload, so a caller can
 * tell whether an upload is worth running. uploadDBDump builds a device and context header and one
 * text dump per table, collects the dumps in a name-to-bytes map, and passes them to uploadFiles.
 * Only on HTTP 200 does it save progress, wipe three of the tables and prune stored APK hashes.
 * uploadFiles gzips the header plus each dump and writes each entry as a form-data part over a
 * single connection.
 */
package edu.berkeley.icsi.haystack.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.tlsErrors.TLSErrorDBUtils;
import edu.berkeley.icsi.haystack.database.tlsSessions.TLSDBUtils;
import edu.berkeley.icsi.haystack.database.vpnsession.VPNSessionDBUtils;
import edu.berkeley.icsi.haystack.protocolParsers.tls.TLSConstants;
import edu.berkeley.icsi.haystack.services.Config;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.SystemInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DataUploader {
	private static final String TAG = "Haystack.DB.Uploader";

	@SuppressWarnings("unused")
	private final static Boolean DEBUG_PRINT_DB = false;
	private final static Boolean DEBUG = false;
	/**
	 * Holds the wall-clock time of the last successful upload; it is written only after an HTTP
	 * 200, so it reads as -1 until then.
	 */
	private static final String LAST_UPLOAD_PREF = "LAST_UPLOAD";
	/**
	 * Holds the value getLastDBRecord returned right after the last successful upload; hasRecords
	 * compares against it.
	 */
	private static final String LAST_TS_PREF = "LAST_UPLOADED_VAL";

	/**
	 * Any exception from the query becomes -1. Since hasRecords uses a strict greater-than, a
	 * failed read never reports pending data.
	 */
	private static long getLastDBRecord(Context context) { 
		long latestRecord = -1;

		try {
			latestRecord = PassiveTrafficDBUtils.getLatestRecord(context);
			
		} catch (Exception e) {
			// Return -1 if the latest record can't be read
		}
		return latestRecord;
	}
	public static long getLastUpload(Context context) {
		SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
		return prefsManager.getLong(DataUploader.LAST_UPLOAD_PREF, -1);
	}


	public static long getLastUploadedValueTs(Context context) {
		SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
		return prefsManager.getLong(DataUploader.LAST_TS_PREF, -1);
	}
	public static boolean hasRecords(Context context){
		SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
		// Read only for the debug log; the comparison below reads the same key again through
		// getLastUploadedValueTs.
		long lastDBrecord = prefsManager.getLong(DataUploader.LAST_TS_PREF, -1);
		long lastRecordInDB = getLastDBRecord(context);
		if(DEBUG){
			Log.i(TAG, "Last record registered : " + lastRecordInDB);
			Log.i(TAG, "Last upload registered : " + lastDBrecord);
		}
		// Example: a stored 1000 and a latest record of 1500 give true. Before any upload the
		// stored value is -1, so any record at or above 0 gives true. If the read fails, -1 > -1
		// gives false.
		if (lastRecordInDB>getLastUploadedValueTs(context)){
			if(DEBUG)
				Log.i(TAG, "Has records to be uploaded");
			return true;
		}else{
			if(DEBUG)
				Log.i(TAG, "Has no records to be uploaded");
			return false;
		}

	}

	/**
	 * intervalStart is the interval start written to the header and passed to every query except
	 * the VPN session one.
	 */
	public static boolean uploadDBDump(Context context, long intervalStart) {
		// Step 0: A map we will use for all types of data we handle
		// And contextual data:
		Map<String, byte[]> generatedFiles = new HashMap<String, byte[]>();

		// Only upload when a network connection is available
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network. Returning here leaves
		// the preferences and tables untouched, so a later call retries from the same state.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null)
			return false;
		if (!activeNetwork.isConnected()) {
			return false;
		}

		// This is when this upload starts:
		long currentTS = System.currentTimeMillis();


		// Gather some app-wide info
		String haystackVersion = "unknown";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName is used only if the lookup succeeds; otherwise the header carries
			// "unknown".
			haystackVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.i(TAG, "Error getting Haystack version: " + e1.getMessage(), e1);
		}

		// Each header line starts with '#' and the block ends with blank lines. uploadFiles
		// prepends this same header to every file, so each uploaded file carries its own interval
		// and device details. end_interval_ts is currentTS, taken before any table is queried.
		String contextualData = "#haystackDBUpload\n" + "#start_interval_ts:" + intervalStart + "\n"
				+ "#end_interval_ts:" + currentTS + "\n" + "#op_name:"
				+ SystemInfoUtils.getOperatorNameNumeric(context) + "\n" + "#board:" + SystemInfoUtils.getBoardInfo()
				+ "\n" + "#brand:" + SystemInfoUtils.getDeviceBrand() + "\n" + "#sdkversion:"
				+ SystemInfoUtils.getSdkVersion() + "\n" + "#osversion:" + SystemInfoUtils.getBuildVersionRelease()
				+ "\n" + "#os_supported_tls_versions:" + TLSConstants.getSupportedProtocols() + "\n"
				+ "#os_supported_tls_ciphers:" + TLSConstants.getSupportedCipherSuites() + "\n"
				+ "#os_default_tls_versions:" + TLSConstants.getDefaultProtocols() + "\n" + "#os_default_tls_ciphers:"
				+ TLSConstants.getDefaultCipherSuites() + "\n" 
				+ "#haystack_version:"
				+ haystackVersion + "\n" 
				+ "#haystack_client:" 
				+ Config.CLIENT_TYPE.name() + "\n" 
				+ "#build_type:" 
				+ Config.buildType.name() +"\n\n\n";


		// Get PII info from database
		try {
			String piiData = PrivacyDBUtils.getData(context, intervalStart);

			// A null dump becomes an empty string, so the key stays in the map and a header-only
			// part is still sent. An exception instead leaves the key out, and that part is
			// missing from the POST while the upload goes ahead.
			if (piiData == null)
				piiData = "";
			generatedFiles.put("pii", piiData.getBytes());

			if (DEBUG_PRINT_DB) {
				for (String line : piiData.split(System.getProperty("line.separator")))
					Log.d("Haystack.DB.Uploader_PRIVACY", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error uploading privacy data. " + e.getMessage(), e);
		}

		// Get TLS info from database
		try {
			String tlsData = "";
			// This dump comes back as bytes and is not null-checked; a null would throw at new
			// String, be caught below, and leave "tlsevent" out of the map. The String copy is
			// used only for debug printing.
			byte[] tlsBytes = TLSDBUtils.getData(context, intervalStart);
			tlsData = new String(tlsBytes); 
			generatedFiles.put("tlsevent", tlsBytes);


			if (DEBUG_PRINT_DB) {
				for (String line : tlsData.split(System.getProperty("line.separator")))
					Log.d("Haystack.DB.Uploader_TLS", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error uploading TLS flow data. " + e.getMessage(), e);
		}

		// Get TLS errors from database
		try {
			String tlsErrData = TLSErrorDBUtils.getData(context, intervalStart);
			if (tlsErrData == null)
				tlsErrData = "";
			generatedFiles.put("tlserr", tlsErrData.getBytes());
			if (DEBUG_PRINT_DB) {
				for (String line : tlsErrData.split(System.getProperty("line.separator")))
					Log.d("Haystack.DB.Uploader_TLSERR", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error uploading TLS error data. " + e.getMessage(), e);
		}
		// Get VPN Sessions data from database
		try {
			// This query takes no interval, so it returns whatever the table holds. The table is
			// wiped after each successful upload.
			String sessionsData = VPNSessionDBUtils.getData(context);
			if (sessionsData == null)
				sessionsData = "";
			generatedFiles.put("vpnsess", sessionsData.getBytes());

			if (DEBUG_PRINT_DB) {
				for (String line : sessionsData.split(System.getProperty("line.separator")))
					Log.d("Haystack.DB.Uploader_VPNSESSIONS", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error uploading VPN session data. " + e.getMessage(), e);
		}

		// Get app permission data from database

		try {
			String appPermData = AppPermissionDBUtils.getData(context, intervalStart);
			if (appPermData == null)
				appPermData = "";
			generatedFiles.put("permissions", appPermData.getBytes());

			if (DEBUG_PRINT_DB) {
				for (String line : appPermData.split(System.getProperty("line.separator")))
					Log.d("Haystack.DB.Uploader_PERMISSIONS", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error retrieving app permissions " + e.getMessage(), e);
		}

		// Get Flows from database
		try {

			String flowsData = PassiveTrafficDBUtils.getData(context, intervalStart);
			if (flowsData == null)
				flowsData = "";
			generatedFiles.put("flows", flowsData.getBytes());


			if (DEBUG_PRINT_DB) {
				for (String line : flowsData.split(System.getProperty("line.separator")))
					Log.i("Haystack.DB.Uploader_FLOWS", line);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error retrieving flow data " + e.getMessage(), e);
		}

		

		// uploadFiles returns the HTTP status, or -1 if no status was obtained.
		int uploadSuccess = uploadFiles(Config.UPLOAD_URL, contextualData, generatedFiles);

		// Any status other than 200 returns before preferences or tables change, so the same data
		// stays available for the next attempt.
		if (uploadSuccess != HttpURLConnection.HTTP_OK)
			return false;

		// Record the last uploaded record and the time of this upload
		SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefsManager.edit();
		// Taken now, after the POST has finished, not at the time the tables were queried.
		long lastDBrecord = getLastDBRecord(context);
		if(DEBUG)
			Log.i(TAG, "Last upload timestamp: " + lastDBrecord);
		// Editor changes are only staged; nothing is persisted until commit below.
		editor.putLong(LAST_TS_PREF , lastDBrecord);
		
		
		// Each wipe has its own try, so one failure does not stop the other wipes or the commit.
		// The pii, flows and permissions tables are not wiped here.
		try {
			TLSDBUtils.wipeTable(context);
		} catch (Exception e) {
			Log.i(TAG, "Error cleaning TLS table : " + e.getMessage());
		}

		try {
			TLSErrorDBUtils.wipeTable(context);
		} catch (Exception e) {
			Log.i(TAG, "Error cleaning TLS error table : " + e.getMessage());
		}

		try {
			VPNSessionDBUtils.wipeTable(context);
		} catch (Exception e) {
			Log.i(TAG, "Error cleaning VPN Sessions table : " + e.getMessage());
		}


		
		// Stores the time this run finished, not the currentTS written into the header.
		editor.putLong(LAST_UPLOAD_PREF, System.currentTimeMillis());
		editor.commit();
		if (DEBUG) {
			Log.i(TAG,"NUM FLOW ENTRIES IN TABLE: " + PassiveTrafficDBUtils.countEntries(context));
			Log.i(TAG,"NUM PII LEAK ENTRIES IN TABLE: " + PrivacyDBUtils.countEntries(context));
			Log.i(TAG,"NUM TLS SESSIONS ENTRIES IN TABLE: " + TLSDBUtils.countEntries(context));
			Log.i(TAG,"NUM TLS ERROR ENTRIES IN TABLE: " + TLSErrorDBUtils.countEntries(context));
			Log.i(TAG,"NUM VPN SESSION ENTRIES IN TABLE: " + VPNSessionDBUtils.countEntries(context));
		}

		// The installed package names are the keys that hash pruning below must keep.
		final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		List<String> appNames = new ArrayList<String>();
		for (ApplicationInfo appInfo : packages) {
			appNames.add(appInfo.packageName);
		}

		// Forget APKs of apps that are no longer installed, among the hashes kept so far (in a later
		// start GlobalState.APKsHashMap is empty until they are loaded)
		AppPermissionDBUtils.loadHashes(context);
		// Keys are package names; List.contains is a linear scan, so the cost grows with both the
		// map size and the number of installed apps.
		for (String key : GlobalState.APKsHashMap.keySet()) {
			if (!appNames.contains(key)) {
				GlobalState.APKsHashMap.remove(key);
			}

		}
		// Persists the pruned map before reporting success.
		AppPermissionDBUtils.saveHashes(context);
		return true;
		
		
	}


	/**
	 * The boundary "*****" in Content-Type must match the literal delimiters written for each part
	 * and the closing one; responseCode stays -1 unless the server's status is read.
	 */
	private static int uploadFiles(String urlSpec, String headerToSet, Map<String, byte[]> files) {
		String urlString = urlSpec;
		HttpURLConnection conn = null;
		DataOutputStream out = null;
		int responseCode = -1;
		try {
			URL mURL = new URL(urlString);
			conn = (HttpURLConnection) mURL.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

			try {
				// Huge try to catch all exceptions in uploading data, just be
				// sure to disconnect at each stack

				for (Map.Entry<String, byte[]> entry : files.entrySet()) {
					String fileName = entry.getKey();
					byte[] rawData = entry.getValue();
					String extensionToUse = "";

					ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
					try {
						// Header and dump are compressed together; finish writes the gzip trailer
						// that makes the output complete. On IOException the fallback writes plain
						// bytes and leaves the extension empty. If that also fails, the entry is
						// skipped.
						GZIPOutputStream stream = new GZIPOutputStream(outBytes);
						stream.write(headerToSet.getBytes());
						stream.write(rawData);
						stream.flush();
						stream.finish();
						stream.close();
						extensionToUse = ".gz";
					} catch (IOException e) {
						Log.e(TAG, "Error getting GZip output stream for " + fileName
								+ ", uploading non-gzipped: ", e);
						try {
							outBytes.write(headerToSet.getBytes());
							outBytes.write(rawData);
							outBytes.flush();
						} catch (IOException e2) {
							Log.e(TAG, "Error getting file data stream for " + fileName + ", won't upload this file: ",
									e2);
							continue;
						}
					}
					InputStream in = new ByteArrayInputStream(outBytes.toByteArray());
					// Each part is appended to the same request body; parts follow HashMap order,
					// which is unspecified.
					out = new DataOutputStream(conn.getOutputStream());
					out.writeBytes("--*****\r\n");
					// Example: a gzipped "pii" entry becomes name="pii" with filename="pii.gz"; a
					// fallback entry keeps plain "pii".
					out.writeBytes("Content-Disposition: form-data; " + "name=\"" + fileName + "\";" + "filename=\""
							+ fileName + extensionToUse + "\"\r\n");
					out.writeBytes("\r\n");
					// TODO: inputstream here is from byte array directly, may
					// be weight on the HEAP
					int bytesAvailable = in.available();
					// Always use 1MB buffer size or the max number of bytes
					// available
					int bufferSize = Math.min(bytesAvailable, 1024 * 1024);
					// The array is sized once from the first chunk. Later reads use bufferSize,
					// which never exceeds that first size.
					byte[] buffer = new byte[bufferSize];
					// Copies in chunks of at most 1 MB. Example: 2.5 MB gives reads of 1 MB, 1 MB
					// and 0.5 MB. Then available() is 0, so read(buffer, 0, 0) returns 0 and the
					// loop ends. Empty data ends it at once.
					while (in.read(buffer, 0, bufferSize) > 0) {
						out.write(buffer, 0, bufferSize);
						bytesAvailable = in.available();
						bufferSize = Math.min(bytesAvailable, 1024 * 1024);
					}
					out.writeBytes("\r\n");

					in.close();
					outBytes.close();
				}
				// One closing delimiter after the last part: a server reads no part after it.
				out.writeBytes("--*****--\r\n");
				// getResponseCode sends the request and waits for the server's reply, so a network
				// failure here lands in the catch below and leaves responseCode at -1.
				responseCode = conn.getResponseCode();
				Log.i(TAG, "File upload HTTP response is: " + conn.getResponseMessage() + ": " + responseCode);

				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "File upload exception: " + e.getMessage(), e);
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error uploading files, malformed URL: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Error uploading files, can't open connection: ", e);
		} finally {
			// Runs on every path, success or failure, releasing the connection.
			conn.disconnect();
		}
		// Returns -1 when an exception occurred before a status was read.
		return responseCode;

	}
}
