package edu.berkeley.icsi.haystack.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.vpnsession.VPNSessionDBUtils;
import edu.berkeley.icsi.haystack.database.vpnsession.VPNSessionEntry;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.netalyzr.tests.android.CellularUtils;

/**
 * 
 * Abstraction for the central cloud API implemented as an asynchronous task
 *
 */
public class HaystackCloudAsyncTask extends AsyncTask <Void, Void, Void>{

	private Context m_context = null;
	private int m_query = -1;
	private String m_extraInfo = null;
	
	private static final String TAG = "Haystack.API.Async"; 
	private static final boolean DEBUG = true;
	
	/** Time to sleep thread before querying the public ip **/
	private static final long SLEEPTIME = 2000;
	
	/**
	 * The query is expected to be one of the HaystackCloudMethods constants; any other value is
	 * only logged.
	 */
	public HaystackCloudAsyncTask (Context context, int query, String extraInfo) {
		if (DEBUG) Log.i (TAG, "AsyncTask constructor");

		m_context = context; 
		m_query = query; 
		m_extraInfo = extraInfo;
	}

	@Override
	protected void onPreExecute () { 
	}

	@Override
	protected Void doInBackground (Void... params) {
		if (DEBUG) Log.i (TAG, "AsyncTask exec");
		
		// Runs on the worker thread; the params are passed along but no query reads them.
		runQuery (params);

		return null;
	}

	@Override
	protected void onPostExecute (Void result) {  
		// Runs on the UI thread after doInBackground; the result is always null.
		onResult (result);
	}

	/**
	 * 
	 * @param args Array used to pass arguments required for the query to run. It
	 *  is empty for now.
	 */
	protected Void runQuery (Void... args) {
		switch (m_query) {
			// The session is stored only after waiting SLEEPTIME (2000 ms) and then fetching the
			// public IP.
			case HaystackCloudMethods.GET_SESSION_METADATA:
				
				/** Sleep before querying; give up on the query if interrupted **/
				try {
					Thread.sleep (SLEEPTIME);	
				} catch (Exception e) {
					if (DEBUG) Log.i (TAG, "Error sleeping thread. " + e.getMessage ());
					// An interrupted sleep leaves the switch, so no session entry is stored.
					break;
				}

				String ip = HaystackCloudAPI.getPublicIP ();

				/** Get MCC & MNC codes **/
				String MCCMNC = null;
				// Failures here leave the value null; the entry is still stored, as it is with a
				// null IP.
				try {
					MCCMNC = CellularUtils.getNetworkOperator(m_context);
				} catch (Exception e) {
					if (DEBUG) Log.i (TAG, "Error getting MCC/MNC codes");
				}
				
				/** Get type of connectivity **/
				String conn = null;
				try {
					conn = CellularUtils.getAccessTechnology(m_context);
				} catch (Exception e) {
					if (DEBUG) Log.i (TAG, "Error getting type of connectivity");
				}
				
				VPNSessionEntry vpn = new VPNSessionEntry (m_extraInfo, System.currentTimeMillis (), ip, 
						conn, MCCMNC, GlobalState.V6_SUPPORTED);
				VPNSessionDBUtils.storeVPNSessionInfo (m_context, vpn);

				if (DEBUG) VPNSessionDBUtils.printVPNTable (m_context);
				
				 break;
			case HaystackCloudMethods.GET_PUBLIC_IP:
				// The address is only logged here and never returned to the caller.
				String publicIP = HaystackCloudAPI.getPublicIP ();
				if (DEBUG) Log.i (TAG, "GET_PUBLIC_IP: " + publicIP);
				
				break;
			default: 
				if (DEBUG) Log.i (TAG, "Error. Unsuported method: " + m_query);
				
				break; 
		}
		
		return null;
	}

	/**
	 * Lets derived class extend functionality
	 * 
	 * @param result
	 */
	protected void onResult (Void result) {
	
	}
}
