/*
 * Checks the tracker list's domain matching and its penetration figure after three flows from two
 * apps have been stored. Before each test, store() sets a new session id, stores the flows through
 * Fixtures.storeFlow and saves their stats with storeFlowStats. Afterwards, clear() empties the
 * static offline TCP and UDP flow maps so these flows never reach the next test.
 */
package edu.berkeley.icsi.haystack.database.passiveTraffic;

import static edu.berkeley.icsi.haystack.Fixtures.storeFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import edu.berkeley.icsi.haystack.services.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PassiveTrafficDBUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void store() {
        // The session id is replaced before any flow is stored, so every stored flow belongs to
        // this test's session.
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        storeFlow("com.example.news", 6, 80, "10.1.1.1", "www.example.com", 100, 900, 1000);
        storeFlow("com.example.news", 6, 443, "10.1.1.2", "ssl.google-analytics.com", 50, 50, 2000);
        storeFlow("com.example.game", 17, 53, "10.1.1.3", "cdn.doubleclick.net", 10, 20, 3000);
        PassiveTrafficDBUtils.storeFlowStats(context);
    }

    @After
    public void clear() {
        GlobalState.offlineTcpFlowMap.clear();
        GlobalState.offlineUdpFlowMap.clear();
    }

    @Test
    public void trackersMatchByFullAndSecondLevelDomain() {
        assertTrue(TrackerList.isTracker("graph.facebook.com"));
        assertTrue(TrackerList.isTracker("ssl.google-analytics.com"));
        assertFalse(TrackerList.isTracker("www.example.com"));
        // Both the literal "none" and null are expected to be reported as no tracker rather than
        // to throw.
        assertFalse(TrackerList.isTracker("none"));
        assertFalse(TrackerList.isTracker(null));
        // The expected 50.0 is compared within 0.001 and is read after store() has run
        // storeFlowStats over the three flows.
        assertEquals(50.0, TrackerList.getTrackerPenetration("doubleclick.net"), 0.001);
    }

}
