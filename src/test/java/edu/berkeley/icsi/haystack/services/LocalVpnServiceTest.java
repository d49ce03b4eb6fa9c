package edu.berkeley.icsi.haystack.services;

import static edu.berkeley.icsi.haystack.Fixtures.addKeyword;
import static edu.berkeley.icsi.haystack.Fixtures.await;
import static edu.berkeley.icsi.haystack.Fixtures.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.activities.CustomKeywordsActivity;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.tlsErrors.TLSErrorDBUtils;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.tls.CaCertificate;
import edu.berkeley.icsi.haystack.tls.CaCertificateUtils;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.dns.DNSMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Monitoring as a user drives it: the Home toggle, the system's VPN consent, the keywords screen
 * and the CA install prompt; the device stand-in plays the phone's apps and the system's services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnDevice.class, ShadowProtectingVpnService.class, ShadowTunDescriptor.class})
public class LocalVpnServiceTest {

    // Both the HTTP and HTTPS servers send this body, and tests compare only the end of what they
    // fetch against it, so the headers in front do not matter.
    private static final byte[] PAGE = "<html><body>hello from this machine</body></html>".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    // Holds the VPN_MSG_EXTRA value of every VPN_MSG local broadcast. The start and stop helpers
    // wait for START_OK or STOP_OK to appear here, so it is cleared before a wait that an older
    // message could otherwise satisfy.
    private final List<String> messages = new ArrayList<>();
    private HttpServer http;
    private LocalDnsServer dns;
    private VpnDevice device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; requests read it back through
        // http.getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        http.start();
        dns = new LocalDnsServer("127.0.0.1");
        // Both names resolve to this machine; the unreachable one is used only for the TLS error
        // test, where nothing on the HTTPS side answers properly.
        dns.names.put("www.example.test", "127.0.0.1");
        dns.names.put("unreachable.example.test", "127.0.0.1");
        device = VpnDevice.attach();
        // an account on the phone, and a keyword the user adds, before monitoring starts
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice.tester@example.org", "com.example.mail"));
        addKeyword(Robolectric.buildActivity(CustomKeywordsActivity.class).setup().get(), "mysecretword", "Secret");
        // commit() writes synchronously, so the value is stored before MainActivity is created on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The receiver is registered after the activity is built and collects every status message
        // the services send.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(MainActivity.VPN_MSG_EXTRA));
            }
        }, new IntentFilter(MainActivity.VPN_MSG));
    }

    @After
    public void stop() throws Exception {
        http.stop(0);
        dns.close();
        // Monitoring is stopped only when a test left it running, since stopMonitoring waits for a
        // STOP_OK that an idle service would not send.
        if (GlobalState.VPN_ENABLED) {
            stopMonitoring();
        }
        // These static collections outlive the test, so flows, lookups, leaks and TLS sessions are
        // emptied here to keep them out of the next test.
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.offlineUdpFlowMap.clear();
        GlobalState.dnsTrafficCache.clear();
        GlobalState.privayLeaks.clear();
        GlobalState.tlsSessions.clear();
    }

    private ToggleButton toggle() {
        return main.findViewById(R.id.toggleButton);
    }

    /** Taps the Home toggle on, accepts the consent dialogs and lets the system start the services. */
    private void startMonitoring() throws Exception {
        // USER_CONSENT is read before the click because the app's own consent dialog appears only
        // while it is false, and only then is its positive button (button1) clicked.
        boolean consented = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("USER_CONSENT", false);
        toggle().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!consented) {
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the system's VPN consent screen (request code 0), which the user accepts
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Activities started for other request codes are skipped until the VPN consent request
        // turns up, and RESULT_OK then plays the user accepting it.
        while (request.requestCode != 0) {
            request = shadowOf(main).getNextStartedActivityForResult();
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        VpnDevice.startRequestedServices(app);
        // START_OK is awaited only after startRequestedServices, which lets the requested services
        // run.
        await(() -> messages.contains(MainActivity.START_OK));
        assertTrue(GlobalState.VPN_ENABLED);
    }

    /** Taps the Home toggle off and lets the system destroy the stopped services. */
    private void stopMonitoring() throws Exception {
        // An old STOP_OK left in messages would end the wait before this stop had finished.
        messages.clear();
        toggle().performClick();
        await(() -> messages.contains(MainActivity.STOP_OK));
        // Called after STOP_OK, so the services stopped by the toggle are the ones destroyed.
        VpnDevice.startRequestedServices(app);
    }

    /** Accepts the app's CA install prompt and installs the certificate its install intent carries. */
    private void installCa() throws Exception {
        // The prompt is found by its fragment tag. Idling after the click lets the install intent
        // be started, and intents without the certificate extra are skipped.
        DialogFragment prompt = (DialogFragment) main.getFragmentManager().findFragmentByTag("CA Install");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        while (!install.hasExtra(KeyChain.EXTRA_CERTIFICATE)) {
            install = shadowOf(app).getNextStartedActivity();
        }
        // The certificate bytes from the install intent are parsed as X.509 and installed in
        // PhoneCaStore, which the tests clear again with uninstallAll.
        PhoneCaStore.install(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))));
    }

    // Looks in both the TCP and the UDP offline maps and returns the first flow to the port, or
    // null. This is how the DNS flow on port 53 and the web flow are both found.
    private static FlowEntry offline(int port) {
        List<FlowEntry> flows = new ArrayList<>(GlobalState.offlineTcpFlowMap.values());
        flows.addAll(GlobalState.offlineUdpFlowMap.values());
        for (FlowEntry f : flows) {
            if (f.destinationPort == port) {
                return f;
            }
        }
        return null;
    }

    // Only the TCP map is searched. Each test fetches from its own source port (40123, 40124 and
    // so on), so a match identifies the flow of one fetch.
    private static FlowEntry flowFrom(int srcPort) {
        for (FlowEntry f : GlobalState.offlineTcpFlowMap.values()) {
            if (f.sourcePort == srcPort) {
                return f;
            }
        }
        return null;
    }

    private byte[] get(int srcPort, String query) throws Exception {
        return device.tcpFetch(srcPort, "127.0.0.1", http.getAddress().getPort(), ("GET " + query + " HTTP/1.1\r\n"
                + "Host: www.example.test\r\nConnection: close\r\n\r\n").getBytes(), 5000);
    }

    // After sending the lookup, waits until dnsTrafficCache has an entry keyed by the answered
    // address, so that the fetch which follows comes after the lookup has been recorded.
    private void resolve(int srcPort) throws Exception {
        device.udpExchange(srcPort, "127.0.0.1", 53, VpnDevice.dnsQuery(srcPort, "www.example.test"), 5000);
        await(() -> GlobalState.dnsTrafficCache.containsKey("127.0.0.1"));
    }

    // Opens a fresh helper for each query and reads every column as a string joined by "|".
    // Integer columns therefore compare as text, such as "1" or "40131".
    private static List<String> rows(String sql) {
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        helper.close();
        return rows;
    }

    @Test
    public void toggleRelaysDnsAndAPageThenStops() throws Exception {
        startMonitoring();
        // The query id 7 and source port 5353 are arbitrary; the answer's first record must carry
        // the address the local resolver was given for the name.
        byte[] reply = device.udpExchange(5353, "127.0.0.1", 53, VpnDevice.dnsQuery(7, "www.example.test"), 5000);
        DNSMessage answer = new DNSMessage(reply);
        assertEquals("127.0.0.1", answer.getDNSAnswer()[0].getRRData());

        byte[] page = get(40123, "/");
        String text = new String(page);
        assertTrue(text.startsWith("HTTP/1.1 200"));
        assertTrue(text.endsWith(new String(PAGE)));

        stopMonitoring();
        assertFalse(GlobalState.VPN_ENABLED);
        // After STOP_OK, the toggle is expected to be usable again and switched off.
        assertTrue(toggle().isEnabled());
        assertFalse(toggle().isChecked());
        FlowEntry web = offline(http.getAddress().getPort());
        assertNotNull(web);
        // The web flow's incoming payload must be the full reply, headers plus PAGE, as the device
        // received it.
        assertEquals(page.length, web.getInPayloadLength());
        assertTrue(new String(web.getAssembledOutStream()).startsWith("GET / HTTP/1.1"));
        FlowEntry lookup = offline(53);
        // The DNS reply bytes must reach the phone unchanged, since the flow's assembled incoming
        // stream equals them byte for byte.
        assertArrayEquals(reply, lookup.getAssembledInStream());
    }

    @Test
    public void analysisStoresLeaksFlowsAndTheSession() throws Exception {
        startMonitoring();
        resolve(5355);
        // "unknown" (Build.SERIAL here) is no identifier: only the keyword and the account leak
        assertNotNull(get(40125, "/weather?sky=unknown&q=MySecretWord&u=alice.tester@example.org"));
        // The flow appears only once the fetch has ended, and analysis counts as done when it has
        // been sent to Aho-Corasick and nothing still holds a reference to it.
        await(() -> flowFrom(40125) != null);
        FlowEntry flow = flowFrom(40125);
        await(() -> flow.isSentToAhoCorasick() && flow.referenceCounter.get() == 0);
        // Alarms are fired only after analysis has finished, so the leaks counted next come from
        // this flow.
        VpnDevice.fireAlarms(app);
        // Two leaks are expected: the keyword, matched although the query writes it in a different
        // case, and the account.
        await(() -> PrivacyDBUtils.getTotalLeaksRecorded(app) == 2);
        TreeMap<String, List<DataSinkInfo>> leaks = PrivacyDBUtils.getLeaks(app);
        assertTrue(leaks.containsKey("Keyword:Secret"));
        assertTrue(leaks.keySet().stream().anyMatch(type -> type.startsWith("User Account")));
        // ".test" is no public suffix, so the host name is kept whole
        assertEquals("www.example.test", leaks.get("Keyword:Secret").get(0).getSld());
        // the TCP flow has ended; the DNS flow stays active until monitoring stops
        assertEquals(1, PassiveTrafficDBUtils.countEntries(app));
        // the session's row carries the id every other table carries
        String session = GlobalState.vpn_session_uuid.toString();
        // Polled because the session row is written separately from the leak rows.
        await(() -> rows("SELECT vpn_session_uuid FROM vpnsessiontable").contains(session));
        assertEquals(Arrays.asList(session), rows("SELECT DISTINCT vpn_session_uuid FROM privacy_table"));
    }

    @Test
    public void eachAppsFlowsAndLeaksCarryItsOwnPackageAndName() throws Exception {
        startMonitoring();
        // Each fetch is preceded by its own device.app call, and the expected rows pair each
        // fetch's source port with the app named just before it.
        device.app("com.example.weather", "Weather", 10061);
        resolve(5360);
        assertNotNull(get(40131, "/?q=MySecretWord"));
        device.app("com.example.news", "News", 10062);
        assertNotNull(get(40132, "/?u=alice.tester@example.org"));
        // Alarms are fired only once both leaks are in memory, so both are stored together.
        await(() -> GlobalState.privayLeaks.size() == 2);
        VpnDevice.fireAlarms(app);
        await(() -> PassiveTrafficDBUtils.countEntries(app) == 2 && PrivacyDBUtils.getTotalLeaksRecorded(app) == 2);
        assertEquals(new HashSet<>(Arrays.asList("40131|com.example.weather|Weather", "40132|com.example.news|News")),
                new HashSet<>(rows("SELECT src_port, app_package, app_name FROM passive_table")));
        // The account row has four "|"-separated parts from three columns, so one of its stored
        // values itself contains "|".
        assertEquals(new HashSet<>(Arrays.asList("Keyword:Secret|com.example.weather|Weather", "User Account|com.example.mail|com.example.news|News")),
                new HashSet<>(rows("SELECT pii_type, app_package, app_name FROM privacy_table")));

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(MainActivity.APPS_TAB).select();
        // The Apps tab fills its list later, so the wait covers the view, its adapter and both
        // entries.
        await(() -> main.findViewById(R.id.packageListView) != null
                && ((ListView) main.findViewById(R.id.packageListView)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.packageListView)).getAdapter().getCount() == 2);
        ListView apps = main.findViewById(R.id.packageListView);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            names.add(((HaystackPackageInfo) apps.getAdapter().getItem(i)).getAppName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Weather", "News")), names);
        // a tapped row opens the app's profile, a user-installed app
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent profile = started(app, AppProfileActivity.class);
        assertEquals(((HaystackPackageInfo) apps.getAdapter().getItem(0)).getPackageName(), profile.getStringExtra("PACKAGENAME"));
        // The default of -1 makes a missing APPCATEGORY extra fail this comparison.
        assertEquals(PackageNameUtils.USERINSTALLED, profile.getIntExtra("APPCATEGORY", -1));
    }

    @Test
    public void aKeywordRemovedWhileMonitoringIsNoLongerFoundAndOneTypedWithASpaceIs() throws Exception {
        startMonitoring();
        CustomKeywordsActivity screen = Robolectric.buildActivity(CustomKeywordsActivity.class).setup().get();
        // The keyword is typed with a trailing space, and the test expects it to be matched when
        // "OtherWord" appears in the query.
        addKeyword(screen, "otherword ", "Other");
        ListView keywords = screen.findViewById(R.id.listViewKeywords);
        int secret = 0;
        // Finds the row of the keyword added in start(); adapter order is not fixed, so its index
        // is searched for.
        while (!"mysecretword".equals(keywords.getAdapter().getItem(secret))) {
            secret++;
        }
        keywords.performItemClick(keywords.getAdapter().getView(secret, null, keywords), secret, secret);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        resolve(5362);
        assertNotNull(get(40133, "/?r=OtherWord&q=MySecretWord"));
        await(() -> flowFrom(40133) != null);
        FlowEntry flow = flowFrom(40133);
        await(() -> flow.isSentToAhoCorasick() && flow.referenceCounter.get() == 0);
        assertTrue(GlobalState.privayLeaks.keySet().stream().anyMatch(k -> k.contains("Keyword:Other")));
        // The removed keyword must no longer be found, even though the same request still contains
        // it.
        assertFalse(GlobalState.privayLeaks.keySet().stream().anyMatch(k -> k.contains("Keyword:Secret")));
    }

    // Counts only live threads whose names start with "AhoWorker-", whichever run started them.
    private static int aliveWorkers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AhoWorker-") && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void stopThenStartLeavesSixWorkers() throws Exception {
        startMonitoring();
        // Six workers are expected both after the first start and after a restart, so a stop must
        // end the old workers before new ones begin.
        await(() -> aliveWorkers() == 6);
        stopMonitoring();
        startMonitoring();
        await(() -> aliveWorkers() == 6);
    }

    // Set by httpsServer and passed to trusting, so that a client accepts only this server's own
    // certificate.
    private X509Certificate serverCertificate;

    /** An HTTPS server on this machine with a self-signed certificate. */
    private HttpsServer httpsServer() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The generated certificate and its key store serve as the server's identity; the key
        // store is opened with CaCertificate.PASSWORD.
        CaCertificate serverCert = CaCertificateUtils.generateCaAndKeys();
        serverCertificate = serverCert.getCertificate();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverCert.getKeyStore(), CaCertificate.PASSWORD);
        SSLContext serverTls = SSLContext.getInstance("TLSv1.2");
        serverTls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        https.start();
        return https;
    }

    /** A TLS client context trusting only the given certificate, or everything when it is null. */
    private static SSLContext trusting(final X509Certificate only) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Passes when the given certificate appears anywhere in the presented chain; the
                // client side and the accepted issuers are not checked.
                if (only != null && !Arrays.asList(chain).contains(only)) {
                    throw new CertificateException("not trusted");
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

    private static List<String> proxied() {
        return rows("SELECT proxied FROM tls_table WHERE tls_sni = 'www.example.test'");
    }

    @Test
    public void interceptionFindsALeakInsideTlsAndStoresTheSessionAsProxied() throws Exception {
        HttpsServer https = httpsServer();
        SSLContext previous = SSLContext.getDefault();
        // the proxy trusts the server; the phone trusts the app's CA once the user installed it
        SSLContext.setDefault(trusting(serverCertificate));
        try {
            installCa();
            startMonitoring();
            resolve(5361);
            // The phone trusts only the app's CA certificate, so the page arrives only if the
            // chain presented to the phone contained that certificate.
            byte[] page = device.tlsFetch(40127, "127.0.0.1", https.getAddress().getPort(), "www.example.test",
                    trusting(GlobalState.ca.getCertificate()), ("GET /?q=MySecretWord HTTP/1.1\r\nHost: www.example.test\r\n"
                            + "Connection: close\r\n\r\n").getBytes(), 10000);
            assertTrue(new String(page).endsWith(new String(PAGE)));
            await(() -> GlobalState.privayLeaks.keySet().stream().anyMatch(k -> k.contains("Keyword:Secret")));
            FlowEntry flow = flowFrom(40127);
            assertTrue(flow.hasDecrypted);
            // The decrypted outgoing stream must hold the plain request, which is where the
            // keyword was found.
            assertTrue(new String(flow.getAssembledDecryptedOutStream()).startsWith("GET /?q=MySecretWord"));
            await(() -> GlobalState.tlsSessions.values().stream().anyMatch(e -> e.isReadyForDatabase()));
            VpnDevice.fireAlarms(app);
            await(() -> !proxied().isEmpty());
            // Exactly one session row for the name is expected, and it is marked as proxied.
            assertEquals(Arrays.asList("1"), proxied());
        } finally {
            SSLContext.setDefault(previous);
            PhoneCaStore.uninstallAll();
            https.stop(0);
        }
    }

    @Test
    public void withInterceptionOffTlsIsRelayedUntouched() throws Exception {
        HttpsServer https = httpsServer();
        // monitoring started before the CA was installed turns interception off
        startMonitoring();
        installCa();
        try {
            resolve(5356);
            // Here the phone trusts only the server's own certificate, so the handshake succeeds
            // only if the server's chain reaches it unchanged.
            byte[] page = device.tlsFetch(40128, "127.0.0.1", https.getAddress().getPort(), "www.example.test",
                    trusting(serverCertificate), "GET /?q=MySecretWord HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(), 5000);
            assertTrue(new String(page).endsWith(new String(PAGE)));
            await(() -> GlobalState.tlsSessions.values().stream().anyMatch(e -> e.isReadyForDatabase()));
            assertFalse(flowFrom(40128).hasDecrypted);
            // No leak is expected, because the keyword travelled only inside encrypted data that
            // was not decrypted.
            assertTrue(GlobalState.privayLeaks.isEmpty());
            VpnDevice.fireAlarms(app);
            await(() -> !proxied().isEmpty());
            assertEquals(Arrays.asList("0"), proxied());
        } finally {
            PhoneCaStore.uninstallAll();
            https.stop(0);
        }
    }

    @Test
    public void aServerTheProxyCannotReachIsATlsError() throws Exception {
        // The socket accepts one connection and closes it at once, so a TLS handshake with it can
        // never finish.
        final ServerSocket closing = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // Closing the server socket in finally also ends this thread if it is still
                // waiting in accept, which then throws.
                closing.accept().close();
            } catch (IOException e) {
                // closed
            }
        });
        t.start();
        installCa();
        startMonitoring();
        try {
            // The unreachable name is looked up first, so the TLS connection that follows is made
            // to an address the lookup answered.
            device.udpExchange(5357, "127.0.0.1", 53, VpnDevice.dnsQuery(12, "unreachable.example.test"), 5000);
            try {
                device.tlsFetch(40129, "127.0.0.1", closing.getLocalPort(), "unreachable.example.test",
                        trusting(GlobalState.ca.getCertificate()), "GET / HTTP/1.1\r\n\r\n".getBytes(), 3000);
            } catch (Exception expected) {
                // the handshake cannot end
            }
            // Exactly one TLS error row is expected for the failed handshake.
            await(() -> TLSErrorDBUtils.countEntries(app) == 1);
        } finally {
            PhoneCaStore.uninstallAll();
            closing.close();
        }
    }

    private void phoneState(String state) throws Exception {
        // Sends the phone state as a global broadcast with the "state" extra, then idles the main
        // looper so the receivers run before the test continues.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCallStopsMonitoringItsEndRestartsItAndAnUnansweredOneLeavesItOff() throws Exception {
        startMonitoring();
        messages.clear();
        // Going off-hook is expected to stop monitoring without any toggle click.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        await(() -> messages.contains(MainActivity.STOP_OK));
        assertFalse(GlobalState.VPN_ENABLED);
        VpnDevice.startRequestedServices(app);
        messages.clear();
        // A new device is attached before monitoring resumes, as at the start of each test.
        device = VpnDevice.attach();
        // Returning to idle after an answered call requests the services again, and
        // startRequestedServices lets them run.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        VpnDevice.startRequestedServices(app);
        await(() -> messages.contains(MainActivity.START_OK));
        assertTrue(GlobalState.VPN_ENABLED);
        // A DNS exchange after the restart shows traffic is relayed again.
        assertNotNull(device.udpExchange(5358, "127.0.0.1", 53, VpnDevice.dnsQuery(13, "www.example.test"), 5000));

        // the toggle shows monitoring on and turns it off
        assertTrue(toggle().isChecked());
        assertTrue(toggle().isEnabled());
        stopMonitoring();
        assertFalse(GlobalState.VPN_ENABLED);

        // a call that rings and is not answered does not turn it back on
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // No started service is queued, so nothing could turn monitoring back on.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(GlobalState.VPN_ENABLED);
    }

    @Test
    public void blockedDomainGetsNoConnection() throws Exception {
        startMonitoring();
        resolve(5354);
        FirewallRules.updateRule("www.example.test", FirewallRules.WILDCARD, FirewallRules.ALLOWED_FOR_ALL,
                FirewallRules.BLOCKED_FOR_ALL, app);
        // A blocked connection is expected to yield null instead of a reply.
        assertNull(device.tcpFetch(40124, "127.0.0.1", http.getAddress().getPort(), "GET / HTTP/1.1\r\n\r\n".getBytes(), 3000));
        // The block is lifted again because firewall rules are static and would otherwise reach
        // later tests.
        FirewallRules.updateRule("www.example.test", FirewallRules.WILDCARD, FirewallRules.BLOCKED_FOR_ALL,
                FirewallRules.ALLOWED_FOR_ALL, app);
    }
}
