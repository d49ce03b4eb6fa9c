package edu.berkeley.icsi.haystack.services;

import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionsEntry;
import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.database.tlsSessions.TLSEntry;
import edu.berkeley.icsi.haystack.tls.CaCertificate;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

/**
 * Process-wide state shared by the screens, the VPN service and the analysis threads. The maps are
 * concurrent because entries are removed while other threads iterate over them.
 */
public class GlobalState {

    public static CaCertificate ca;
    public static KeyStore keyStore;

    /** System build time in seconds; negative when unknown. */
    public static long BUILD_TIME = -1;

    public static boolean VPN_ENABLED = false;
    public static volatile boolean STOP = false;
    public static boolean RESTART = false;
    public static boolean launching_vpn = false;
    public static boolean start_error = false;
    public static boolean TLS_CA_INSTALLED = false;
    public static boolean generator_running = false;
    public static boolean generator_done = false;

    public static String haystackPackageName;
    public static int lastConnectivity = -1;
    public static int CURRENT_TAB = 0;
    public static int TAB_LEAKS_FILTER = 0;
    public static int FIREWALL_RULES_FILTER = 0;
    /** -1 unknown, 0 no, 1 yes. */
    public static int V6_SUPPORTED = -1;

    public static UUID vpn_session_uuid;

    public static final ConcurrentHashMap<String, TLSEntry> tlsSessions = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, PassiveDNSTrafficEntry> dnsTrafficCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, PrivacyEntry> privayLeaks = new ConcurrentHashMap<>();
    /** Keyed by "package:version". */
    public static final ConcurrentHashMap<String, AppPermissionsEntry> packageInfoMap = new ConcurrentHashMap<>();
    /** Package name to "age|size|hash|time". */
    public static final ConcurrentHashMap<String, String> APKsHashMap = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String, FlowEntry> activeTcpFlowMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, FlowEntry> activeUdpFlowMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, FlowEntry> offlineTcpFlowMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, FlowEntry> offlineUdpFlowMap = new ConcurrentHashMap<>();
}
