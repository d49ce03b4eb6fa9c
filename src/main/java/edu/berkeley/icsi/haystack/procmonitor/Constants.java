/*
 * Holds constants shared across the program: the package name, string keys, labels for app
 * foreground and background and for UDP and TCP, integer codes for container kinds, charging state
 * and screen state, a default battery capacity, and a flow inactivity timeout.
 */
package edu.berkeley.icsi.haystack.procmonitor;

public class Constants {


    public static final String HAYSTACK_PACKAGE = "edu.berkeley.icsi.haystack";
    public static final String HAYSTACK_NOTIFICATIONS_LIST = "HaystackNotifications_List";
    public static final String HAYSTACK_NOTIFICATIONS = "HaystackNotifications_Persistent";
    public static final String APP_FOREGROUND = "APP_FG";
    public static final String APP_BACKGROUND = "APP_BG";
    public static final String UDP = "UDP";
    public static final String TCP = "TCP";

    /**
     * Container kinds are numbered 0 to 6 without gaps.
     */
    public final static int SYSTEM_CONTAINER     = 0; // #System level info
    public final static int ACCOUNTS_CONTAINER   = 1; // #User accounts info
    public final static int KEYWORDS_CONTAINER   = 2; // #Flows with given keywords
    public final static int LOCATION_CONTAINER   = 3; // #Flow with location
    public final static int NETWORKINFO_CONTAINER= 4;
    public final static int CONTACTS_CONTAINER   = 5;
    public final static int PACKAGE_CONTAINER    = 6;

    /**
     * For charging and screen state, -1 marks an unknown state, kept apart from the 0 and 1
     * values.
     */
    public final static int CHARGING_STATUS_CONNECTED = 1;
    public final static int CHARGING_STATUS_DISCONNECTED = 0;
    public final static int CHARGING_STATUS_UNKNOWN = -1;

    public final static int SCREEN_STATE_OFF = 0;
    public final static int SCREEN_STATE_ON = 1;
    public final static int SCREEN_STATE_UNKNOWN = -1;

    public final static int DEFAULT_BATTERY_CAPACITY = -1;

    public static final String CUSTOM_KEYWORD_LIST = "UserKeywordList";
    public static final String HAYSTACK_APKS_HASHES= "HaystackAPKsHashes";

    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000; the L suffix keeps the product
     * in long arithmetic.
     */
    public static final long FLOW_INACTIVITY_TIMEOUT = 3 * 60 * 60 * 1000L;

    public static final String SHARED_PREF_KEYWORDS = "CustomKeywords_SharedPref";

}
