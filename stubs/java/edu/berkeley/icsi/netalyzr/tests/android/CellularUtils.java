/*
 * Stand-in for the network-measurement library's cellular helpers, which no registry here serves:
 * the two members the app calls, read from the phone's TelephonyManager.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CellularUtils {

    /** The MCC+MNC of the registered network. */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    /** The radio access technology of the data connection, such as "LTE". */
    public static String getAccessTechnology(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getDataNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }
}
