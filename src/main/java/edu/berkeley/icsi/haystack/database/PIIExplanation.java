/*
 * Maps the name of a kind of leaked personal data to a localized explanation, a risk level and a
 * display label, reading the text from Android string resources through the given Context. The
 * name-keyed methods test special families before exact names: a case-insensitive "user account"
 * substring, then, for description and risk, a lowercased "keyword" prefix and a case-sensitive
 * "MAC Address " prefix. getPiiRisk returns one of the three constants, and getPiiRiskText turns
 * that into display text. All methods are static and keep no state.
 */
package edu.berkeley.icsi.haystack.database;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import edu.berkeley.icsi.haystack.R;

public class PIIExplanation {

	/**
	 * Risk levels run from low to high, but getPiiRiskText matches on the literals 1 to 3, so
	 * changing these values would put it out of step.
	 */
	public final static int LOW_RISK = 1;
	public final static int MEDIUM_RISK = 2;
	public final static int HIGH_RISK = 3;

	/**
	 * Return a short description of PII name
	 * 
	 * @param context
	 *            context used to resolve the description strings
	 * @param name
	 *            PII type name
	 * @return the description text
	 */
	public static String getPiiDescription(final Context context, final String name) {

		Resources res = context.getResources();

		// This runs before the switch because account names vary and cannot be matched exactly;
		// "User Account|x" matches in any case. A null name throws here, so the switch below never
		// sees null.
		if (name.toLowerCase().contains("user account")) {// checks for any
															// account value
			return res.getText(R.string.accounts_explanation).toString();
		}

		// Every switch branch either assigns desc or returns, so desc is non-null when it is
		// converted at the end.
		CharSequence desc = null;
		// String switch cases match exactly and are case-sensitive, so "ssid" would get the
		// "Description not available" fallback, not the SSID text.
		switch (name) {
		case "BSSID":
			desc = res.getText(R.string.bssid_explanation).toString();
			break;
		case "Connectivity":
		// Cases that fall through share one explanation, so both "Connectivity" and "3GPP
		// Technology" get the connection-type text.
		case "3GPP Technology":
			desc = res.getText(R.string.conn_type_explanation).toString();
			break;
		case "Contact Phone":
		case "Contact Email":
			desc = res.getText(R.string.contacts_explanation).toString();
			break;
		case "Device Serial":
			desc = res.getText(R.string.deviceIdExplanation).toString();
			break;
		case "Device Model":
			desc = res.getText(R.string.devModelExplanation).toString();
			break;
		case "Manufacturer":
			desc = res.getText(R.string.devManufacturerExplanation).toString();
			break;
		case "Android ID":
			desc = res.getText(R.string.androidIdExplanation).toString();
			break;
		case "Android Serial":
			desc = res.getText(R.string.androidSerialExplanation).toString();
			break;
		case "Hashed Device Serial":
			desc = res.getText(R.string.androidIdHashExplanation).toString();
			break;
		case "Phone Number":
			desc = res.getText(R.string.phone_number_explanation).toString();
			break;
		case "SIM Serial":
			desc = res.getText(R.string.sim_serial_number_explanation).toString();
			break;
		case "SSID":
			desc = res.getText(R.string.ssid_explanation).toString();
			break;
		case "Private IP":
			desc = res.getText(R.string.ip_explanation).toString();
			break;
		case "OS version":
			desc = res.getText(R.string.osVersionExplanation).toString();
			break;
		case "Brand":
			desc = res.getText(R.string.dev_brand_explanation).toString();
			break;
		case "Installed Apps":
			desc = res.getText(R.string.package_explanation).toString();
			break;
		case "Device Fingerprint":
		// The display label and the raw system property name resolve to the same fingerprint
		// explanation.
		case "ro.build.fingerprint":
			desc = res.getText(R.string.device_fingerprint_id_explanation).toString();
			break;
		// This property name reuses the MAC address explanation that the prefix test in default
		// also uses.
		case "persist.service.bdroid.bdaddr":
			desc = res.getText(R.string.mac_addr_explanation).toString();
			break;
		case "Radio version":
			desc = res.getText(R.string.radio_version_explanation).toString();
			break;
		case "Board info":
			desc = res.getText(R.string.board_info_explanation).toString();
			break;
		case "Hardware info":
			desc = res.getText(R.string.hw_info_explanation).toString();
			break;
		case "SDK_VERSION":
			desc = res.getText(R.string.sdk_version_explanation).toString();
			break;
		case "ro.build.id":
			desc = res.getText(R.string.ro_build_id).toString();
			break;
		case "MMS UserAgent":
			desc = res.getText(R.string.mms_useragent_explanation).toString();
			break;
		case "IMEI":
			desc = res.getText(R.string.imeiExplanation).toString();
			break;
		case "IMSI":
			desc = res.getText(R.string.imsiExplanation).toString();
			break;
		case "Operator Name":
			desc = res.getText(R.string.op_name_alpha_explanation).toString();
			break;
		case "gsm.sim.operator.numeric":
		case "Operator Name (Num)":
			desc = res.getText(R.string.op_name_num_explanation).toString();
			break;
		case "ro.boot.serialno":
			desc = res.getText(R.string.ro_boot_serialno_explanation).toString();
			break;
		case "ro.build.host":
			desc = res.getText(R.string.ro_build_host_explanation).toString();
			break;
		case "ro.serialno":
			desc = res.getText(R.string.ro_serialno_explanation).toString();
			break;
		case "net.hostname":
			desc = res.getText(R.string.net_hostname_explanation).toString();
			break;
		case "dhcp.wlan0.domain":
			desc = res.getText(R.string.dhcp_domain_explanation).toString();
			break;
		case "persist.sys.timezone":
			desc = res.getText(R.string.persist_timezone_explanation).toString();
			break;
		case "SMS Body":
		case "SMS Address":
		case "SMS Subject":
		case "SMS Person":
			desc = res.getText(R.string.sms_explanation).toString();
			break;
		case "Phone Calls":
			desc = res.getText(R.string.phone_log_explanation).toString();
			break;
		default:
			// Prefix tests sit in default because these names carry a variable suffix. "MAC
			// Address wlan0" matches, but "mac address wlan0" does not, since this test is
			// case-sensitive while the keyword test lowercases first.
			if (name.startsWith("MAC Address ")) {
				desc = res.getText(R.string.mac_addr_explanation).toString();
			} else if (name.toLowerCase().startsWith("keyword")) { // checks for
																	// user-generated
																	// keywords
				return "This is a user-generated keyword";
			} else {
				// Unknown names get this fixed English text instead of a resource string.
				desc = "Description not available";
			}
			break;
		}

		// desc is declared as a CharSequence, so it is converted to return a String.
		final String toret = desc.toString();
		return toret;
	}

