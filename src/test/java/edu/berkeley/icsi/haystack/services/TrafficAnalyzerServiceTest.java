/*
 * Runs the traffic analysis service under Robolectric and checks two things: that starting it
 * twice leaves the worker list at the size one start gives, and that network facts can be loaded
 * with no active network and then still map a stored value to the leak type it was stored with.
 */
package edu.berkeley.icsi.haystack.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import edu.berkeley.icsi.haystack.signatures.NetworkInfoContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The analysis service's start and the network facts it looks for. */
@RunWith(RobolectricTestRunner.class)
public class TrafficAnalyzerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSecondStartCommandStartsNoMoreWorkers() {
        // The second start command, with start id 2, must not add workers, so the size stays at 6.
        ServiceController<TrafficAnalyzerService> service = Robolectric.buildService(TrafficAnalyzerService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(6, service.get().ahoCorasickWorkers.size());
        service.destroy();
    }

    @Test
    public void networkFactsLoadWithoutANetworkAndKeepTheirTypes() {
        // A null active network makes load run with no connection to read facts from.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkInfoContainer network = new NetworkInfoContainer(app);
        network.load();
        network.updateValue("HomeNetwork", NetworkInfoContainer.SSID);
        assertEquals(NetworkInfoContainer.SSID, network.getPrivacyLeakType("HomeNetwork"));
    }
}
