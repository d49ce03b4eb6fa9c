/*
 * Checks how leaks, TLS hellos, traffic volumes and app labels come back after being stored. The
 * leak helper puts PrivacyEntry objects into GlobalState.privayLeaks, and
 * PrivacyDBUtils.storePIILeaks writes them to the database, where the queries and the graph dump
 * read them. The session id is created once and reused, so every leak in a run shares it. clear
 * empties the static leak and package maps after each test.
 */
package edu.berkeley.icsi.haystack.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.SpannableString;

import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.database.containers.ProtocolStats;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.database.tlsSessions.TLSEntry;
import edu.berkeley.icsi.haystack.database.utils.DomainComparator;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** Leaks, TLS sessions and app names as the analysis stores them and the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        GlobalState.privayLeaks.clear();
        GlobalState.packageInfoMap.clear();
    }

    /**
     * Only ip, fqdn and value vary between leaks; the app, the ports, the keyword Keyword:secret
     * and the time 1000 stay fixed.
     */
    private static void leak(String key, String ip, String fqdn, String value) {
        if (GlobalState.vpn_session_uuid == null) {
            GlobalState.vpn_session_uuid = UUID.randomUUID();
        }
        GlobalState.privayLeaks.put(key, new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.news",
                "News", 40001, 80, ip, fqdn, "Keyword:secret", value, "Unencrypted", 6, 1, -1, 1, 1000));
    }

    @Test
    public void aLeakWithoutANameIsStoredUnderItsReverseName() {
        // an empty name built at run time, as parsed names are
        leak("a", "127.0.0.1", new String(""), "mysecretword");
        PrivacyDBUtils.storePIILeaks(app);
        // Returns one entry per destination of this app's Keyword:secret leaks.
        List<PrivacyEntry> sinks = PrivacyDBUtils.getDestinationPerPII(app, "com.example.news", "Keyword:secret");
        assertEquals(1, sinks.size());
        assertEquals("localhost", sinks.get(0).getFqdn());
    }

    @Test
    public void destinationsWithoutANameStayApartByAddress() {
        leak("a", "10.0.0.1", "none", "mysecretword");
        leak("b", "10.0.0.2", "none", "mysecretword");
        PrivacyDBUtils.storePIILeaks(app);
        assertEquals(2, PrivacyDBUtils.getDestinationPerPII(app, "com.example.news", "Keyword:secret").size());
    }

    @Test
    public void theLeakGraphNamesUnnamedSinksAndDrawsEachEdgeOnce() {
        // Reverse DNS is turned off here, yet the empty-named loopback sink must still appear as
        // localhost in the graph.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReverseDNS", false).commit();
        leak("a", "127.0.0.1", "", "mysecretword");
        leak("b", "127.0.0.1", "", "othersecretword");
        PrivacyDBUtils.storePIILeaks(app);
        String graph = PrivacyDBUtils.dumpPrivacyTableToJson(app);
        // Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // is the number of "interaction" keys, even if one comes last.
        assertEquals(2, graph.split("\"interaction\"", -1).length - 1);
        assertTrue(graph, graph.contains("\"name\" : \"localhost\""));
    }

    @Test
    public void aLongHelloIsKept() {
        // Only the last of the 5000 bytes is nonzero, so reading index 4999 shows whether the end
        // of the hello survived.
        byte[] hello = new byte[5000];
        hello[4999] = 7;
        TLSEntry entry = new TLSEntry(app, "com.example.news", 443, 40001, "10.1.1.1", "www.example.com",
                hello, hello.length, hello, hello.length, 0x0303, 0x0303, null, null, false, 1000);
        assertEquals(7, entry.getClientHello()[4999]);
        assertEquals(7, entry.getServerHello()[4999]);
    }

    @Test
    public void largerVolumesSortFirstWhateverTheirDifference() {
        ProtocolStats small = new ProtocolStats("HTTP", 1, 0, "10.1.1.1");
        // The difference between the volumes is 2999999999, which is larger than Integer.MAX_VALUE
        // (2147483647).
        ProtocolStats large = new ProtocolStats("HTTPS", 3000000000L, 0, "10.1.1.2");
        // A positive result puts small after large, and the reverse call must give the opposite
        // sign.
        assertTrue(new DomainComparator().compare(small, large) > 0);
        assertTrue(new DomainComparator().compare(large, small) < 0);
    }

    @Test
    public void anAppWithAStyledLabelIsNamedAndListed() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.styled";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The label is a SpannableString rather than a String; both lookups below must still
        // return the plain text Styled.
        info.applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals("Styled", PackageNameUtils.translatePackageName("com.example.styled", app));
        AppPermissionDBUtils.preloadAppPermissions(app.getPackageManager());
        // preloadAppPermissions stores entries under the package name followed by ":0".
        assertEquals("Styled", GlobalState.packageInfoMap.get("com.example.styled:0").getAppName());
    }
}
