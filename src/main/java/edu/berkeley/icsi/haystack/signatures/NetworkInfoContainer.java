/*
 * Gathers network identifiers into a map from value to type tag: connection type, current Wi-Fi
 * SSID and BSSID, mobile extra info, private IP addresses and each interface's MAC. load adds to
 * the map on each call, getSignature returns the keys and clears the updated flag, and
 * getPrivacyLeakType maps a match back to its tag. updateValue stores a value directly and raises
 * the flag. The Wi-Fi lists, the WifiManager and the flag are static, so every instance shares
 * them.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.services.Config;
import edu.berkeley.icsi.haystack.utils.NetworkingUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

public class NetworkInfoContainer implements SignatureContainer {
	private static final String TAG = "HS.Sign.Net";
	public static final String CONN_TYPE = "Connectivity";
	public static final String MOBILE_TECH = "3GPP Technology";
	public static final String SSID = "SSID";
	public static final String BSSID = "BSSID";

	public static final String PRIVATE_IP_ADDRESS = "Private IP";
	public static final String INTERFACE_MAC_PREFIX = "MAC Address ";

	private static final boolean DEBUG = false;
	private Context context = null;
	private ConnectivityManager connMgr = null;
	private static WifiManager wifiMgr;

	/**
	 * These lists outlive both load calls and instances. An SSID or BSSID already seen is never
	 * put into the map again, even when a new instance's map lacks it.
	 */
	private static volatile ArrayList<String> wifiSSIDs = new ArrayList<String>();
	private static volatile ArrayList<String> apMACS = new ArrayList<String>();
	private static volatile ArrayList<String> cids = new ArrayList<String>();

	public NetworkInfoContainer(final Context context) {
		this.context = context;
		this.connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiMgr = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);

	}

	/**
	 * Because the flag is static, a getSignature call on any instance clears it for all instances.
	 */
	private static boolean updated_records;
	HashMap<String, String> valueTypes = new HashMap<String, String>();

	@Override
	public String getPrivacyLeakType(String value) {
		return valueTypes.get(value);
	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		return valueTypes.keySet().toArray(
				new String[valueTypes.keySet().size()]);
	}

	@Override
	public void load() {
		
		NetworkInfo ni = connMgr.getActiveNetworkInfo();
		// With no active network there is no connection type, and no access point below.
		String ntString = ni == null ? null : NetworkingUtils.getNetworkType(ni.getType());
		if (StringUtils.validatePIILeakValue(ntString)) {
			valueTypes.put(ntString, CONN_TYPE);
		}

		try {
			// A failure to start a scan is logged, and load goes on with the current connection
			// info.
			wifiMgr.startScan();
		} catch (Exception e) {
			Log.i("HS.Sign.Net", "Exception doing WiFi scanning " + e.getMessage(), e);
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo ap_info = wifiManager.getConnectionInfo();
		if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ap_info != null ){
			String currSSID = ap_info.getSSID();
			String currAPMAC = ap_info.getBSSID();
			String currAPMAC2 = currAPMAC.replace(":", "");

			// currAccessPoint currently connected to.
			if (StringUtils.validatePIILeakValue(currSSID)) {
				if (Config.buildType == Config.BuildType.DEBUG)
					Log.i(TAG, "SSID: " + currSSID
							+ " / Total stored SSIDs: " + wifiSSIDs.size());
				// The list keeps the SSID as returned, while the map key has its double quotes
				// stripped. So an SSID returned inside quotes is stored without them.
				if (!wifiSSIDs.contains(currSSID)) {
					wifiSSIDs.add(currSSID);
					valueTypes.put(currSSID.replace("\"", ""), SSID);
				}
				// Only the colon form is looked up in the list. A new BSSID is stored in up to six
				// spellings, so a match depends neither on separators nor case:
				// "aa:bb:cc:dd:ee:ff" also yields "aabbccddeeff", "AA:BB:CC:DD:EE:FF" and
				// "AABBCCDDEEFF".
				if (!apMACS.contains(currAPMAC)) {
					apMACS.add(currAPMAC);
					apMACS.add(currAPMAC2);

					valueTypes.put(currAPMAC, BSSID);
					valueTypes.put(currAPMAC2, BSSID);
					valueTypes.put(currAPMAC.toUpperCase(), BSSID);
					valueTypes.put(currAPMAC2.toUpperCase(), BSSID);
					valueTypes.put(currAPMAC.toLowerCase(), BSSID);
					valueTypes.put(currAPMAC2.toLowerCase(), BSSID);
				}

			}

		}
		if (ntString == "MOBILE") {
			String carrier = ni.getExtraInfo();
			if (StringUtils.validatePIILeakValue(carrier)) {
				valueTypes.put(carrier, MOBILE_TECH);
			}

		}
		// Both address lookups share one tag, so getPrivacyLeakType cannot tell which of the two
		// matched.
		String ipv4Addr = NetworkingUtils.getIPAddress(true);
		if (StringUtils.validatePIILeakValue(ipv4Addr)) {
			valueTypes.put(ipv4Addr, PRIVATE_IP_ADDRESS);
		}
		String ipv6Addr = NetworkingUtils.getIPAddress(false);
		if (StringUtils.validatePIILeakValue(ipv6Addr)) {
			valueTypes.put(ipv6Addr, PRIVATE_IP_ADDRESS);
		}

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intfs = interfaces.nextElement();
				String macAddr = NetworkingUtils.getMACAddress(intfs.getDisplayName());
				if (StringUtils.validatePIILeakValue(macAddr)) {
					// Each MAC is stored with and without colons and tagged with the upper-cased
					// interface name. An interface named wlan0 gives the tag "MAC Address WLAN0".
					valueTypes.put(macAddr, INTERFACE_MAC_PREFIX + intfs.getDisplayName().toUpperCase());
					valueTypes.put(macAddr.replace(":", ""), INTERFACE_MAC_PREFIX + intfs.getDisplayName().toUpperCase());
				}
			}

		} catch (SocketException ex) {
			// A SocketException while listing interfaces is logged and ends the MAC pass, yet the
			// flag is still set below.
			Log.e(TAG, ex.toString());
		}

		updated_records = true;

	}

	@Override
	public boolean updated() {
		return updated_records;
	}
	@Override
	public void updateValue(String value, String value_type) {
		// Of the containers here, only this one stores anything in updateValue. The new value
		// replaces any earlier tag for the same key.
		valueTypes.put(value, value_type);
		updated_records = true;
		return;
		
	}
}
