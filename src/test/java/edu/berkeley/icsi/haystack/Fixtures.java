package edu.berkeley.icsi.haystack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.CustomKeywordsActivity;

import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * What the app's tests and its launcher share: waiting on the main looper, the activities the app
 * started, a keyword added as the user adds one, and stored flows.
 */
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

    /** The next activity of the given class that the app started; earlier ones are passed over. */
    public static Intent started(Application app, Class<?> screen) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Taps the keywords screen's add button and fills in and accepts its dialog. */
    public static void addKeyword(CustomKeywordsActivity screen, String keyword, String type) {
        ((ViewGroup) screen.findViewById(R.id.listViewKeywords).getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyword_addKeywordValueBox)).setText(keyword);
        ((EditText) dialog.findViewById(R.id.keyword_addKeywordTypeBox)).setText(type);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An ended TCP or UDP flow of an app to a named host, ready for the database. */
    public static void storeFlow(String pkg, int proto, int port, String ip, String fqdn, int up, int down, long start) {
        FlowEntry f = new FlowEntry(proto, 40000 + (int) (start % 1000), ip, port, start);
        f.procName = pkg;
        f.updateDNSInfo(new PassiveDNSTrafficEntry(fqdn, start, 60, "A", ""));
        f.addOutPayload(new byte[up]);
        f.addInPayload(new byte[down]);
        f.setReadyForDBTable(true);
        (proto == 17 ? GlobalState.offlineUdpFlowMap : GlobalState.offlineTcpFlowMap).put(f.getKey(), f);
    }
}
