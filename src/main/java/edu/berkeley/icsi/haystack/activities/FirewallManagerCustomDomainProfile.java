/*
 * Shows one domain's firewall profile from a FirewallDomainStatus passed as the serializable extra
 * "DOMAINSTATUS". The profile covers the name, tracker markers, app and subdomain counts, blocking
 * percentage and a per-FQDN list. onCreate also folds the blocking percentage into a three-value
 * blockingLevelState. refresh() loads a new status from PassiveTrafficDBUtils into the same intent
 * and recreates the activity, so onCreate draws it again.
 */
package edu.berkeley.icsi.haystack.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.FirewallManagerFQDNAdapter;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

public class FirewallManagerCustomDomainProfile extends AppCompatActivity {

    private static final String TAG = "Haystack.UI.FirewallDom";
    private static final boolean DEBUG = true;

    public final static String SLD = "SLD";

    TextView domainNameView = null;
    ImageView trackerIcon = null;
    TextView trackerHeader = null;

    TextView totalAppsView = null;
    TextView totalSubdomainsView = null;
    TextView blockingPercentageView = null;
    ListView fqdnsListView;

    /**
     * Static, so it outlives instances; refresh() reads it to reload the status for the same
     * domain.
     */
    private static String sld;

	/**
	 * 0 means no blocking, 2 full blocking, 1 anything in between.
	 */
	int blockingLevelState = 0;
	int pendingBlockingLevel = 0;

	FirewallDomainStatus domainStatus = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_manager_domain_custom);

        getBaseContext();
        
        
        // onCreate requires this extra; FirewallManagerDomainProfile supplies it when opening this
        // screen.
        domainStatus = (FirewallDomainStatus) getIntent().getSerializableExtra("DOMAINSTATUS");
        sld = domainStatus.getSld();

        Log.i(TAG, "SHOWING FIREWALL PROFILE FOR DOMAIN: " + sld);

        domainNameView = (TextView) findViewById(R.id.firewall_domain_name);
        trackerHeader = (TextView) findViewById(R.id.isTrackerHeader);
        trackerIcon = (ImageView) findViewById(R.id.trackerIcon);

		totalAppsView = (TextView) findViewById(R.id.totalAppsValue);
        totalSubdomainsView = (TextView) findViewById(R.id.totalSubdomainsValue);
        blockingPercentageView = (TextView) findViewById(R.id.blockingPercentageValue);
        fqdnsListView = (ListView) findViewById(R.id.fqdnsListView);
        // One row per entry of the status's FQDN info.
        fqdnsListView.setAdapter(new FirewallManagerFQDNAdapter(this, domainStatus.getFqdnInfo()));

        domainNameView.setText(domainStatus.getSld());
        // The tracker icon and header are hidden unless the domain is marked as a tracker.
        if (!domainStatus.getTracker()) {
            trackerIcon.setVisibility(android.view.View.GONE);
            trackerHeader.setVisibility(android.view.View.GONE);
        }

		totalAppsView.setText(StringUtils.formatLong(domainStatus.getConnectingApps()));
        totalSubdomainsView.setText(StringUtils.formatLong(domainStatus.getNumberSubdomains()));
        // The formatted percentage gets a literal "%" suffix.
        blockingPercentageView.setText(StringUtils.formatDecimal(domainStatus.getBlockingLevel()) + "%");

		blockingLevelState = 0;
		pendingBlockingLevel = 0;

		// Exact float comparisons: 0.0 gives 0, 100.0 gives 2, and any other value, for example
		// 37.5, gives 1.
		if (domainStatus.getBlockingLevel() == 0.0f) {
			// no blocking
			blockingLevelState = 0;

		} else if (domainStatus.getBlockingLevel() == 100.0f) {
			// 100 % blocking (all domains on that second level are blocked)
			blockingLevelState = 2;
		} else {
			blockingLevelState = 1;
		}

    }

    /** Reads the domain's status again, after its firewall rules changed, and shows it. */
    public void refresh() {
        // The extra is overwritten before recreate(), which reuses this intent, so the new
        // onCreate reads the freshly loaded status.
        getIntent().putExtra("DOMAINSTATUS", PassiveTrafficDBUtils.getFirewallStatusForDomain(this, sld));
        recreate();
    }
}
