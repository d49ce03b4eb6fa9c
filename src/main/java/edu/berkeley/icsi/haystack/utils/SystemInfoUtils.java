package edu.berkeley.icsi.haystack.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Identifiers and build facts of the phone.
 */
public class SystemInfoUtils {

    /** The phone's IMEI, or "" when it cannot be read (no permission, no telephony). */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** MCC+MNC of the SIM's operator, or "" when unknown. */
    public static String getOperatorNameNumeric(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBoardInfo() {
        return Build.BOARD;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildVersionRelease() {
        return Build.VERSION.RELEASE;
    }
}
