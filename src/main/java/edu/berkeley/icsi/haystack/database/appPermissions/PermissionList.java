/*
 * Maps full Android permission strings to three kinds of display data held in static tables: a
 * description text, a group label and a risk level. Each table is filled once while the class is
 * initialized, and the four static lookups only read them, so they need no instance and no call
 * order. Every lookup is an exact, case-sensitive match on keys such as
 * "android.permission.CAMERA", and each substitutes a fallback when the key is absent. getRisk
 * turns the stored level into a resource label, and the Context is used only to resolve resource
 * strings.
 */
package edu.berkeley.icsi.haystack.database.appPermissions;

import android.content.Context;

import edu.berkeley.icsi.haystack.R;

import java.util.HashMap;

/**
 * Every field and method is static, and the tables are private, so the methods below are the only
 * way to read them.
 */
public class PermissionList {
    /**
     * Levels are ordered so a larger number means a riskier permission, which lets callers compare
     * or sort values from getRiskNumeric directly. Level 0 is never stored in permissionRisk, so
     * it is returned only as the fallback for absent keys.
     */
    public static final int LOW_RISK_PERMISSION_LEVEL = 0;
    public static final int MID_RISK_PERMISSION_LEVEL = 1;
    /**
     * As compile-time constants these three can be case labels in getRisk, and they are inlined
     * wherever used, so the map initializers below see their values regardless of field order.
     * They must stay distinct or the switch will not compile.
     */
    public static final int HIGH_RISK_PERMISSION_LEVEL = 2;