	/**
	 * Uses the same order as getPiiDescription: an account substring gives HIGH, a keyword prefix
	 * gives MEDIUM, a MAC prefix gives HIGH, then the exact-name switch. For example, "Keyword:
	 * foo" lowercases to "keyword: foo" and returns MEDIUM_RISK.
	 */
	public static int getPiiRisk(final String pii) {
		if (pii.toLowerCase().contains("user account")) {// checks for any
															// account value
			return HIGH_RISK;
		} else if (pii.toLowerCase().startsWith("keyword")) {// checks for
																// user-generated
																// keywords
			return MEDIUM_RISK;
		} else if (pii.startsWith("MAC Address ")) {
			return HIGH_RISK;
		} else {
			// High-risk names are spread over two case groups. Any name not listed, including a
			// misspelled one, reaches default and scores LOW_RISK, the same as the explicit low
			// group.
			switch (pii) {
			case "Device Serial":
			case "BSSID":
			case "ro.boot.serialno":
			case "SMS Subject":
			case "net.hostname":
			case "Contact Phone":
			case "Contact Email":
			case "SMS Body":
			case "IMSI":
			case "Android Serial":
			case "Phone Number":
			case "ro.serialno":
			case "Android ID":
			case "Device Fingerprint":
			case "persist.service.bdroid.bdaddr":
				return HIGH_RISK;
			case "Private IP":
			case "Installed Apps":
			case "SSID":
			case "SMS Address":
			case "SIM Serial":
			case "persist.sys.timezone":
			case "dhcp.wlan0.domain":
				return MEDIUM_RISK;
			case "Hashed Device Serial":
			case "IMEI":
			case "Phone Calls":
			case "SMS Person":
				return HIGH_RISK;
			case "ro.build.fingerprint":
			case "Radio version":
			case "Board info":
			case "Hardware info":
			case "SDK_VERSION":
			case "Connectivity":
			case "3GPP Technology":
			case "Brand":
			case "MMS UserAgent":
			case "gsm.sim.operator.numeric":
			case "Operator Name":
			case "Operator Name (Num)":
			case "OS version":
			case "ro.build.id":
			case "Device Model":
			case "Manufacturer":
			case "ro.build.host":
				return LOW_RISK;
			default:
				return LOW_RISK;
			}

		}
	}

