package edu.berkeley.icsi.haystack.signatures;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;

/**
 * Container 0: the phone's identifiers (Android ID, IMEI, IMSI, SIM serial, phone number, serial,
 * model, fingerprint, operator). Values that cannot be read, or read as Build.UNKNOWN, are left out.
 */
public class SystemInfoContainer implements SignatureContainer {

	private final Context context;
	private boolean updated_records;
	HashMap<String, String> valueTypes = new HashMap<String, String>();

	public SystemInfoContainer(Context context) {
		this.context = context;
	}

	@Override
	public void load() {
		put(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "Android ID");
		put(Build.MODEL, "Device Model");
		put(Build.FINGERPRINT, "Device Fingerprint");
		put(Build.SERIAL, "Device Serial");
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			put(tm.getImei(), "IMEI");
			put(tm.getSubscriberId(), "IMSI");
			put(tm.getSimSerialNumber(), "SIM Serial");
			put(tm.getLine1Number(), "Phone Number");
			put(tm.getNetworkOperatorName(), "Operator Name");
			put(tm.getSimOperator(), "Operator Name (Num)");
		} catch (Exception e) {
			// no telephony or no permission: those identifiers are not watched
		}
		updated_records = true;
	}

	private void put(String value, String type) {
		if (value != null && !Build.UNKNOWN.equals(value) && StringUtils.validatePIILeakValue(value.trim())) {
			valueTypes.put(value.trim(), type);
		}
	}

	@Override
	public void updateValue(String value, String value_type) {
		return;
	}

	@Override
	public String getPrivacyLeakType(String value) {
		return valueTypes.get(value);
	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		return valueTypes.keySet().toArray(new String[valueTypes.size()]);
	}

	@Override
	public boolean updated() {
		return updated_records;
	}
}
