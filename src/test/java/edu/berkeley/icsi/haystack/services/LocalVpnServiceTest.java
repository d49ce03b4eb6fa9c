package edu.berkeley.icsi.haystack.services;

import static edu.berkeley.icsi.haystack.Fixtures.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.tlsErrors.TLSErrorDBUtils;
import edu.berkeley.icsi.haystack.tls.CaCertificate;
import edu.berkeley.icsi.haystack.tls.CaCertificateUtils;
import edu.berkeley.icsi.haystack.utils.ObjectSerializer;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.dns.DNSMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnDevice.class, ShadowProtectingVpnService.class, ShadowTunDescriptor.class})
public class LocalVpnServiceTest {

    private static final byte[] PAGE = "<html><body>hello from this machine</body></html>".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    private HttpServer http;
    private LocalDnsServer dns;
    private VpnDevice device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        http.start();
        dns = new LocalDnsServer("127.0.0.1");
        dns.names.put("www.example.test", "127.0.0.1");
        dns.names.put("unreachable.example.test", "127.0.0.1");
        device = VpnDevice.attach();
        // a custom keyword and an account on the phone, before monitoring starts
        HashMap<String, String> keywords = new HashMap<>();
        keywords.put("mysecretword", "Secret");
        app.getSharedPreferences("CustomKeywords_SharedPref", Context.MODE_PRIVATE).edit()
                .putString("UserKeywordList", ObjectSerializer.serialize(keywords)).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice.tester@example.org", "com.example.mail"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(MainActivity.VPN_MSG_EXTRA));
            }
        }, new IntentFilter(MainActivity.VPN_MSG));
        assertTrue(MainActivity.vpnController(true, main));
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // the user accepts the system's VPN consent screen
        shadowOf(main).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        VpnDevice.startRequestedServices(app);
        await(() -> messages.contains(MainActivity.START_OK));
        VpnDevice.startRequestedServices(app);
        assertTrue(GlobalState.VPN_ENABLED);
    }

    @After
    public void stop() throws Exception {
        http.stop(0);
        dns.close();
        if (GlobalState.VPN_ENABLED) {
            MainActivity.vpnController(false, main);
            await(() -> messages.contains(MainActivity.STOP_OK));
        }
        // the analysis threads poll STOP every 100 to 500 ms: let them see it before the next test
        Thread.sleep(1500);
        GlobalState.STOP = false;
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.offlineUdpFlowMap.clear();
        GlobalState.dnsTrafficCache.clear();
        GlobalState.privayLeaks.clear();
        GlobalState.tlsSessions.clear();
    }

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

    @Test
    public void toggleRelaysDnsAndAPageThenStops() throws Exception {
        byte[] reply = device.udpExchange(5353, "127.0.0.1", 53, VpnDevice.dnsQuery(7, "www.example.test"), 5000);
        DNSMessage answer = new DNSMessage(reply);
        assertEquals("127.0.0.1", answer.getDNSAnswer()[0].getRRData());

        int port = http.getAddress().getPort();
        byte[] page = device.tcpFetch(40123, "127.0.0.1", port,
                ("GET / HTTP/1.1\r\nHost: www.example.test\r\nConnection: close\r\n\r\n").getBytes(), 5000);
        String text = new String(page);
        assertTrue(text.startsWith("HTTP/1.1 200"));
        assertTrue(text.endsWith(new String(PAGE)));

        MainActivity.vpnController(false, main);
        await(() -> messages.contains(MainActivity.STOP_OK));
        assertFalse(GlobalState.VPN_ENABLED);
        FlowEntry web = offline(port);
        assertNotNull(web);
        assertEquals(page.length, web.getInPayloadLength());
        assertTrue(new String(web.getAssembledOutStream()).startsWith("GET / HTTP/1.1"));
        FlowEntry lookup = offline(53);
        assertArrayEquals(reply, lookup.getAssembledInStream());
    }

    @Test
    public void analysisStoresLeaksFlowsAndTlsSessions() throws Exception {
        device.udpExchange(5355, "127.0.0.1", 53, VpnDevice.dnsQuery(9, "www.example.test"), 5000);
        await(() -> GlobalState.dnsTrafficCache.containsKey("127.0.0.1"));
        int port = http.getAddress().getPort();
        assertNotNull(device.tcpFetch(40125, "127.0.0.1", port, ("GET /?q=MySecretWord&u=alice.tester@example.org HTTP/1.1\r\n"
                + "Host: www.example.test\r\nConnection: close\r\n\r\n").getBytes(), 5000));

        HttpsServer https = httpsServer();
        byte[] secure = device.tlsFetch(40126, "127.0.0.1", https.getAddress().getPort(), "www.example.test", trusting(null),
                "GET / HTTP/1.1\r\nHost: www.example.test\r\nConnection: close\r\n\r\n".getBytes(), 5000);
        https.stop(0);
        assertTrue(new String(secure).endsWith(new String(PAGE)));

        await(() -> GlobalState.privayLeaks.size() >= 2);
        await(() -> GlobalState.tlsSessions.values().stream().anyMatch(e -> e.isReadyForDatabase()));
        VpnDevice.fireAlarms(app);
        await(() -> PrivacyDBUtils.getTotalLeaksRecorded(app) >= 2);
        TreeMap<String, List<DataSinkInfo>> leaks = PrivacyDBUtils.getLeaks(app);
        assertTrue(leaks.containsKey("Keyword:Secret"));
        assertTrue(leaks.keySet().stream().anyMatch(type -> type.startsWith("User Account")));
        // ".test" is no public suffix, so the host name is kept whole
        assertEquals("www.example.test", leaks.get("Keyword:Secret").get(0).getSld());
        // the two TCP flows have ended; the DNS flow stays active until monitoring stops
        assertEquals(2, PassiveTrafficDBUtils.countEntries(app));
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(app);
        Cursor tls = helper.getReadableDatabase().rawQuery("SELECT tls_sni FROM tls_table", null);
        assertTrue(tls.moveToFirst());
        assertEquals("www.example.test", tls.getString(0));
        tls.close();
        helper.close();
    }

    private X509Certificate serverCertificate;

    /** An HTTPS server on this machine with a self-signed certificate. */
    private HttpsServer httpsServer() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                if (only != null && !java.util.Arrays.asList(chain).contains(only)) {
                    throw new java.security.cert.CertificateException("not trusted");
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

    /**
     * The user installs the app's CA and turns interception back on (the toggle turned it off,
     * the CA not being installed then).
     */
    private void installCaAndIntercept() {
        PhoneCaStore.install(GlobalState.ca.getCertificate());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefTLSInterception", true).commit();
    }

    private byte[] secretOverTls(int srcPort, HttpsServer https) throws Exception {
        device.udpExchange(srcPort, "127.0.0.1", 53, VpnDevice.dnsQuery(srcPort, "www.example.test"), 5000);
        await(() -> GlobalState.dnsTrafficCache.containsKey("127.0.0.1"));
        // the phone trusts the app's CA once it is installed, and the proxy trusts the server
        return device.tlsFetch(srcPort, "127.0.0.1", https.getAddress().getPort(), "www.example.test",
                trusting(GlobalState.ca.getCertificate()), ("GET /?q=MySecretWord HTTP/1.1\r\nHost: www.example.test\r\n"
                        + "Connection: close\r\n\r\n").getBytes(), 10000);
    }

    private static FlowEntry flowFrom(int srcPort) {
        for (FlowEntry f : GlobalState.offlineTcpFlowMap.values()) {
            if (f.sourcePort == srcPort) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void interceptionFindsALeakInsideTls() throws Exception {
        HttpsServer https = httpsServer();
        SSLContext.setDefault(trusting(serverCertificate));
        installCaAndIntercept();
        try {
            byte[] page = secretOverTls(40127, https);
            assertTrue(new String(page).endsWith(new String(PAGE)));
            await(() -> GlobalState.privayLeaks.keySet().stream().anyMatch(k -> k.contains("Keyword:Secret")));
            FlowEntry flow = flowFrom(40127);
            assertTrue(flow.hasDecrypted);
            assertTrue(new String(flow.getAssembledDecryptedOutStream()).startsWith("GET /?q=MySecretWord"));
        } finally {
            PhoneCaStore.uninstallAll();
            https.stop(0);
        }
    }

    @Test
    public void withInterceptionOffTlsIsRelayedUntouched() throws Exception {
        HttpsServer https = httpsServer();
        PhoneCaStore.install(GlobalState.ca.getCertificate());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefTLSInterception", false).commit();
        try {
            device.udpExchange(5356, "127.0.0.1", 53, VpnDevice.dnsQuery(11, "www.example.test"), 5000);
            byte[] page = device.tlsFetch(40128, "127.0.0.1", https.getAddress().getPort(), "www.example.test",
                    trusting(serverCertificate), "GET /?q=MySecretWord HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(), 5000);
            assertTrue(new String(page).endsWith(new String(PAGE)));
            await(() -> GlobalState.tlsSessions.values().stream().anyMatch(e -> e.isReadyForDatabase()));
            assertFalse(flowFrom(40128).hasDecrypted);
            assertTrue(GlobalState.privayLeaks.isEmpty());
        } finally {
            PhoneCaStore.uninstallAll();
            https.stop(0);
        }
    }

    @Test
    public void aServerTheProxyCannotReachIsATlsError() throws Exception {
        java.net.ServerSocket closing = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                closing.accept().close();
            } catch (java.io.IOException e) {
                // closed
            }
        });
        t.start();
        installCaAndIntercept();
        try {
            device.udpExchange(5357, "127.0.0.1", 53, VpnDevice.dnsQuery(12, "unreachable.example.test"), 5000);
            try {
                device.tlsFetch(40129, "127.0.0.1", closing.getLocalPort(), "unreachable.example.test",
                        trusting(GlobalState.ca.getCertificate()), "GET / HTTP/1.1\r\n\r\n".getBytes(), 3000);
            } catch (Exception expected) {
                // the handshake cannot end
            }
            await(() -> TLSErrorDBUtils.countEntries(app) == 1);
        } finally {
            PhoneCaStore.uninstallAll();
            closing.close();
        }
    }

    @Test
    public void aCallStopsMonitoringAndItsEndRestartsIt() throws Exception {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
        await(() -> messages.contains(MainActivity.STOP_OK));
        assertFalse(GlobalState.VPN_ENABLED);
        messages.clear();
        device = VpnDevice.attach();
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", android.telephony.TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        VpnDevice.startRequestedServices(app);
        await(() -> messages.contains(MainActivity.START_OK));
        assertTrue(GlobalState.VPN_ENABLED);
        assertNotNull(device.udpExchange(5358, "127.0.0.1", 53, VpnDevice.dnsQuery(13, "www.example.test"), 5000));
    }

    @Test
    public void blockedDomainGetsNoConnection() throws Exception {
        device.udpExchange(5354, "127.0.0.1", 53, VpnDevice.dnsQuery(8, "www.example.test"), 5000);
        await(() -> GlobalState.dnsTrafficCache.containsKey("127.0.0.1"));
        FirewallRules.updateRule("www.example.test", FirewallRules.WILDCARD, FirewallRules.ALLOWED_FOR_ALL,
                FirewallRules.BLOCKED_FOR_ALL, app);
        assertNull(device.tcpFetch(40124, "127.0.0.1", http.getAddress().getPort(), "GET / HTTP/1.1\r\n\r\n".getBytes(), 3000));
        FirewallRules.updateRule("www.example.test", FirewallRules.WILDCARD, FirewallRules.BLOCKED_FOR_ALL,
                FirewallRules.ALLOWED_FOR_ALL, app);
    }
}
