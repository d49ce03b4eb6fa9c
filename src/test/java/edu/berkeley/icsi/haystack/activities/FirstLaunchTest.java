/*
 * Runs the app's first and later launches under Robolectric. DispatcherActivity goes to the
 * DataGenerator loader when no FIRST_BOOT preference is stored, and straight to MainActivity when
 * it is false. The loader makes a CA that is written to files and loads back equal, and the last
 * tutorial page leads to MainActivity. Further tests cover MainActivity.installCA, the APK hash
 * service, and saving and loading stored APK hashes. Tests read and write static GlobalState
 * fields, which reset clears after each one.
 */
package edu.berkeley.icsi.haystack.activities;

import static edu.berkeley.icsi.haystack.Fixtures.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import edu.berkeley.icsi.haystack.R;

import edu.berkeley.icsi.haystack.activities.intro.DataGenerator;
import edu.berkeley.icsi.haystack.activities.intro.IntroHaystackActivity;
import edu.berkeley.icsi.haystack.activities.intro.IntroHaystackActivityFourth;
import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.tls.CaCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * These GlobalState fields are static, so the CA, generator flags and hashes are cleared here
     * to keep one test's results out of the next.
     */
    @After
    public void reset() {
        GlobalState.ca = null;
        GlobalState.generator_running = false;
        GlobalState.generator_done = false;
        GlobalState.APKsHashMap.clear();
    }

    @Test
    public void firstLaunchMakesTheCaAndReachesTheTutorialThenMain() throws Exception {
        // With no FIRST_BOOT preference stored, the dispatcher must start the loader within a
        // second.
        Robolectric.buildActivity(DispatcherActivity.class).setup();
        Intent loader = nextActivity(app, 1000);
        assertEquals(DataGenerator.class.getName(), loader.getComponent().getClassName());
        // the loader is recreated while it works, as on a rotation: the new screen shows the progress
        DataGenerator loading = Robolectric.buildActivity(DataGenerator.class, loader).setup().recreate().get();
        // Allows up to 30 seconds, since the loader's work, making the CA among it, must finish
        // before it starts the intro.
        Intent intro = nextActivity(app, 30000);
        // The recreated instance must show 100, proving progress reaches the new screen and not
        // only the one first set up.
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.loaderProgressBar)).getProgress());
        assertNotNull("the loader went on", intro);
        assertEquals(IntroHaystackActivity.class.getName(), intro.getComponent().getClassName());
        assertNotNull(GlobalState.ca);
        // The PEM and trust store the loader wrote are read back into a CaCertificate, which must
        // hold the same certificate as GlobalState.
        try (FileInputStream pem = app.openFileInput("lumen_ca_cert.pem");
             FileInputStream store = app.openFileInput("lumen_trust_store")) {
            byte[] data = new byte[8192];
            pem.read(data);
            CaCertificate stored = new CaCertificate(data, store);
            assertEquals(GlobalState.ca.getCertificate(), stored.getCertificate());
            // getBasicConstraints returns -1 for a certificate that is not a CA, so zero or more
            // shows the stored certificate is a CA.
            assertTrue(stored.getCertificate().getBasicConstraints() >= 0);
        }

        IntroHaystackActivityFourth last = Robolectric.buildActivity(IntroHaystackActivityFourth.class).setup().get();
        // The last page's button handler, called with a null view, must open MainActivity and
        // finish the tutorial.
        last.nextView(null);
        assertEquals(MainActivity.class.getName(), nextActivity(app, 1000).getComponent().getClassName());
        assertTrue(last.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToMain() throws Exception {
        // FIRST_BOOT false marks a later launch; commit writes it synchronously before the
        // dispatcher reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        Robolectric.buildActivity(DispatcherActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextActivity(app, 1000).getComponent().getClassName());
    }

    @Test
    public void installCaWritesACaThatLoadsBackTheSame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_BOOT", false).commit();
        // Setting up MainActivity must already have made a CA. The CA is then cleared, so
        // installCA has to load it back, and the result must equal the first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaCertificate made = GlobalState.ca;
        assertNotNull(made);
        GlobalState.ca = null;
        main.installCA(main, true);
        assertEquals(made.getCertificate(), GlobalState.ca.getCertificate());
    }

    @Test
    public void computeHashesServiceHashesInstalledApks() throws Exception {
        // A temporary file serves as the package's APK, so its size and MD5 are known to the test.
        java.io.File apk = java.io.File.createTempFile("app", ".apk");
        java.nio.file.Files.write(apk.toPath(), "not really an apk".getBytes());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.hashed";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildService(edu.berkeley.icsi.haystack.database.ComputeHashesService.class).create().startCommand(0, 1);
        // The map is polled with plain 50 ms sleeps for up to ten seconds, without idling the
        // looper, until the hash appears.
        long end = System.currentTimeMillis() + 10000;
        while (!GlobalState.APKsHashMap.containsKey("com.example.hashed") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Entries are pipe-separated: field 1 is the APK's size in bytes and field 2 the Base64
        // MD5 of its contents.
        String[] fields = GlobalState.APKsHashMap.get("com.example.hashed").split("\\|");
        assertEquals(String.valueOf(apk.length()), fields[1]);
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("MD5")
                .digest("not really an apk".getBytes())), fields[2]);
    }

    @Test
    public void apkHashesAreKeptAcrossRuns() {
        // An entry saved and reloaded must come back unchanged. Saving an empty map must then
        // leave nothing in the preferences file, so earlier entries are not kept.
        GlobalState.APKsHashMap.put("com.example.app", "3|2048|abc|123");
        AppPermissionDBUtils.saveHashes(app);
        GlobalState.APKsHashMap.clear();
        AppPermissionDBUtils.loadHashes(app);
        assertEquals("3|2048|abc|123", GlobalState.APKsHashMap.get("com.example.app"));
        GlobalState.APKsHashMap.clear();
        AppPermissionDBUtils.saveHashes(app);
        AppPermissionDBUtils.loadHashes(app);
        assertTrue(GlobalState.APKsHashMap.isEmpty());
        assertEquals(0, app.getSharedPreferences(edu.berkeley.icsi.haystack.procmonitor.Constants.HAYSTACK_APKS_HASHES, Context.MODE_PRIVATE).getAll().size());
    }
}