    /**
     * Double-brace initialization: an anonymous HashMap subclass whose instance initializer runs
     * the put calls below while the class is statically initialized. Values are fixed English
     * sentences that getDescription returns verbatim, and a permission missing here falls back to
     * a resource string. Because the map is created raw, the compiler does not check the put
     * arguments against the declared String types.
     */
    private static final HashMap<String, String> explanation = new HashMap() {{
        // Texts are passed through as written, with no trimming or rewriting, so any wording or
        // spacing here is exactly what the caller receives.
        put("android.permission.ACCESS_CHECKIN_PROPERTIES", "Allows read/write access to the \"properties\" table in the checkin database, to change values that get uploaded");
        put("android.permission.ACCESS_COARSE_LOCATION", "Allows an app to access approximate location.");
        put("android.permission.ACCESS_FINE_LOCATION", "Allows an app to access precise location.");
        put("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "Allows an application to access extra location provider commands.");
        put("android.permission.ACCESS_NETWORK_STATE", "Allows applications to access information about networks.");
        put("android.permission.ACCESS_NOTIFICATION_POLICY", "Marker permission for applications that wish to access notification policy.");
        put("android.permission.ACCESS_WIFI_STATE", "Allows applications to access information about Wi-Fi networks.");
        put("android.permission.ACCOUNT_MANAGER", "Allows applications to call into AccountAuthenticators.");
        put("android.permission.ADD_VOICEMAIL", "Allows an application to add voicemails into the system.");
        put("android.permission.ANSWER_PHONE_CALLS", "Allows the app to answer an incoming phone call.");
        put("android.permission.BATTERY_STATS", "Allows an application to collect battery statistics");
        put("android.permission.BIND_ACCESSIBILITY_SERVICE", "Must be required by an AccessibilityService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_APPWIDGET", "Allows an application to tell the AppWidget service which application can access AppWidget's data.");
        put("android.permission.BIND_AUTOFILL_SERVICE", "Must be required by a AutofillService, to ensure that only the system can bind to it.");
        // Some texts describe a deprecated or unsupported permission rather than what it allows;
        // getDescription still returns them like any other description.
        put("android.permission.BIND_CARRIER_MESSAGING_SERVICE", "This constant was deprecated in API level 23. Use BIND_CARRIER_SERVICES instead");
        put("android.permission.BIND_CARRIER_SERVICES", "The system process that is allowed to bind to services in carrier apps will have this permission.");
        put("android.permission.BIND_CHOOSER_TARGET_SERVICE", "Must be required by a ChooserTargetService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_CONDITION_PROVIDER_SERVICE", "Must be required by a ConditionProviderService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_DEVICE_ADMIN", "Must be required by device administration receiver, to ensure that only the system can interact with it.");
        put("android.permission.BIND_DREAM_SERVICE", "Must be required by an DreamService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_INCALL_SERVICE", "Must be required by a InCallService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_INPUT_METHOD", "Must be required by an InputMethodService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_MIDI_DEVICE_SERVICE", "Must be required by an MidiDeviceService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_NFC_SERVICE", "Must be required by a HostApduService or OffHostApduService to ensure that only the system can bind to it.");
        put("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", "Must be required by an NotificationListenerService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_PRINT_SERVICE", "Must be required by a PrintService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_QUICK_SETTINGS_TILE", "Allows an application to bind to third party quick settings tiles.");
        put("android.permission.BIND_REMOTEVIEWS", "Must be required by a RemoteViewsService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_SCREENING_SERVICE", "Must be required by a CallScreeningService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_TELECOM_CONNECTION_SERVICE", "Must be required by a ConnectionService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_TEXT_SERVICE", "Must be required by a TextService.");
        put("android.permission.BIND_TV_INPUT", "Must be required by a TvInputService to ensure that only the system can bind to it.");
        put("android.permission.BIND_VISUAL_VOICEMAIL_SERVICE", "Must be required by a link VisualVoicemailService to ensure that only the system can bind to it.");
        put("android.permission.BIND_VOICE_INTERACTION", "Must be required by a VoiceInteractionService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_VPN_SERVICE", "Must be required by a VpnService (e.g., Lumen Privacy Monitor), to ensure that only the system can bind to it.");
        put("android.permission.BIND_VR_LISTENER_SERVICE", "Must be required by an VrListenerService, to ensure that only the system can bind to it.");
        put("android.permission.BIND_WALLPAPER", "Must be required by a WallpaperService, to ensure that only the system can bind to it.");
        put("android.permission.BLUETOOTH", "Allows applications to connect to paired bluetooth devices.");
        put("android.permission.BLUETOOTH_ADMIN", "Allows applications to discover and pair bluetooth devices.");
        put("android.permission.BLUETOOTH_PRIVILEGED", "Allows applications to pair bluetooth devices without user interaction, and to allow or disallow phonebook access or message access.");
        put("android.permission.BODY_SENSORS", "Allows an application to access data from sensors that the user uses to measure what is happening inside his/her body, such as heart rate.");
        put("android.permission.BROADCAST_PACKAGE_REMOVED", "Allows an application to broadcast a notification that an application package has been removed.");
        put("android.permission.BROADCAST_SMS", "Allows an application to broadcast an SMS receipt notification.");
        put("android.permission.BROADCAST_STICKY", "Allows an application to broadcast sticky intents.");
        put("android.permission.BROADCAST_WAP_PUSH", "Allows an application to broadcast a WAP PUSH receipt notification.");
        put("android.permission.CALL_PHONE", "Allows an application to initiate a phone call without going through the Dialer user interface for the user to confirm the call.");
        put("android.permission.CALL_PRIVILEGED", "Allows an application to call any phone number, including emergency numbers, without going through the Dialer user interface for the user to confirm the call being placed.");
        put("android.permission.CAMERA", "Required to be able to access the camera device.");
        put("android.permission.CAPTURE_AUDIO_OUTPUT", "Allows an application to capture audio output.");
        put("android.permission.CAPTURE_SECURE_VIDEO_OUTPUT", "Allows an application to capture secure video output.");
        put("android.permission.CAPTURE_VIDEO_OUTPUT", "Allows an application to capture video output.");
        put("android.permission.CHANGE_COMPONENT_ENABLED_STATE", "Allows an application to change whether an application component (other than its own) is enabled or not.");
        put("android.permission.CHANGE_CONFIGURATION", "Allows an application to modify the current configuration, such as locale.");
        put("android.permission.CHANGE_NETWORK_STATE", "Allows applications to change network connectivity state.");
        put("android.permission.CHANGE_WIFI_MULTICAST_STATE", "Allows applications to enter Wi-Fi Multicast mode.");
        put("android.permission.CHANGE_WIFI_STATE", "Allows applications to change Wi-Fi connectivity state.");
        put("android.permission.CLEAR_APP_CACHE", "Allows an application to clear the caches of all installed applications on the device.");
        put("android.permission.CONTROL_LOCATION_UPDATES", "Allows enabling/disabling location update notifications from the radio.");
        put("android.permission.DELETE_CACHE_FILES", "Allows an application to delete cache files.");
        put("android.permission.DELETE_PACKAGES", "Allows an application to delete packages.");
        put("android.permission.DIAGNOSTIC", "Allows applications to RW to diagnostic resources.");
        put("android.permission.DISABLE_KEYGUARD", "Allows applications to disable the keyguard if it is not secure.");
        put("android.permission.DUMP", "Allows an application to retrieve state dump information from system services.");
        put("android.permission.EXPAND_STATUS_BAR", "Allows an application to expand or collapse the status bar.");
        put("android.permission.FACTORY_TEST", "Run as a manufacturer test application, running as the root user.");
        put("android.permission.GET_ACCOUNTS", "Allows access to the list of accounts in the Accounts Service.");
        put("android.permission.GET_ACCOUNTS_PRIVILEGED", "Allows access to the list of accounts in the Accounts Service.");
        put("android.permission.GET_PACKAGE_SIZE", "Allows an application to find out the space used by any package.");
        put("android.permission.GET_TASKS", "This constant was deprecated in API level 21. No longer enforced.");
        put("android.permission.GLOBAL_SEARCH", "This permission can be used on content providers to allow the global search system to access their data.");
        put("android.permission.INSTALL_LOCATION_PROVIDER", "Allows an application to install a location provider into the Location Manager.");
        put("android.permission.INSTALL_PACKAGES", "Allows an application to install packages.");
        put("android.permission.INSTALL_SHORTCUT", "Allows an application to install a shortcut in Launcher.");
        put("android.permission.INSTANT_APP_FOREGROUND_SERVICE", "Allows an instant app to create foreground services.");
        put("android.permission.INTERNET", "Allows applications to open network sockets.");
        put("android.permission.KILL_BACKGROUND_PROCESSES", "Allows an application to call killBackgroundProcesses(String).");
        put("android.permission.LOCATION_HARDWARE", "Allows an application to use location features in hardware, such as the geofencing api.");
        put("android.permission.MANAGE_DOCUMENTS", "Allows an application to manage access to documents, usually as part of a document picker.");
        put("android.permission.MANAGE_OWN_CALLS", "Allows a calling application which manages it own calls through the self-managed ConnectionService APIs.");
        put("android.permission.MASTER_CLEAR", "Not for use by third-party applications.");
        put("android.permission.MEDIA_CONTENT_CONTROL", " Allows an application to know what content is playing and control its playback.");
        put("android.permission.MODIFY_AUDIO_SETTINGS", "Allows an application to modify global audio settings.");
        put("android.permission.MODIFY_PHONE_STATE", "Allows modification of the telephony state - power on, mmi, etc.");
        put("android.permission.MOUNT_FORMAT_FILESYSTEMS", "Allows formatting file systems for removable storage.");
        put("android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "Allows mounting and unmounting file systems for removable storage.");
        put("android.permission.NFC", "Allows applications to perform I/O operations over NFC.");
        put("android.permission.PACKAGE_USAGE_STATS", "Allows an application to collect component usage statistics. Declaring the permission implies intention to use the API and the user of the device can grant permission through the Settings application.");
        put("android.permission.PERSISTENT_ACTIVITY", "This constant was deprecated in API level 9. This functionality will be removed in the future; please do not use. Allow an application to make its activities persistent.");
        put("android.permission.PROCESS_OUTGOING_CALLS", "Allows an application to see the number being dialed during an outgoing call with the option to redirect the call to a different number or abort the call altogether.");
        put("android.permission.READ_CALENDAR", "Allows an application to read the user's calendar data.");
        put("android.permission.READ_CALL_LOG", "Allows an application to read the user's call log.");
        put("android.permission.READ_CONTACTS", "Allows an application to read the user's contacts data.");
        put("android.permission.READ_EXTERNAL_STORAGE", "Allows an application to read from external storage.");
        put("android.permission.READ_FRAME_BUFFER", "Allows an application to take screen shots and more generally get access to the frame buffer data.");
        put("android.permission.READ_INPUT_STATE", "This constant was deprecated in API level 16. The API that used this permission has been removed.");
        put("android.permission.READ_LOGS", "Allows an application to read the low-level system log files.");
        put("android.permission.READ_PHONE_NUMBERS", "Allows read access to the device's phone number(s).");
        put("android.permission.READ_PHONE_STATE", "Allows read only access to phone state, including the phone number of the device, current cellular network information, the status of any ongoing calls, and a list of any PhoneAccounts registered on the device.");
        put("android.permission.READ_SMS", "Allows an application to read SMS messages.");
        put("android.permission.READ_SYNC_SETTINGS", "Allows applications to read the sync settings.");
        put("android.permission.READ_SYNC_STATS", "Allows applications to read the sync stats.");
        put("android.permission.READ_VOICEMAIL", "Allows an application to read voicemails in the system.");
        put("android.permission.REBOOT", "Required to be able to reboot the device.");
        put("android.permission.RECEIVE_BOOT_COMPLETED", "Allows an application to receive the ACTION_BOOT_COMPLETED that is broadcast after the system finishes booting.");
        put("android.permission.RECEIVE_MMS", "Allows an application to monitor incoming MMS messages.");
        put("android.permission.RECEIVE_SMS", "Allows an application to receive SMS messages.");
        put("android.permission.RECEIVE_WAP_PUSH", "Allows an application to receive WAP push messages.");
        put("android.permission.RECORD_AUDIO", "Allows an application to record audio.");
        put("android.permission.REORDER_TASKS", "Allows an application to change the Z-order of tasks.");
        put("android.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND", "Allows a companion app to run in the background.");
        put("android.permission.REQUEST_COMPANION_USE_DATA_IN_BACKGROUND", "Allows a companion app to use data in the background.");
        put("android.permission.REQUEST_DELETE_PACKAGES", "Allows an application to request deleting packages.");
        put("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "Permission an application must hold in order to use ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.");
        put("android.permission.REQUEST_INSTALL_PACKAGES", "Allows an application to request installing packages.");
        put("android.permission.RESTART_PACKAGES", "This constant was deprecated in API level 8. The restartPackage(String) API is no longer supported.");
        put("android.permission.SEND_RESPOND_VIA_MESSAGE", "Allows an application (Phone) to send a request to other applications to handle the respond-via-message action during incoming calls.");
        put("android.permission.SEND_SMS", "Allows an application to send SMS messages.");
        put("android.permission.SET_ALARM", "Allows an application to broadcast an Intent to set an alarm for the user.");
        put("android.permission.SET_ALWAYS_FINISH", "Allows an application to control whether activities are immediately finished when put in the background.");
        put("android.permission.SET_ANIMATION_SCALE", "Modify the global animation scaling factor.");
        put("android.permission.SET_DEBUG_APP", "Configure an application for debugging.");
        put("android.permission.SET_PREFERRED_APPLICATIONS", "This constant was deprecated in API level 7. No longer useful, see addPackageToPreferred(String) for details.");
        put("android.permission.SET_PROCESS_LIMIT", "Allows an application to set the maximum number of (not needed) application processes that can be running.");
        put("android.permission.SET_TIME", "Allows applications to set the system time.");
        put("android.permission.SET_TIME_ZONE", "Allows applications to set the system time zone.");
        put("android.permission.SET_WALLPAPER", "Allows applications to set the wallpaper.");
        put("android.permission.SET_WALLPAPER_HINTS", "Allows applications to set the wallpaper hints.");
        put("android.permission.SIGNAL_PERSISTENT_PROCESSES", "Allow an application to request that a signal be sent to all persistent processes.");
        put("android.permission.STATUS_BAR", "Allows an application to open, close, or disable the status bar and its icons.");
        put("android.permission.SYSTEM_ALERT_WINDOW", "Allows an app to create windows using the type TYPE_APPLICATION_OVERLAY, shown on top of all other apps.");
        put("android.permission.TRANSMIT_IR", "Allows using the device's IR transmitter, if available.");
        put("android.permission.UNINSTALL_SHORTCUT", "This permission is no longer supported.");
        put("android.permission.UPDATE_DEVICE_STATS", "Allows an application to update device statistics.");
        put("android.permission.USE_FINGERPRINT", "Allows an app to use fingerprint hardware.");
        put("android.permission.USE_SIP", "Allows an application to use SIP service.");
        put("android.permission.VIBRATE", "Allows access to the vibrator.");
        put("android.permission.WAKE_LOCK", "Allows using PowerManager WakeLocks to keep processor from sleeping or screen from dimming.");
        put("android.permission.WRITE_APN_SETTINGS", "Allows applications to write the apn settings.");
        put("android.permission.WRITE_CALENDAR", "Allows an application to write the user's calendar data.");
        put("android.permission.WRITE_CALL_LOG", "Allows an application to write (but not read) the user's call log data.");
        put("android.permission.WRITE_CONTACTS", "Allows an application to write the user's contacts data.");
        put("android.permission.WRITE_EXTERNAL_STORAGE", "Allows an application to write to external storage.");
        put("android.permission.WRITE_GSERVICES", "Allows an application to modify the Google service map.");
        put("android.permission.WRITE_SECURE_SETTINGS", "Allows an application to read or write the secure system settings.");
        put("android.permission.WRITE_SETTINGS", "Allows an application to read or write the system settings.");
        put("android.permission.WRITE_SYNC_SETTINGS", "Allows applications to write the sync settings.");
        put("android.permission.WRITE_VOICEMAIL", "Allows an application to modify and remove existing voicemails in the system.");
    }};

    /**
     * Group label per permission, filled by the same double-brace pattern. The labels are literal
     * strings, and only getFamily's fallback for an absent key goes through resources. Several
     * keys share one label, which is how permissions are grouped; for example, both calendar
     * permissions map to "Calendar".
     */
    private static final HashMap<String, String> category = new HashMap() {{
        put("android.permission.MODIFY_AUDIO_SETTINGS", "Audio");
        put("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "Battery");
        put("android.permission.BLUETOOTH", "Bluetooth");
        put("android.permission.BLUETOOTH_ADMIN", "Bluetooth");
        put("android.permission.READ_CALENDAR", "Calendar");
        put("android.permission.WRITE_CALENDAR", "Calendar");
        put("android.permission.CAMERA", "Camera");
        put("android.permission.READ_CONTACTS", "Contacts");
        put("android.permission.WRITE_CONTACTS", "Contacts");
        put("android.permission.GET_ACCOUNTS", "Contacts");
        // INTERNET is the only key labeled Internet, while the network-state, Wi-Fi and IR keys
        // use Networking, so these come out as two separate groups.
        put("android.permission.INTERNET", "Internet");
        put("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "Location");
        put("android.permission.ACCESS_FINE_LOCATION", "Location");
        put("android.permission.ACCESS_COARSE_LOCATION", "Location");
        put("android.permission.RECORD_AUDIO", "Microphone");
        put("android.permission.ACCESS_NETWORK_STATE", "Networking");
        put("android.permission.ACCESS_WIFI_STATE", "Networking");
        put("android.permission.CHANGE_WIFI_MULTICAST_STATE", "Networking");
        put("android.permission.TRANSMIT_IR", "Networking");
        put("android.permission.NFC", "NFC");
        put("android.permission.GET_PACKAGE_SIZE", "Package Manager");
        put("android.permission.INSTALL_SHORTCUT", "Package Manager");
        put("android.permission.KILL_BACKGROUND_PROCESSES", "Package Manager");
        put("android.permission.REORDER_TASKS", "Package Manager");
        put("android.permission.REQUEST_INSTALL_PACKAGES", "Package Manager");
        put("android.permission.READ_PHONE_STATE", "Phone");
        // HashMap.put with an existing key replaces the old value, so this repeated
        // READ_PHONE_STATE line leaves a single entry. Because both values match, the result is
        // the same as one put.
        put("android.permission.READ_PHONE_STATE", "Phone");
        put("android.permission.READ_PHONE_NUMBERS", "Phone");
        put("android.permission.CALL_PHONE", "Phone");
        put("android.permission.ANSWER_PHONE_CALLS", "Phone");
        put("android.permission.PROCESS_OUTGOING_CALLS", "Phone");
        put("android.permission.USE_SIP", "Phone");
        put("android.permission.ADD_VOICEMAIL", "Phone");
        put("android.permission.WRITE_CALL_LOG", "Phone");
        // Second put for this key; the later put wins, which would matter only if the two values
        // differed.
        put("android.permission.PROCESS_OUTGOING_CALLS", "Phone");
        put("android.permission.READ_CALL_LOG", "Phone");
        put("android.permission.BODY_SENSORS", "Sensors");
        put("android.permission.SEND_SMS", "SMS");
        put("android.permission.RECEIVE_SMS", "SMS");
        put("android.permission.READ_SMS", "SMS");
        put("android.permission.RECEIVE_WAP_PUSH", "SMS");
        put("android.permission.RECEIVE_MMS", "SMS");
        put("android.permission.READ_EXTERNAL_STORAGE", "Storage");
        put("android.permission.WRITE_EXTERNAL_STORAGE", "Storage");
        put("android.permission.SET_ALARM", "Time");
        put("android.permission.SET_TIME_ZONE", "Time");
        put("android.permission.SET_WALLPAPER", "Wallpaper");
        put("android.permission.SET_WALLPAPER_HINTS", "Wallpaper");
    }};


    /**
     * Risk level per permission, stored as boxed Integer values. Only the mid and high levels are
     * stored; any permission not listed, even one with a description, is treated as low by both
     * getRisk and getRiskNumeric. Values must be Integer, because the raw anonymous map accepts
     * any object. A non-Integer value would raise a ClassCastException when read back, which
     * getRisk would turn into the low label and getRiskNumeric would pass to its caller.
     */
    private static final HashMap<String, Integer> permissionRisk = new HashMap() {{
        // Entries from here through WRITE_SYNC_SETTINGS are mid level, reported by getRisk as
        // R.string.medium and by getRiskNumeric as 1.
        put("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.ACCESS_NETWORK_STATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.ACCESS_NOTIFICATION_POLICY", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.ACCESS_WIFI_STATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.BLUETOOTH", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.BLUETOOTH_ADMIN", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.BROADCAST_STICKY", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.CHANGE_NETWORK_STATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.CHANGE_WIFI_MULTICAST_STATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.CHANGE_WIFI_STATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.DISABLE_KEYGUARD", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.EXPAND_STATUS_BAR", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.GET_PACKAGE_SIZE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.INSTALL_SHORTCUT", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.INTERNET", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.KILL_BACKGROUND_PROCESSES", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.MODIFY_AUDIO_SETTINGS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.NFC", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_SYNC_SETTINGS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_SYNC_STATS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.RECEIVE_BOOT_COMPLETED", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.REORDER_TASKS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.REQUEST_INSTALL_PACKAGES", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.SET_ALARM", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.SET_TIME_ZONE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.SET_WALLPAPER", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.SET_WALLPAPER_HINTS", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.TRANSMIT_IR", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.UNINSTALL_SHORTCUT", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.USE_FINGERPRINT", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.VIBRATE", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.WAKE_LOCK", MID_RISK_PERMISSION_LEVEL);
        put("android.permission.WRITE_SYNC_SETTINGS", MID_RISK_PERMISSION_LEVEL);
        // From here to the end, every entry is high level, reported by getRisk as
        // R.string.dangerous and by getRiskNumeric as 2. The repeated READ_PHONE_STATE and
        // PROCESS_OUTGOING_CALLS keys below each collapse into one entry.
        put("android.permission.READ_CALENDAR", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.WRITE_CALENDAR", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.CAMERA", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_CONTACTS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.WRITE_CONTACTS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.GET_ACCOUNTS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.ACCESS_FINE_LOCATION", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.ACCESS_COARSE_LOCATION", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.RECORD_AUDIO", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_PHONE_STATE", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_PHONE_STATE", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_PHONE_NUMBERS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.CALL_PHONE", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.ANSWER_PHONE_CALLS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.PROCESS_OUTGOING_CALLS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.USE_SIP", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.ADD_VOICEMAIL", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.WRITE_CALL_LOG", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.PROCESS_OUTGOING_CALLS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_CALL_LOG", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.BODY_SENSORS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.SEND_SMS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.RECEIVE_SMS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_SMS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.RECEIVE_WAP_PUSH", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.RECEIVE_MMS", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.READ_EXTERNAL_STORAGE", HIGH_RISK_PERMISSION_LEVEL);
        put("android.permission.WRITE_EXTERNAL_STORAGE", HIGH_RISK_PERMISSION_LEVEL);
    }};


    /**
     * Returns the stored text for the exact permission string, or R.string.unkownPermission
     * resolved through the context when there is no entry. A null permission also reaches the
     * fallback, because HashMap.get(null) returns null when no null key was put. Example:
     * "android.permission.INTERNET" yields "Allows applications to open network sockets.", while
     * "INTERNET" without the prefix yields the fallback.
     */
    public static String getDescription(Context context, String permission) {
        // No normalization is done, such as trimming, case folding or adding the
        // android.permission. prefix, so the caller must pass the full name exactly as stored.
        String descr = explanation.get(permission);
        // The context is read only on the fallback path, so a found description is returned
        // without any resource lookup.
        return descr == null ? context.getString(R.string.unkownPermission) : descr;
    }

    /**
     * Same pattern as getDescription, applied to the category table: a stored label is returned as
     * is, and an absent or null key gives R.string.other. Example: "android.permission.CAMERA"
     * gives "Camera", while "android.permission.VIBRATE", which has a risk level but no category,
     * gives the other label.
     */
    public static String getFamily(Context context, String permission) {
        String family = category.get(permission);
        // As in getDescription, the context is used only when the key is absent, so labels for
        // known permissions never depend on resources.
        return family == null ? context.getString(R.string.other) : family;
    }

    /**
     * Turns the stored level into a label read from resources: 2 gives R.string.dangerous, 1 gives
     * R.string.medium, and any other stored value or an absent key gives R.string.low. Unlike
     * getDescription and getFamily, every path calls context.getString, even for known
     * permissions. Example: "android.permission.SEND_SMS" is stored as 2 and yields the dangerous
     * string, while "android.permission.BATTERY_STATS" has a description but no risk entry and
     * yields the low string.
     */
    public static String getRisk(Context context, String permission) {
        // The try covers both the map read and the resource calls, so an exception thrown anywhere
        // in this block, such as a failing resource lookup, ends in the catch below instead of
        // reaching the caller.
        try {
            // get returns null both for an absent key and for a null permission argument, and the
            // branch below treats both the same way.
            Integer risk = permissionRisk.get(permission);
            // The null check must come before the switch, because switching on a null Integer
            // unboxes it and throws NullPointerException. That exception would also end as the low
            // label, but only by way of the catch.
            if (risk != null) {
                // The switch unboxes the Integer and compares it with the constant values: 2
                // first, then 1, then everything else.
                switch (risk) {
                    case HIGH_RISK_PERMISSION_LEVEL:
                        return context.getString(R.string.dangerous);
                    case MID_RISK_PERMISSION_LEVEL:
                        return context.getString(R.string.medium);
                    // The table as written holds only 1 and 2, so this branch is reached only if
                    // some other value is put into permissionRisk.
                    default:
                        return context.getString(R.string.low);

                }
            } else {
                // No entry means low, the same fallback getRiskNumeric uses with
                // LOW_RISK_PERMISSION_LEVEL, so the label and the number agree for unknown
                // permissions.
                return context.getString(R.string.low);
            }
        } catch (Exception ex) {
            // The catch resolves the low label through the same context, so an exception thrown by
            // this call is not caught and reaches the caller.
            return context.getString(R.string.low);
        }
    }

    /**
     * Returns the stored level as an int, or 0 for a permission with no entry, including a null
     * one. Example: "android.permission.WAKE_LOCK" gives 1, "android.permission.READ_SMS" gives 2,
     * and "android.permission.REBOOT" gives 0. Nothing is caught here, so unlike getRisk, an
     * exception while reading the map reaches the caller.
     */
    public static int getRiskNumeric(Context context, String permission) {
        Integer risk = permissionRisk.get(permission);
        if (risk != null) {
            // intValue runs only after the null check above; called on a null Integer it would
            // throw NullPointerException.
            return risk.intValue();
        }
        // Returned as the named constant 0, so the result stays comparable with the two stored
        // levels: any unknown permission ranks below every mid and high entry.
        return LOW_RISK_PERMISSION_LEVEL;
    }


}
