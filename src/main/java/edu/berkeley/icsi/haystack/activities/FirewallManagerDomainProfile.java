/*
 * Shows one second-level domain, named by the SLD extra, and lets the user change its blocking
 * level. Every onResume starts FetchData, which reads the FirewallDomainStatus in the background
 * and then fills the views in onPostExecute. That step fills the tracker markers, a three-step
 * SeekBar, an expandable list of FQDNs with their apps, and the update button. The button opens
 * FirewallManagerCustomDomainProfile for the partial level or an unchanged choice. Otherwise it
 * asks for confirmation; OK writes the rule with FirewallRules.updateSLDBlockRule and reloads.
 * initialBlockingLevel and selectedBlockingLevel are shared between onPostExecute and these
 * listeners.
 */
package edu.berkeley.icsi.haystack.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.FirewallRulesAdapter;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.firewall.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirewallManagerDomainProfile extends AppCompatActivity {

    private static final String TAG = "Haystack.UI.FirewallDom";
    private static final boolean DEBUG = true;

    /**
     * Intent extra key for the domain; FirewallManager uses it when opening this screen.
     */
    public final static String SLD = "SLD";

    TextView domainNameView = null;
    ImageView trackerIcon = null;
    TextView trackerHeader = null;

    ExpandableListView rulesListView = null;

    FirewallRulesAdapter rulesAdapter = null;

    SeekBar blockingSeekBar = null;
    Button updateButton = null;
	/**
	 * Loaded level on the bar's scale: 0 none, 1 partial, 2 full.
	 */
	int initialBlockingLevel = 0;
	/**
	 * The user's choice on the listener's scale 0, 1 or 3, where 3 stands for the bar's right end.
	 */
	int selectedBlockingLevel = 0;


    /**
     * Static so the background task reads it through the outer class; set from the intent in each
     * onCreate.
     */
    private static String sld;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firewall_manager_domain);

        sld = getIntent().getStringExtra(SLD);

        Log.i(TAG, "SHOWING FIREWALL PROFILE FOR DOMAIN: " + sld);

        domainNameView = (TextView) findViewById(R.id.firewall_domain_name);
        trackerHeader = (TextView) findViewById(R.id.isTrackerHeader);
        trackerIcon = (ImageView) findViewById(R.id.trackerIcon);
        rulesListView = (ExpandableListView) findViewById(R.id.listViewRules);

        blockingSeekBar = (SeekBar) findViewById(R.id.seekBar);
        updateButton = (Button) findViewById(R.id.updateButton);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen comes back, for example after the custom profile or a
        // dialog closes, so the bar and list match the stored rules.
        new FetchData(FirewallManagerDomainProfile.this).execute();
    }

    class FetchData extends AsyncTask<String, Void, Object> {

        private Context mContext = null;
        private ProgressDialog ringProgressDialog = null;

        public FetchData(Context context) {
            mContext = context;
            ringProgressDialog = new ProgressDialog(mContext);
        }

        @SuppressLint("LongLogTag")
        protected FirewallDomainStatus loadDomainStatus(String... urls) {

            Log.i(TAG, "Async task invoked");
            // Runs on the worker thread and reads the static sld.
            return PassiveTrafficDBUtils.getFirewallStatusForDomain(mContext, sld);
        }

        @SuppressLint("LongLogTag")
        protected Object doInBackground(String... urls) {
            return loadDomainStatus(urls);
        }

        @SuppressLint("LongLogTag")
        protected void onPostExecute(Object resultObj) {

            Log.i(TAG, "AsyncTask finished data collection.");

            Log.i(TAG, "AsyncTask finished data collection.");

            // The status is declared final because the button and dialog listeners below capture
            // it.
            final FirewallDomainStatus status = (FirewallDomainStatus) resultObj;

            domainNameView.setText(status.getSld());
            if (!status.getTracker()) {
                trackerIcon.setVisibility(android.view.View.GONE);
                trackerHeader.setVisibility(android.view.View.GONE);
            }



			initialBlockingLevel = 0;
			selectedBlockingLevel = 0;

			// Same mapping as the custom profile: exactly 0.0 gives 0, exactly 100.0 gives 2, any
			// other value gives 1.
			if (status.getBlockingLevel() == 0.0f) {
				// no blocking
				initialBlockingLevel = 0;

			} else if (status.getBlockingLevel() == 100.0f) {
				// 100 % blocking (all domains on that second level are blocked)
				initialBlockingLevel = 2;
			} else {
				initialBlockingLevel = 1;
			}
			// The loaded level on the listener's scale, where bar position 2 is level 3.
			selectedBlockingLevel = (initialBlockingLevel == 2) ? 3 : initialBlockingLevel;

			// Set before the listener is attached, so this initial position does not change
			// selectedBlockingLevel, which stays the loaded level.
			blockingSeekBar.setProgress(initialBlockingLevel);
			// Each reload replaces the previous listener, so only one is active.
			blockingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					Log.i(TAG,"Changed bar value from: " + initialBlockingLevel + " to " + progress);

					// Bar positions map as 0→0, 1→1, 2→3; for example dragging to the right end
					// stores 3, which is the value later passed to updateSLDBlockRule.
					if (progress == 2) {
						selectedBlockingLevel = 3;
					} else {
						selectedBlockingLevel = progress;
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

            // Every subdomain must have an entry in getFqdnInfo(); the inner loop calls
            // getAppList() on the looked-up value directly.
            List<String> fqdns = new ArrayList<>(status.getSubdomains());
            HashMap<String, List<AppInfo>> appsByFqdn = new HashMap<>();
            for (String fqdn : fqdns) {
                List<AppInfo> apps = new ArrayList<>();
                for (FirewallDomainStatus.FirewallAppStatus app : status.getFqdnInfo().get(fqdn).getAppList()) {
                    apps.add(new AppInfo(app.getAppName(), app.getPackageName()));
                }
                appsByFqdn.put(fqdn, apps);
            }
            rulesAdapter = new FirewallRulesAdapter(mContext, fqdns, appsByFqdn, true);
            rulesListView.setAdapter(rulesAdapter);


            // The click listener is re-registered on each reload, so it always captures the latest
            // status.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Partial level 1, or a value equal to the loaded state, opens the custom
					// profile. Any other choice asks for confirmation first. initialBlockingLevel
					// uses 0–2, while selectedBlockingLevel uses 0, 1 and 3, so 3 is compared as 2.
					if ((selectedBlockingLevel == 3 ? 2 : selectedBlockingLevel) == initialBlockingLevel || selectedBlockingLevel == 1) {
						Intent intent = new Intent(mContext,FirewallManagerCustomDomainProfile.class);
						intent.putExtra("DOMAINSTATUS",status);
						mContext.startActivity(intent);
					} else {

						// Example: loaded level 0 and the bar moved to the right end gives
						// selected 3, compared as 2 against 0, so this dialog opens.
						AlertDialog alert = new AlertDialog.Builder(mContext).create();

						alert.setTitle("Alert");

						final String action = mContext.getResources().getString(R.string.allowDialog);
						final String blockAction = mContext.getResources().getString(R.string.blockDialog);

						// A selected value of 3 (or 2) uses the block wording; 0 uses the allow
						// wording.
						alert.setMessage(mContext.getResources().getString(R.string.alertDialogFirewallChange1)
								+ " " + ((selectedBlockingLevel == 3 || selectedBlockingLevel == 2) ? blockAction : action)
								+ " " + mContext.getResources().getString(R.string.alertDialogFirewallChange2)
								+ " " + sld  + "?");



						alert.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel reloads, which puts the bar back at the stored level
								// instead of leaving the unconfirmed choice shown.
								new FetchData(mContext).execute();
								dialog.dismiss();
							}
						});

						alert.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Applies the chosen level (0 or 3) to every subdomain of the
								// status, then reloads so the screen shows the result.
								FirewallRules.updateSLDBlockRule(status.getSubdomains(), selectedBlockingLevel, mContext);
								new FetchData(mContext).execute();
								dialog.dismiss();
							}

						});
						alert.show();
					}
                }
            });

            // The dialog may not be showing if show() failed in onPreExecute.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
        }

        protected void onPreExecute() {
            // Errors while showing the dialog are logged and ignored; loading continues without
            // it.
            try {
                ringProgressDialog.setTitle(mContext.getResources().getString(R.string.pleaseWait));
                ringProgressDialog.setMessage(mContext.getResources().getString(R.string.loadingData));

                ringProgressDialog.show();
            } catch (Exception e) {
                Log.i("HAYSTACK", "Exception " + e.getMessage(), e);
            }
        }
    }

}
