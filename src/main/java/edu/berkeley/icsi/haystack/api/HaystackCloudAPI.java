/*
 * Asks the cloud service for the device's public IP address over HTTPS and returns the response
 * body as a string. getPublicIP builds the URL and opens the connection, then hands it to
 * get_content, which reads the whole body; both return null instead of throwing when anything
 * fails.
 */
package edu.berkeley.icsi.haystack.api;

import android.util.Log;

import edu.berkeley.icsi.haystack.services.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 
 * Class to communicate with central cloud: obtaining public ip
 *
 */
public class HaystackCloudAPI {

	private static final String TAG = "Haystack.API"; 
	private static final boolean DEBUG = false;

	/**
	 * Path appended directly to the configured base URL, with no separator added.
	 */
	private static final String GET_PUBLIC_IP = "ip";
	
	/**
	 * Returns the public IP
	 * 
	 * @return the public IP address as a string
	 */
	public static String getPublicIP () {
		try {
			URL url = new URL (Config.CLOUD_API_URL + GET_PUBLIC_IP);
			HttpsURLConnection urlConnection =
					(HttpsURLConnection) url.openConnection ();

			return get_content (urlConnection);
		} 
		catch (MalformedURLException e) {
			Log.i (TAG, "getPublicIP. Error: " + e.getMessage (), e);

			return null;
		} catch (IOException e) {
			Log.i (TAG, "getPublicIP. Error: " + e.getMessage (), e);

			return null;
		}
	}

	private static String get_content (HttpsURLConnection con){
		if (con == null) {
			return null;
		}

		try { 
			BufferedReader br = new BufferedReader (new InputStreamReader (con.getInputStream()));
			String input;
			StringBuilder sb=new StringBuilder();

			// readLine drops line endings, so a body with lines "ab" and "cd" comes back as
			// "abcd".
			while ((input = br.readLine ()) != null){
				sb.append (input);
			}

			br.close();

			return sb.toString();
		} catch (IOException e){
			Log.i(TAG, "get_content. Error: " + e.getMessage (), e);
		}

		return null;
	}
}
