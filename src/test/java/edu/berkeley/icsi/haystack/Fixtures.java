package edu.berkeley.icsi.haystack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

import java.util.function.BooleanSupplier;

/** What the app's tests and its launcher share: waiting on the main looper, and stored flows. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity the app starts within millis, or null. */
    public static Intent nextActivity(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** An ended TCP or UDP flow of an app to a named host, ready for the database. */
    public static void storeFlow(String pkg, int proto, int port, String ip, String fqdn, int up, int down, long start) {
        FlowEntry f = new FlowEntry(proto, 40000 + (int) (start % 1000), ip, port, start);
        f.procName = pkg;
        f.updateDNSInfo(new PassiveDNSTrafficEntry(fqdn, start, 60, "A", ""));
        f.addOutPayload(new byte[up]);
        f.addInPayload(new byte[down]);
        f.setReadyForDBTable(true);
        GlobalState.offlineTcpFlowMap.put(f.getKey(), f);
    }
}
