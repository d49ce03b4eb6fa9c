/*
 * Runs the upload, session-metadata and store-link paths against a local OutsideServers instance,
 * which records each uploaded part by name in its uploads map and refuses uploads while
 * refuseUploads is set. Before each test, storeRows starts the servers, sets a new session id and
 * writes one flow and one PII leak through GlobalState into the databases. The tests then read
 * what reached the servers, the stored preferences, or the activity the app opens. stop closes the
 * servers and empties the static GlobalState maps, because static fields outlive a single test.
 */
package edu.berkeley.icsi.haystack.database;

import static edu.berkeley.icsi.haystack.Fixtures.await;
import static edu.berkeley.icsi.haystack.Fixtures.storeFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.api.HaystackCloudAsyncTask;
import edu.berkeley.icsi.haystack.api.HaystackCloudMethods;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.database.vpnsession.VPNSessionDBUtils;
import edu.berkeley.icsi.haystack.servers.OutsideServers;
import edu.berkeley.icsi.haystack.services.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import android.content.Context;

import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.procmonitor.Constants;

import java.util.Collections;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Upload, session metadata and the store page, against the outside servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OutsideServers servers;

    @Before
    public void storeRows() throws Exception {
        // The servers start first and are closed in stop, so each test gets its own record of
        // uploads.
        servers = OutsideServers.start();
        // This is set before any activity is built, so the toggle test's MainActivity starts as a
        // non-first boot.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        // The PrivacyEntry below takes this id as its session string, so the flow and the leak
        // belong to one session.
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        long start = System.currentTimeMillis();
        storeFlow("com.example.news", 6, 80, "10.1.1.1", "www.example.com", 10, 0, start);
        // Persists the flow that storeFlow recorded, so the flows upload part can contain
        // com.example.news.
        PassiveTrafficDBUtils.storeFlowStats(app);
        // The leak's type is Keyword:Secret and its value is mysecretword; the upload assertions
        // search for one or both of these.
        GlobalState.privayLeaks.put("k", new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.news", "News",
                40001, 80, "10.1.1.1", "www.example.com", "Keyword:Secret", "mysecretword", "Unencrypted", 6, 1, -1, 1, start));
        PrivacyDBUtils.storePIILeaks(app);
    }

    @After
    public void stop() {
        // The maps are cleared here because GlobalState is static and would otherwise carry this
        // test's rows into the next one.
        servers.close();
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.privayLeaks.clear();
    }

    @Test
    public void togglingOffUploadsTheStoredLeaksAndKeepsTheInstalledAppsHashes() throws Exception {
        // hashes kept by an earlier process, one of an app since uninstalled; this start has none yet
        GlobalState.APKsHashMap.put(app.getPackageName(), "1|2|abcd|3");
        // Both hashes are saved and then dropped from memory, so only the preferences still hold
        // them when MainActivity starts.
        GlobalState.APKsHashMap.put("com.example.uninstalled", "1|2|ef01|3");
        AppPermissionDBUtils.saveHashes(app);
        GlobalState.APKsHashMap.clear();
        // setup() runs the activity through its creation lifecycle, so vpnController gets a live
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Turning the VPN off is what starts the upload; the await that follows polls until the
        // last-upload time becomes positive.
        MainActivity.vpnController(false, main);
        // the app records the upload once the collector answered, after it kept every part
        await(() -> DataUploader.getLastUpload(app) > 0, 30);
        // Each part name maps to the bodies the servers received; index 0 is the first pii body.
        String pii = servers.uploads.get("pii").get(0);
        assertTrue(pii.startsWith("#haystackDBUpload"));
        assertTrue(pii.contains("Keyword:Secret"));
        assertTrue(servers.uploads.get("flows").get(0).contains("com.example.news"));
        // the upload forgets the uninstalled app's hash only
        await(() -> Collections.singletonMap(app.getPackageName(), "1|2|abcd|3").equals(
                app.getSharedPreferences(Constants.HAYSTACK_APKS_HASHES, Context.MODE_PRIVATE).getAll()));
    }

    @Test
    public void aRefusedUploadKeepsTheDataForTheNextTry() {
        // While refuseUploads is set, the servers reject the dump, so uploadDBDump returns false.
        servers.refuseUploads = true;
        assertFalse(DataUploader.uploadDBDump(app, -1));
        // A value of -1 means no upload was ever recorded, which is why it must not change after a
        // refusal.
        assertEquals(-1, DataUploader.getLastUpload(app));
        // The rows are kept after the refusal, so the second call below still has data to send.
        assertTrue(DataUploader.hasRecords(app));
        servers.refuseUploads = false;
        assertTrue(DataUploader.uploadDBDump(app, -1));
        assertTrue(servers.uploads.get("pii").get(0).contains("mysecretword") || servers.uploads.get("pii").get(0).contains("Keyword:Secret"));
        // Once the upload is accepted, the rows are gone, so hasRecords turns false.
        assertFalse(DataUploader.hasRecords(app));
    }

    @Test
    public void sessionMetadataStoresThePublicAddress() throws Exception {
        // The task asks the servers for session metadata in the background, so the test waits
        // until one session row exists.
        new HaystackCloudAsyncTask(app, HaystackCloudMethods.GET_SESSION_METADATA, "test").execute();
        await(() -> VPNSessionDBUtils.countEntries(app) == 1, 30);
        // The servers run on the loopback address, so the address stored for the session is
        // 127.0.0.1.
        assertTrue(VPNSessionDBUtils.getData(app).contains("127.0.0.1"));
    }

    @Test
    public void privacyPolicyItemOpensTheStorePagesLink() throws Exception {
        Intent intent = new Intent(app, AppProfileActivity.class)
                .putExtra("PACKAGENAME", "com.example.news").putExtra("APPNAME", "News").putExtra("APPCATEGORY", 2);
        final AppProfileActivity profile = Robolectric.buildActivity(AppProfileActivity.class, intent).setup().get();
        ((ViewPager) profile.findViewById(R.id.appProfilePager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> profile.findViewById(R.id.policyItem) != null, 30);
        ((TextView) profile.findViewById(R.id.policyItem)).performClick();
        // A one-element array lets the lambda keep the intent it found; once it is set, the ||
        // stops further calls to getNextStartedActivity.
        final Intent[] opened = new Intent[1];
        await(() -> opened[0] != null || (opened[0] = shadowOf(profile).getNextStartedActivity()) != null, 30);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The link must end in /privacy/ followed by the package name passed in the PACKAGENAME
        // extra.
        assertTrue(opened[0].getDataString().endsWith("/privacy/com.example.news"));
    }
}
