/*
 * Drives MainActivity's tabs and the firewall, app profile, database, notifications, keywords and
 * settings screens under Robolectric, all over the same stored rows. storeRows runs before each
 * test and marks a later launch. It also starts a new VPN session id, stores three flows of two
 * apps and one keyword leak, and writes them to the app's database. clear empties the static
 * GlobalState maps, the leaks filter and both rule sets after each test. Screens that load
 * asynchronously are waited on with Fixtures.await, and started activities are checked through
 * their intents with Fixtures.started.
 */
package edu.berkeley.icsi.haystack.activities;

import static edu.berkeley.icsi.haystack.Fixtures.addKeyword;
import static edu.berkeley.icsi.haystack.Fixtures.await;
import static edu.berkeley.icsi.haystack.Fixtures.started;
import static edu.berkeley.icsi.haystack.Fixtures.storeFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.PieChart;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.FirewallRulesAdapter;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.containers.FirewallData;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.services.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The main screen's tabs, the app profile and the menu's screens over rows stored by the app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric's application, shared by every screen built in a test and by the database
     * helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeRows() {
        // FIRST_BOOT false makes each test a later launch, the case in which FirstLaunchTest shows
        // the dispatcher going straight to MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        // A new session id for each test; the leaks stored below are filed under it.
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        storeFlow("com.example.news", 6, 80, "10.1.1.1", "www.example.com", 300, 700, 1000);
        storeFlow("com.example.news", 6, 443, "10.1.1.2", "ssl.google-analytics.com", 300, 700, 2000);
        storeFlow("com.example.game", 17, 53, "10.1.1.3", "dns.example.org", 300, 700, 3000);
        // Writes the flows that storeFlow put in GlobalState's offline maps to the database, where
        // the screens read them.
        PassiveTrafficDBUtils.storeFlowStats(app);
        GlobalState.privayLeaks.put("k", new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.news", "News",
                40001, 80, "10.1.1.1", "www.example.com", "Keyword:secret", "mysecretword", "Unencrypted", 6, 1, -1, 1, 1000));
        PrivacyDBUtils.storePIILeaks(app);
    }

    @After
    public void clear() {
        // These are static and would otherwise carry one test's rules, leaks and filter choice
        // into the next.
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.offlineUdpFlowMap.clear();
        GlobalState.privayLeaks.clear();
        GlobalState.TAB_LEAKS_FILTER = 0;
        FirewallRules.getAllRules().clear();
        FirewallRulesAdapter.ruleSet.clear();
    }

    /**
     * Runs the work queued on the main looper, such as tasks posted by click handlers and dialogs
     * being shown.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a dialog's button by view id, then lets the looper run whatever the click posted.
     */
    private static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void theMenuAndALeakRowReachTheScreensNothingElseOpens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each menu item must start its screen. started passes over earlier intents until it finds
        // the named class, and fails if none is found.
        shadowOf(main).clickMenuItem(R.id.show_firewall);
        started(app, FirewallManager.class);
        shadowOf(main).clickMenuItem(R.id.show_firewall_rules);
        started(app, FirewallRulesManager.class);
        shadowOf(main).clickMenuItem(R.id.show_notifications);
        started(app, HaystackNotificationsActivity.class);

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(MainActivity.LEAKS_TAB).select();
        // The leaks tab fills its list asynchronously, so this waits until the view exists and has
        // an adapter.
        await(() -> main.findViewById(R.id.leakListView) instanceof ExpandableListView
                && ((ExpandableListView) main.findViewById(R.id.leakListView)).getExpandableListAdapter() != null);
        ExpandableListView leaks = main.findViewById(R.id.leakListView);
        // With group 0 expanded, flat position 0 is the group row and 1 is its first child, the
        // stored leak. Clicking it must open the detail screen with that leak's package and app
        // name.
        leaks.expandGroup(0);
        leaks.performItemClick(null, 1, 0);
        Intent detail = started(app, PIILeakDetailActivity.class);
        assertEquals("com.example.news", detail.getStringExtra(PIILeakDetailActivity.PACKAGE_BUNDLE));
        assertEquals("News", detail.getStringExtra(PIILeakDetailActivity.APP_NAME_BUNDLE));
    }

    /**
     * Builds the child row from the adapter each call, with no view to reuse, so the checkbox
     * state comes from the adapter's data and not from an old view.
     */
    private static CheckBox box(ExpandableListView list, int group, int child) {
        View row = list.getExpandableListAdapter().getChildView(group, child, true, null, list);
        return (CheckBox) row.findViewById(R.id.appBlockStatus);
    }

    @Test
    public void aDomainsProfileShowsAndChangesEachAppsBlockAndTheFirewallShowsItsShare() throws Exception {
        Intent intent = new Intent(app, FirewallManagerDomainProfile.class).putExtra(FirewallManagerDomainProfile.SLD, "example.com");
        final FirewallManagerDomainProfile profile = Robolectric.buildActivity(FirewallManagerDomainProfile.class, intent).setup().get();
        await(() -> ((ExpandableListView) profile.findViewById(R.id.listViewRules)).getExpandableListAdapter() != null);
        ExpandableListView rules = profile.findViewById(R.id.listViewRules);
        assertFalse(box(rules, 0, 0).isChecked());
        box(rules, 0, 0).performClick();
        assertTrue(FirewallRules.isBlocked("www.example.com", "com.example.news"));
        assertTrue(box(rules, 0, 0).isChecked());
        // unticked on the rules screen and not saved: still blocked, and the profile shows it
        FirewallRulesManager rulesScreen = Robolectric.buildActivity(FirewallRulesManager.class).setup().get();
        box(rulesScreen.findViewById(R.id.listViewRules), 0, 0).performClick();
        assertTrue(box(rules, 0, 0).isChecked());

        // The firewall overview lists each second-level domain with its blocking level.
        // example.com's only app is blocked, so 100; every other domain has no rule, so 0.
        final FirewallManager manager = Robolectric.buildActivity(FirewallManager.class).setup().get();
        await(() -> ((ListView) manager.findViewById(R.id.lvExp)).getAdapter() != null);
        ListView domains = manager.findViewById(R.id.lvExp);
        for (int i = 0; i < domains.getAdapter().getCount(); i++) {
            FirewallData data = (FirewallData) domains.getAdapter().getItem(i);
            // The domain name is the assertion message so a failure names the row; 0.01 is the
            // float tolerance.
            assertEquals(data.getSLD(), "example.com".equals(data.getSLD()) ? 100f : 0f, data.getBlockingLevel(), 0.01f);
        }

        // unticking allows the app again
        box(rules, 0, 0).performClick();
        assertFalse(FirewallRules.isBlocked("www.example.com", "com.example.news"));
    }

    @Test
    public void aCustomDomainProfileListsItsNamesAndAppliesALevel() throws Exception {
        Intent intent = new Intent(app, FirewallManagerDomainProfile.class).putExtra(FirewallManagerDomainProfile.SLD, "example.com");
        final FirewallManagerDomainProfile profile = Robolectric.buildActivity(FirewallManagerDomainProfile.class, intent).setup().get();
        await(() -> ((ExpandableListView) profile.findViewById(R.id.listViewRules)).getExpandableListAdapter() != null);
        // the level left as it is opens the custom profile
        profile.findViewById(R.id.updateButton).performClick();
        // The custom profile is built from the very intent the update button started, so it
        // receives the same extras.
        FirewallManagerCustomDomainProfile custom = Robolectric.buildActivity(FirewallManagerCustomDomainProfile.class,
                started(app, FirewallManagerCustomDomainProfile.class)).setup().get();
        ListView names = custom.findViewById(R.id.fqdnsListView);
        assertEquals(1, names.getAdapter().getCount());
        // Clicking the name's row opens the level dialog; seek bar position 2 must yield a block
        // for every app after update.
        names.getAdapter().getView(0, null, names).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(2);
        tap(dialog, R.id.updateButton);
        assertEquals(FirewallRules.BLOCKED_FOR_ALL, FirewallRules.blockingStatus("www.example.com", "com.example.news"));

        // "some": only the ticked apps
        custom = Robolectric.buildActivity(FirewallManagerCustomDomainProfile.class, custom.getIntent()).setup().get();
        // A rebuilt screen reads the stored rules back and must show the name fully blocked.
        assertEquals("100.0%", ((TextView) custom.findViewById(R.id.blockingPercentageValue)).getText().toString());
        names = custom.findViewById(R.id.fqdnsListView);
        names.getAdapter().getView(0, null, names).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(1);
        // Level 1 lists the name's apps in the dialog. With the only app's box clicked, update
        // must leave news allowed on the name.
        ListView apps = dialog.findViewById(R.id.appsListView);
        ((CheckBox) apps.getAdapter().getView(0, null, apps).findViewById(R.id.appBlockStatus)).performClick();
        tap(dialog, R.id.updateButton);
        assertEquals(FirewallRules.ALLOWED_FOR_ALL, FirewallRules.blockingStatus("www.example.com", "com.example.news"));
    }

    @Test
    public void aFullyBlockedDomainLeftAsItIsOpensItsProfileAndAPartlyBlockedNameCountsItsApps() throws Exception {
        storeFlow("com.example.game", 6, 80, "10.1.1.1", "www.example.com", 300, 700, 4000);
        PassiveTrafficDBUtils.storeFlowStats(app);
        FirewallRules.updateRule("www.example.com", "com.example.news", -1, FirewallRules.BLOCKED_FOR_APP, app);
        // The custom profile takes the domain's firewall status as an extra, built here from the
        // stored rows and rules.
        Intent intent = new Intent(app, FirewallManagerCustomDomainProfile.class)
                .putExtra("DOMAINSTATUS", PassiveTrafficDBUtils.getFirewallStatusForDomain(app, "example.com"));
        ListView names = Robolectric.buildActivity(FirewallManagerCustomDomainProfile.class, intent).setup().get()
                .findViewById(R.id.fqdnsListView);
        View row = names.getAdapter().getView(0, null, names);
        // One of the two apps is blocked, and the row states it as a count of apps.
        assertEquals("Blocked for 1 apps", ((TextView) row.findViewById(R.id.blockedApps)).getText().toString());

        // A wildcard rule blocks the name for every app. Left at that level, the update button
        // must still open the custom profile and keep the game blocked too.
        FirewallRules.updateRule("www.example.com", FirewallRules.WILDCARD, -1, FirewallRules.BLOCKED_FOR_ALL, app);
        intent = new Intent(app, FirewallManagerDomainProfile.class).putExtra(FirewallManagerDomainProfile.SLD, "example.com");
        final FirewallManagerDomainProfile profile = Robolectric.buildActivity(FirewallManagerDomainProfile.class, intent).setup().get();
        await(() -> ((ExpandableListView) profile.findViewById(R.id.listViewRules)).getExpandableListAdapter() != null);
        profile.findViewById(R.id.updateButton).performClick();
        started(app, FirewallManagerCustomDomainProfile.class);
        assertEquals(FirewallRules.BLOCKED_FOR_ALL, FirewallRules.blockingStatus("www.example.com", "com.example.game"));
    }

    @Test
    public void aFailedStartShowsItsDialogOnTheLiveScreenOnlyAndPostsNoNotification() {
        // This first MainActivity is taken through pause, stop and destroy before the live one is
        // built. The error broadcast must not put a dialog on it.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dialogs already shown are counted so only the ones opened by the broadcast are checked.
        int shown = ShadowDialog.getShownDialogs().size();
        // Sends the START_ERROR message on the VPN_MSG local broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.VPN_MSG)
                .putExtra(MainActivity.VPN_MSG_EXTRA, MainActivity.START_ERROR));
        idle();
        // start_error is static; it is reset so it does not carry into later tests.
        GlobalState.start_error = false;
        List<Context> owners = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            Context owner = dialog.getContext();
            // A dialog's context can be a wrapper such as a themed context; unwrapping reaches the
            // activity that owns the dialog.
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            owners.add(owner);
        }
        assertTrue(owners.contains(main));
        assertFalse(owners.contains(closed));
        // The failed start must be shown only by dialog, with no notification posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void theConsentDialogDismissedLeavesTheToggleOffAndAfterARotationStartsTheVpn() {
        // The controller is kept so the same activity can later be recreated, as on a rotation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ToggleButton toggle = controller.get().findViewById(R.id.toggleButton);
        // The first tap shows the consent dialog; cancelling it must leave the toggle off.
        toggle.performClick();
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(toggle.isChecked());

        // The second tap's dialog is open when the activity is recreated. The recreated screen's
        // latest dialog is then accepted with its positive button, button1.
        toggle.performClick();
        idle();
        MainActivity rotated = controller.recreate().get();
        idle();
        tap(ShadowDialog.getLatestDialog(), android.R.id.button1);
        // the system's VPN consent screen is asked for
        assertEquals(0, shadowOf(rotated).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cleanAllRulesAsksAndRemovesEveryRuleOnOk() throws Exception {
        // One per-app block and one block for all apps on different names, giving the rules screen
        // two groups.
        FirewallRules.updateRule("www.example.com", "com.example.news", -1, FirewallRules.BLOCKED_FOR_APP, app);
        FirewallRules.updateRule("dns.example.org", FirewallRules.WILDCARD, -1, FirewallRules.BLOCKED_FOR_ALL, app);
        FirewallRulesManager screen = Robolectric.buildActivity(FirewallRulesManager.class).setup().get();
        ExpandableListView rules = screen.findViewById(R.id.listViewRules);
        assertEquals(2, rules.getExpandableListAdapter().getGroupCount());
        // The clean-all button is found by layout position, as the second child of the info view's
        // parent.
        View clean = ((ViewGroup) screen.findViewById(R.id.firewallRulesInfo).getParent()).getChildAt(1);
        clean.performClick();
        idle();
        // button2 is the negative button: cancelling must keep both rules. button1, the positive
        // one, must then remove all rules and empty the list.
        tap(ShadowDialog.getLatestDialog(), android.R.id.button2);
        assertEquals(2, FirewallRules.getAllRules().size());
        clean.performClick();
        idle();
        tap(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertTrue(FirewallRules.getAllRules().isEmpty());
        assertEquals(0, rules.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void leaksOrderedByDateWhenChosen() throws Exception {
        // A second leak from a different app, Zoo, so the two orderings differ.
        GlobalState.privayLeaks.put("z", new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.zoo", "Zoo",
                40002, 80, "10.1.1.1", "www.example.com", "Keyword:secret", "mysecretword", "Unencrypted", 6, 1, -1, 1, 5000));
        PrivacyDBUtils.storePIILeaks(app);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(MainActivity.LEAKS_TAB).select();
        await(() -> main.findViewById(R.id.leakListView) instanceof ExpandableListView
                && ((ExpandableListView) main.findViewById(R.id.leakListView)).getExpandableListAdapter() != null);
        ExpandableListView leaks = main.findViewById(R.id.leakListView);
        // In the default order News is the first child; after choosing filter entry 2, the date
        // order must put Zoo first.
        assertEquals("News", ((DataSinkInfo) leaks.getExpandableListAdapter().getChild(0, 0)).getAppName());
        ((Spinner) main.findViewById(R.id.filter_spinner)).setSelection(2);
        idle();
        assertEquals("Zoo", ((DataSinkInfo) leaks.getExpandableListAdapter().getChild(0, 0)).getAppName());
    }

    @Test
    public void aRefreshThatFindsLeaksAfterAnEmptyLoadShowsTheList() throws Exception {
        // Deletes every stored leak, so the leaks tab first loads with nothing to show.
        HaystackDBSQLHelper helper = new HaystackDBSQLHelper(app);
        helper.getWritableDatabase().delete("privacy_table", null, null);
        helper.close();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(MainActivity.LEAKS_TAB).select();
        // An empty load hides the list layout. The top layout then holds more than its three
        // children, the extra ones being the empty-state views.
        await(() -> main.findViewById(R.id.listLayout) != null && main.findViewById(R.id.listLayout).getVisibility() == View.GONE);
        ViewGroup top = main.findViewById(R.id.RelativeLayout1);
        assertTrue(top.getChildCount() > 3);

        // A leak stored after the first load, which only a refresh can pick up.
        GlobalState.privayLeaks.put("n", new PrivacyEntry(GlobalState.vpn_session_uuid.toString(), "com.example.news", "News",
                40003, 80, "10.1.1.1", "www.example.com", "Keyword:secret", "mysecretword", "Unencrypted", 6, 1, -1, 1, 6000));
        PrivacyDBUtils.storePIILeaks(app);
        // the user pulls the list down: the tab's refresh listener runs
        SwipeRefreshLayout swipe = main.findViewById(R.id.leaksFragmentRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection is
        // used to call it as a pull-down would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> main.findViewById(R.id.listLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.filterLayout).getVisibility());
        // After the refresh the empty-state views are gone, leaving three children, and the list
        // shows the one group.
        assertEquals(3, top.getChildCount());
        assertEquals(1, ((ExpandableListView) main.findViewById(R.id.leakListView)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void tabsShowStoredTraffic() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(MainActivity.APPS_TAB).select();
        // The apps tab fills in asynchronously; storeRows gives two apps, three flows, and one of
        // the hosts counts as a tracker.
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
        // One group for the one stored leak. Its sink is named by the second-level domain
        // example.com, not by the full host name.
        assertEquals(1, leaks.getGroupCount());
        DataSinkInfo sink = (DataSinkInfo) leaks.getChild(0, 0);
        assertEquals("News", sink.getAppName());
        assertEquals("example.com", sink.getSld());

        tabs.getTabAt(MainActivity.TRAFFIC_TAB).select();
        // The traffic tab's pie chart gets its data asynchronously, so the wait is for data, not
        // just for the view.
        await(() -> main.findViewById(R.id.piechart) != null && ((PieChart) main.findViewById(R.id.piechart)).getData() != null);
        // TCP (HTTP), TCP (HTTPS) and UDP (DNS), one slice each
        assertEquals(3, ((PieChart) main.findViewById(R.id.piechart)).getData().getDataSet().getEntries().size());
    }

    @Test
    public void appProfileListsTheAppsDomains() throws Exception {
        Intent intent = new Intent(app, AppProfileActivity.class)
                .putExtra("PACKAGENAME", "com.example.news").putExtra("APPNAME", "News").putExtra("APPCATEGORY", 2);
        final AppProfileActivity profile = Robolectric.buildActivity(AppProfileActivity.class, intent).setup().get();
        // The news app reached two second-level domains, shown as groups in this order; one of
        // them counts as a tracker.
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
        // The game's row is found by package name rather than by position.
        int game = 0;
        while (!"com.example.game".equals(((edu.berkeley.icsi.haystack.database.HaystackPackageInfo) apps.getAdapter().getItem(game)).getPackageName())) {
            game++;
        }
        // Clicking the row asks for confirmation; the positive button deletes the game's stored
        // rows.
        apps.performItemClick(apps.getAdapter().getView(game, null, apps), game, game);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What remains is the news app's single list row, its two flows and its one leak; the
        // game's single flow is gone.
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals(2, PassiveTrafficDBUtils.countEntries(app));
        assertEquals(1, PrivacyDBUtils.countEntries(app));
    }

    @Test
    public void anInstalledAppIsListedOnceInNotificationsAfterARestart() {
        // MainActivity is set up before the install broadcast is sent.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Announces the install of com.example.game through the system's package-added broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        idle();
        // a new process: the events come back from their stored form
        edu.berkeley.icsi.haystack.activities.notifications.HaystackNotificationManager.currentEvents.clear();
        // With the in-memory list cleared, the screen has to build its list from the stored
        // events, and the install must appear exactly once.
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
        // The five-letter keyword is refused with the too-short toast; the eight-letter one is
        // accepted.
        addKeyword(screen, "short", "Secret");
        assertEquals(app.getString(R.string.keywordTooShort), ShadowToast.getTextOfLatestToast());
        addKeyword(screen, "longword", "Secret");
        ListView list = screen.findViewById(R.id.listViewKeywords);
        assertEquals(1, list.getAdapter().getCount());
        // A second instance of the screen must list the keyword, showing it was stored and not
        // only held by the first screen.
        CustomKeywordsActivity again = Robolectric.buildActivity(CustomKeywordsActivity.class).setup().get();
        ListView relisted = again.findViewById(R.id.listViewKeywords);
        assertEquals(1, relisted.getAdapter().getCount());
        assertEquals("longword", relisted.getAdapter().getItem(0));
    }

    @Test
    public void settingsChangeTheValuesTheCodeReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is looked up in the content container after the looper has run its
        // commit.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.CheckBoxPreference tls = (android.preference.CheckBoxPreference) fragment.findPreference("prefTLSInterception");
        // TLS interception starts ticked. Unticking it must write false to the default
        // preferences, and WiFi upload starts unticked.
        assertTrue(tls.isChecked());
        tls.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTLSInterception", true));
        assertFalse(((android.preference.CheckBoxPreference) fragment.findPreference("prefUploadWiFi")).isChecked());
    }
}
