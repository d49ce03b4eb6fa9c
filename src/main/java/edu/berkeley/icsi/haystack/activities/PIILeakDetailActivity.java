/*
 * Shows one app's personal-data leaks: it reads the leaked data types and, for each type, the
 * entries that sent it, then fills an expandable list and three counters. Each entry's sink
 * hostname is collected, reduced to its top private domain and checked against the tracker list.
 * Firewall rules load in the background while this runs, and a data upload starts once the screen
 * is built.
 */
package edu.berkeley.icsi.haystack.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.PiiAppTopLevelListAdapter;
import edu.berkeley.icsi.haystack.database.UploadDataAsyncTask;
import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.utils.DomainManipulation;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PIILeakDetailActivity extends AppCompatActivity{

	private static final String TAG = "Haystack.GUI.ActivityPIILeakDetail";
	
	public static final String APP_NAME_BUNDLE = "app_name";

	public static final String PACKAGE_BUNDLE = "package_name";
	
	private String packageName = "";
	
	private String appName = "";

	/*Handlers for the UI elements*/
	ExpandableListView leaksListView;

	/**The remaining fields of this class represent data gathered from the PII leaks DB*/
	List<String> piiLeakApps;
	//Key = PII, Value = list of PrivacyEntry leaking that PII
	HashMap<String , List<PrivacyEntry>> destinationsPerPII;

	/**
	 * Sorted set of full sink hostnames, so repeated hosts count once in the domains total.
	 */
	private Set<String> domains = new TreeSet<String>();
	
	/**
	 * Holds the reduced domain names that the tracker list flags, not the full hostnames.
	 */
	private Set<String> trackers = new TreeSet<String>();
	
	PiiAppTopLevelListAdapter leakAdapter;
	

	/**
	 * Preparing the list data
	 */
	private void preparePIIListData() {
		// One element per leaked data type; its size is the total leaks figure shown.
		piiLeakApps = PrivacyDBUtils.getPIILeaksForApp(this,packageName);
		// Keyed by the types just read, so this call depends on the line above.
		destinationsPerPII = PrivacyDBUtils.getDestinationPerPII(this,packageName, piiLeakApps);
		
		Set<Map.Entry<String, List<PrivacyEntry>>> s = destinationsPerPII.entrySet();
		
		for ( Map.Entry<String, List<PrivacyEntry>> e : s ){
			List<PrivacyEntry> l = e.getValue();
			
			for ( PrivacyEntry pi : l ){
				String domain = pi.sink_dns_fqdn;
				
				domains.add(domain);
				
				try {
					
					// If reduction throws, the full hostname is kept and the tracker check runs on
					// that instead.
					domain = DomainManipulation.getTopPrivateDomain(domain);
				} catch ( Exception ex ){ }
				
				// Example: entries for a.ads.example.com and b.ads.example.com add two names to
				// domains, but only example.com to trackers if it is flagged, giving counts 2 and
				// 1.
				if ( TrackerList.isTracker(domain)){
					trackers.add(domain);
				}
				
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getBaseContext();
		
		setContentView(R.layout.activity_piidetails_view);

		Bundle extras = getIntent().getExtras();
		packageName = extras.getString(PACKAGE_BUNDLE);
		appName = extras.getString(APP_NAME_BUNDLE);
		
		//Loading the firewall rules in the background
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Uses the shared thread pool rather than the default serial executor, so this
				// load runs alongside the database reads below.
				FirewallRules.loadRules(context);
				return null;
			}
		};

	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    
		// Runs on the UI thread before any view is filled, because the counters read the sets it
		// fills.
		preparePIIListData();
		
		// With no leaks a message is shown and the activity is asked to finish.
		if ( piiLeakApps.size() == 0 ){			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPIIDetected),Toast.LENGTH_LONG).show();
			finish();
		}
		
		ImageView appIcon = (ImageView) findViewById(R.id.appIcon);
		TextView appNameView = (TextView) findViewById(R.id.appName);

		appIcon.setImageDrawable(PackageNameUtils.getAppIcon(packageName, this));
		appNameView.setText(appName);

		
		leaksListView = (ExpandableListView)findViewById(R.id.lvExp);
		
		// The adapter gets the type list as groups and the per-type map as children.
		leakAdapter = new PiiAppTopLevelListAdapter(this, piiLeakApps, destinationsPerPII);
		
		leaksListView.setAdapter(leakAdapter);
		
		TextView totalLeaksValue = (TextView) findViewById(R.id.totalLeaksValue);
		totalLeaksValue.setText(StringUtils.formatLong(piiLeakApps.size()));
		
		TextView totalDomainsValue = (TextView) findViewById(R.id.totalDomainsValue);
		totalDomainsValue.setText(StringUtils.formatLong(domains.size()));
		
		TextView totalTrackersValue = (TextView) findViewById(R.id.totalTrackersValue);
		totalTrackersValue.setText(StringUtils.formatLong(trackers.size()));
		
		//Allow activity to register clicks on ActionBar icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Sending automatically the data 
		UploadDataAsyncTask uploadTask = new UploadDataAsyncTask(getBaseContext());
		// Started last, after the screen is populated, on the default executor.
		uploadTask.execute();
	}
	
	

}
