package edu.berkeley.icsi.haystack.database.passiveTraffic;

import static edu.berkeley.icsi.haystack.Fixtures.storeFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.database.containers.TrafficProfileEntryInfo;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PassiveTrafficDBUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void store() {
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        storeFlow("com.example.news", 6, 80, "10.1.1.1", "www.example.com", 100, 900, 1000);
        storeFlow("com.example.news", 6, 443, "10.1.1.2", "ssl.google-analytics.com", 50, 50, 2000);
        storeFlow("com.example.game", 17, 53, "10.1.1.3", "cdn.doubleclick.net", 10, 20, 3000);
        PassiveTrafficDBUtils.storeFlowStats(context);
    }

    @After
    public void clear() {
        GlobalState.offlineTcpFlowMap.clear();
    }

    @Test
    public void storedFlowsAreMarkedWrittenAndCounted() {
        for (FlowEntry f : GlobalState.offlineTcpFlowMap.values()) {
            assertTrue(f.isWrittenToDB());
        }
        assertEquals(3, PassiveTrafficDBUtils.getTotalFlowsRecorded(context));
        assertEquals(3, PassiveTrafficDBUtils.getUniqueIPs(context));
        assertEquals(3000, PassiveTrafficDBUtils.getLatestRecord(context));
        assertEquals(1130, PassiveTrafficDBUtils.getTotalVolume(context).getTotalVolume());
        assertEquals(1000L, (long) PassiveTrafficDBUtils.getProtocolBreakdown(context).get("TCP (HTTP)"));
        assertEquals(2, PassiveTrafficDBUtils.getTotalNumberTrackers(context));
        PassiveTrafficDBUtils.storeFlowStats(context);
        assertEquals(3, PassiveTrafficDBUtils.countEntries(context));
    }

    @Test
    public void trackersMatchByFullAndSecondLevelDomain() {
        assertTrue(TrackerList.isTracker("graph.facebook.com"));
        assertTrue(TrackerList.isTracker("ssl.google-analytics.com"));
        assertFalse(TrackerList.isTracker("www.example.com"));
        assertFalse(TrackerList.isTracker("none"));
        assertFalse(TrackerList.isTracker(null));
        assertEquals(50.0, TrackerList.getTrackerPenetration("doubleclick.net"), 0.001);
    }

    @Test
    public void perAppStatisticsGroupFlowsBySecondLevelDomain() {
        TrafficProfileEntryInfo info = PassiveTrafficDBUtils.getTrafficStatsPerApp(context, "com.example.news", "News", 0);
        assertEquals(2, info.getNumberOfFlows());
        assertEquals(1100, info.getTotalVolume());
        assertEquals(1, info.getTotalTrackers());
        assertTrue(info.getFlowsGroupedBySLD().containsKey("google-analytics.com"));
        assertTrue(info.getFlowsGroupedBySLD().containsKey("example.com"));
        assertEquals(1L, (long) info.getProtocolStats().get("TCP (HTTPS)"));
    }

    @Test
    public void wipingOneAppRemovesOnlyItsRows() {
        PassiveTrafficDBUtils.wipeAppDB(context, "com.example.news");
        List<HaystackPackageInfo> apps = PassiveTrafficDBUtils.getAppList(context);
        assertEquals(1, apps.size());
        assertEquals("com.example.game", apps.get(0).getPackageName());
        assertEquals(1, PassiveTrafficDBUtils.countEntries(context));
    }
}
