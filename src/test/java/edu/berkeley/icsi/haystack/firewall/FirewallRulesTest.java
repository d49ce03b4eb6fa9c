/*
 * Checks that firewall rule changes survive a reload. Each test applies rules with
 * FirewallRules.updateRule, calls clear() to drop the in-memory rules, and calls loadRules to
 * rebuild them from what was saved. Only then does it ask isBlocked or isAppBlocked. install()
 * registers packages with Robolectric's package manager for the rules that name apps, and the
 * @After clear() keeps static rules from one test out of the next.
 */
package edu.berkeley.icsi.haystack.firewall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rule changes as the firewall screens make them, read back as the next start loads them. */
@RunWith(RobolectricTestRunner.class)
public class FirewallRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        FirewallRules.getAllRules().clear();
        FirewallRules.appFirewallRules.clear();
    }

    /**
     * Fills the package name both on the PackageInfo and on its ApplicationInfo before handing it
     * to the shadow package manager.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void allowingOneAppOnADomainBlockedForAllKeepsTheOthersBlockedAndIsSaved() {
        // One name is a prefix of the other, so an allow granted to com.example.app must not also
        // cover com.example.app.pro.
        install("com.example.app", "com.example.app.pro");
        FirewallRules.updateRule("ads.example.com", FirewallRules.WILDCARD, -1, FirewallRules.BLOCKED_FOR_ALL, app);
        FirewallRules.updateRule("ads.example.com", "com.example.app", FirewallRules.BLOCKED_FOR_ALL,
                FirewallRules.ALLOWED_FOR_APP, app);
        // the rules screen's save takes the other path
        FirewallRules.updateRule("cdn.example.com", FirewallRules.WILDCARD, -1, FirewallRules.BLOCKED_FOR_ALL, app);
        FirewallRules.updateRule("cdn.example.com", "com.example.app", app);
        // Dropping the in-memory rules here means the assertions below can only pass on the rules
        // loadRules reads back.
        clear();
        FirewallRules.loadRules(app);
        // Both domains must give the same result, whichever updateRule overload granted the allow.
        for (String domain : new String[] {"ads.example.com", "cdn.example.com"}) {
            assertFalse(domain, FirewallRules.isBlocked(domain, "com.example.app"));
            assertTrue(domain, FirewallRules.isBlocked(domain, "com.example.app.pro"));
        }
    }

    @Test
    public void allowingAnAppOnADomainWithoutRulesSavesTheEndOfItsAppWideBlock() {
        // The app is first blocked on every domain, then allowed on one domain with no rule of its
        // own; after the reload it is expected to be no longer blocked as a whole.
        FirewallRules.updateRule(FirewallRules.WILDCARD, "com.example.app", -1, FirewallRules.BLOCKED_ALL_FOR_APP, app);
        FirewallRules.updateRule("www.example.com", "com.example.app", -1, FirewallRules.ALLOWED_FOR_APP, app);
        clear();
        FirewallRules.loadRules(app);
        assertFalse(FirewallRules.isAppBlocked("com.example.app"));
    }
}