	/**
	 * Turns a risk level into display text, such as getPiiRisk("IMEI") = 3 giving the highrisk
	 * string. Any value outside 1 to 3, including 0, shows as low risk.
	 */
	public static String getPiiRiskText(final int piiRisk, final Context context) {
		switch (piiRisk) {
		case 1:
			return context.getString(R.string.lowrisk);
		case 2:
			return context.getString(R.string.midrisk);
		case 3:
			return context.getString(R.string.highrisk);
		default:
			return context.getString(R.string.lowrisk);
		}
	}

	/**
	 * Gives a display label for a leak type name. Account names are rebuilt from the text after
	 * '|', a listed raw property name is replaced by its resource label, and any other input is
	 * returned unchanged.
	 */
	public static String getReadablePIILeakType(final Context context, String input) {
		if (input.toLowerCase().contains("user account")) {// checks for any
															// account value
			// account type follows the '|' separator
			String[] tokens = input.split("\\|");
			Log.i("ACCOUNT", input);
			if (tokens.length > 1) {
				input = "Account (" + tokens[1] + ")";
			} else {
				input = "Account Name";
			}
		} else {
			// There is no default case, so unlisted names such as "IMEI" pass through as given.
			switch (input) {
			case "Device Model":
				input = context.getResources().getText(R.string.device_model).toString();
				break;
			case "Installed Apps":
				input = context.getResources().getText(R.string.installedapps).toString();
				break;
			case "gsm.sim.operator.alpha":
				input = context.getResources().getText(R.string.sim_provider_alpha).toString();
				break;
			case "gsm.sim.operator.numeric":
				input = context.getResources().getText(R.string.sim_provider_numeric).toString();
				break;
			case "ro.boot.serialno":
				input = context.getResources().getText(R.string.ro_boot_serialno_val).toString();
				break;
			case "ro.serialno":
				input = context.getResources().getText(R.string.ro_serialno_val).toString();
				break;
			case "ro.build.host":
				input = context.getResources().getText(R.string.ro_build_host_val).toString();
				break;
			case "ro.build.fingerprint":
				input = context.getResources().getText(R.string.device_fingerprint_getprop).toString();
				break;
			case "persist.sys.timezone":
				input = context.getResources().getText(R.string.persist_timezone_val).toString();
				break;
			case "net.hostname":
				input = context.getResources().getText(R.string.net_hostname_val).toString();
				break;
			case "ro.build.id":
				input = context.getResources().getText(R.string.ro_build_id_val).toString();
				break;
			case "dhcp.wlan0.domain":
				input = context.getResources().getText(R.string.dhcp_domain_val).toString();
				break;
			}
		}

		return input;
	}

}
