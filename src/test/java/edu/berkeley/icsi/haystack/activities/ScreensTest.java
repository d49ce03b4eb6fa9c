package edu.berkeley.icsi.haystack.activities;

import static edu.berkeley.icsi.haystack.Fixtures.addKeyword;
import static edu.berkeley.icsi.haystack.Fixtures.await;
import static edu.berkeley.icsi.haystack.Fixtures.storeFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.services.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The main screen's tabs, the app profile and the menu's screens over rows stored by the app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeRows() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        storeFlow("com.example.news", 6, 80, "10.1.1.1", "www.example.com", 300, 700, 1000);
        storeFlow("com.example.news", 6, 443, "10.1.1.2", "ssl.google-analytics.com", 300, 700, 2000);
        storeFlow("com.example.game", 17, 53, "10.1.1.3", "dns.example.org", 300, 700, 3000);
        PassiveTrafficDBUtils.storeFlowStats(app);
        GlobalState.privayLeaks.put("k", new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.news", "News",
                40001, 80, "10.1.1.1", "www.example.com", "Keyword:secret", "mysecretword", "Unencrypted", 6, 1, -1, 1, 1000));
        PrivacyDBUtils.storePIILeaks(app);
    }

    @After
    public void clear() {
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.offlineUdpFlowMap.clear();
        GlobalState.privayLeaks.clear();
    }

    @Test
    public void tabsShowStoredTraffic() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(MainActivity.APPS_TAB).select();
        await(() -> main.findViewById(R.id.totalAppsValue) != null
                && "2".equals(((TextView) main.findViewById(R.id.totalAppsValue)).getText().toString()));
        assertEquals("3", ((TextView) main.findViewById(R.id.totalFlowsValue)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.totalTrackersValue)).getText().toString());
        final ListView apps = main.findViewById(R.id.packageListView);
        assertEquals(2, apps.getAdapter().getCount());

        tabs.getTabAt(MainActivity.LEAKS_TAB).select();
        await(() -> main.findViewById(R.id.leakListView) instanceof ExpandableListView
                && ((ExpandableListView) main.findViewById(R.id.leakListView)).getExpandableListAdapter() != null);
        ExpandableListAdapter leaks = ((ExpandableListView) main.findViewById(R.id.leakListView)).getExpandableListAdapter();
        assertEquals(1, leaks.getGroupCount());
        DataSinkInfo sink = (DataSinkInfo) leaks.getChild(0, 0);
        assertEquals("News", sink.getAppName());
        assertEquals("example.com", sink.getSld());

        tabs.getTabAt(MainActivity.TRAFFIC_TAB).select();
        await(() -> main.findViewById(R.id.piechart) != null && ((PieChart) main.findViewById(R.id.piechart)).getData() != null);
        // TCP (HTTP), TCP (HTTPS) and UDP (DNS), one slice each
        assertEquals(3, ((PieChart) main.findViewById(R.id.piechart)).getData().getDataSet().getEntries().size());
    }

    @Test
    public void appProfileListsTheAppsDomains() throws Exception {
        Intent intent = new Intent(app, AppProfileActivity.class)
                .putExtra("PACKAGENAME", "com.example.news").putExtra("APPNAME", "News").putExtra("APPCATEGORY", 2);
        final AppProfileActivity profile = Robolectric.buildActivity(AppProfileActivity.class, intent).setup().get();
        await(() -> profile.findViewById(R.id.totalDomains) != null
                && "2".equals(((TextView) profile.findViewById(R.id.totalDomains)).getText().toString()));
        ExpandableListAdapter flows = ((ExpandableListView) profile.findViewById(R.id.lvExp)).getExpandableListAdapter();
        assertEquals(2, flows.getGroupCount());
        assertEquals("example.com", flows.getGroup(0));
        assertEquals("google-analytics.com", flows.getGroup(1));
        assertEquals("1", ((TextView) profile.findViewById(R.id.totalTrackersValue)).getText().toString());
    }

    @Test
    public void databaseScreenWipesOneAppsRowsOnly() {
        DatabaseManagementActivity screen = Robolectric.buildActivity(DatabaseManagementActivity.class).setup().get();
        ListView apps = screen.findViewById(R.id.packageListView);
        int game = 0;
        while (!"com.example.game".equals(((edu.berkeley.icsi.haystack.database.HaystackPackageInfo) apps.getAdapter().getItem(game)).getPackageName())) {
            game++;
        }
        apps.performItemClick(apps.getAdapter().getView(game, null, apps), game, game);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals(2, PassiveTrafficDBUtils.countEntries(app));
        assertEquals(1, PrivacyDBUtils.countEntries(app));
    }

    @Test
    public void notificationsAreKeptAndListed() {
        new edu.berkeley.icsi.haystack.receivers.PackageManagerReceiver().notifyAppInstall(app, "com.example.game");
        // a new process: the events come back from their stored form
        edu.berkeley.icsi.haystack.activities.notifications.HaystackNotificationManager.currentEvents.clear();
        HaystackNotificationsActivity screen = Robolectric.buildActivity(HaystackNotificationsActivity.class).setup().get();
        ListView events = screen.findViewById(R.id.notificationList);
        assertEquals(1, events.getAdapter().getCount());
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("New installed app. Unmonitored",
                ((TextView) row.findViewById(R.id.notificationDescription)).getText().toString());
    }

    @Test
    public void customKeywordsRefuseShortOnesAndKeepLongOnes() throws Exception {
        CustomKeywordsActivity screen = Robolectric.buildActivity(CustomKeywordsActivity.class).setup().get();
        addKeyword(screen, "short", "Secret");
        assertEquals(app.getString(R.string.keywordTooShort), ShadowToast.getTextOfLatestToast());
        addKeyword(screen, "longword", "Secret");
        ListView list = screen.findViewById(R.id.listViewKeywords);
        assertEquals(1, list.getAdapter().getCount());
        CustomKeywordsActivity again = Robolectric.buildActivity(CustomKeywordsActivity.class).setup().get();
        ListView relisted = again.findViewById(R.id.listViewKeywords);
        assertEquals(1, relisted.getAdapter().getCount());
        assertEquals("longword", relisted.getAdapter().getItem(0));
    }

    @Test
    public void settingsChangeTheValuesTheCodeReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.CheckBoxPreference tls = (android.preference.CheckBoxPreference) fragment.findPreference("prefTLSInterception");
        assertTrue(tls.isChecked());
        tls.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTLSInterception", true));
        assertFalse(((android.preference.CheckBoxPreference) fragment.findPreference("prefUploadWiFi")).isChecked());
    }
}
