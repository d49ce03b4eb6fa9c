package edu.berkeley.icsi.haystack.activities.appprofiletab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.arrayadapters.AppProfileFlowsListAdapter;
import edu.berkeley.icsi.haystack.database.containers.DomainProfile;
import edu.berkeley.icsi.haystack.database.containers.TrafficProfileEntryInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Lists an app's traffic grouped by second-level domain, with counters for volume, trackers and
 * blocked domains. A checkbox blocks or allows all of the app's domains at once.
 */
public class AppProfileFlowsTab extends Fragment {

	private static final String TAG = "Haystack.GUI.APPProf";

	ExpandableListView flowsListView;
	/**
	 * Static, and replaced each time FetchData completes. The dialogs call notifyDataSetChanged on
	 * whichever adapter was created last.
	 */
	public static AppProfileFlowsListAdapter listAdapter;

	private View rootView = null;

	private String packageName = "";
	private String appName = "";
	private int appCategory = -1;
	private TrafficProfileEntryInfo data = null;
	/**
	 * Stays null until the first FetchData reaches setData at the end of onPostExecute.
	 * checkBlockingStatus skips the blocked counter until then, and the block-all box does nothing.
	 */
	private Set<String> subdomains = null;
	private Context mContext = null;

	// debugs
	private static final boolean DEBUG = false;

	/**
	 * App identity is copied from static fields of AppProfileActivity when the fragment is
	 * constructed. Those fields must be set before the fragment is created.
	 */
	public AppProfileFlowsTab() {
		super();
		appCategory = AppProfileActivity.appCategory;
		appName = AppProfileActivity.appName;
		packageName = AppProfileActivity.packageName;
	}

	/**
	 * Creates and displays a prompt asking the user to confirm he wants to
	 * simultaneously allow all flows from an app. If the user confirms, all
	 * flows are allowed and also the appProfile is allowed. If the user
	 * does not confirm, no action is performed
	 *
	 * @param domains
	 *            a set with all the domains from this app
	 */
	private void allowAllDomains(final Set<String> domains) {

		// Opened only when the click left the checkbox unchecked.
		AlertDialog.Builder confirm = new AlertDialog.Builder(rootView.getContext());
		confirm.setTitle(R.string.allowAllTrafficConfirm);

		confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (String sd : domains) {
					// Each domain's current status is passed along with the new value, so
					// updateRule receives both the old and the new state.
					int status = FirewallRules.blockingStatus(sd, packageName);

					FirewallRules.updateRule(sd, packageName, status, 1, rootView.getContext());

				}

				// rule for the whole app
				FirewallRules.updateRule("*", packageName, -1, 11,
						rootView.getContext());

				Toast.makeText(rootView.getContext(), R.string.updatedBlockingStatus, Toast.LENGTH_LONG).show();
				// Update the number of blocked subdomains
				TextView totalBlocked = (TextView) rootView.findViewById(R.id.totalBlocked);
				// Set to 0 directly rather than recounted from the rules.
				totalBlocked.setText(StringUtils.formatLong(0));

				// update fields according to the dialog
				listAdapter.notifyDataSetChanged();

			}
		});

		confirm.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining re-checks the box, because the click that opened this dialog had
				// unchecked it.
				Toast.makeText(rootView.getContext(), R.string.noChanges, Toast.LENGTH_LONG).show();
				((CheckBox) rootView.findViewById(R.id.blockAllBox)).setChecked(true);

			}
		});

		// The dialog cannot be dismissed with back or an outside tap. Without this, it could close
		// through neither button, leaving the checkbox out of step with the rules.
		confirm.setCancelable(false);
		confirm.show();
	}

	/**
	 * Creates and displays a prompt asking the user to confirm he wants to
	 * simultaneously block all flows from an app. If the user confirms, all
	 * flows are blocked and also the appProfile is blocked. If the user
	 * does not confirm, no action is performed
	 *
	 * @param domains
	 *            a set with all the domains from this app
	 */
	private void blockAllDomains(final Set<String> domains) {

		// Opened only when the click left the checkbox checked.
		AlertDialog.Builder confirm = new AlertDialog.Builder(rootView.getContext());

		confirm.setTitle(R.string.blockAllTrafficConfirm);
		confirm.setMessage(R.string.blockAlertMessage);

		confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (String sd : domains) {
					int status = FirewallRules.blockingStatus(sd, packageName);
					FirewallRules.updateRule(sd, packageName, status, 2, rootView.getContext());

				}

				// rule for the whole app
				FirewallRules.updateRule("*", packageName, -1, 10,
						rootView.getContext());

				Toast.makeText(rootView.getContext(), R.string.updatedBlockingStatus, Toast.LENGTH_LONG).show();
				// Update the number of blocked subdomains
				TextView totalBlocked = (TextView) rootView.findViewById(R.id.totalBlocked);
				// Every domain of the app is shown as blocked without recounting.
				totalBlocked.setText(StringUtils.formatLong(domains.size()));

				// update fields according to the dialog
				listAdapter.notifyDataSetChanged();

			}
		});

		confirm.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining unchecks the box again, undoing the click that opened this dialog.
				Toast.makeText(rootView.getContext(), R.string.noChanges, Toast.LENGTH_LONG).show();
				((CheckBox) rootView.findViewById(R.id.blockAllBox)).setChecked(false);

			}
		});

		confirm.setCancelable(false);
		confirm.show();
	}

	/**
	 * Returns the number of blocked subdomains
	 *
	 * @param domains
	 *            the subdomains to check
	 * @param packageName
	 *            the packageName of this app
	 * @return the number of blocked subdomains
	 */
	public static int countBlockedSubdomains(Set<String> domains, String packageName) {

		int blockedSubdomains = 0;
		for (String sd : domains) {
			int status = FirewallRules.blockingStatus(sd, packageName);

			// statuses from 2 upwards count as blocked
			if (status >= 2) {
				blockedSubdomains++;
			}
		}

		return blockedSubdomains;
	}

	/**
	 * Updates the UI elements that are related to the blocking state of this
	 * app.
	 */
	public void checkBlockingStatus() {

		CheckBox blockBox = (CheckBox) rootView.findViewById(R.id.blockAllBox);

		// The checkbox mirrors the app-wide rule, not the per-domain rules.
		if (FirewallRules.isAppBlocked(packageName)) {
			blockBox.setChecked(true);
		} else {
			blockBox.setChecked(false);
		}

		if (subdomains != null) {

			// refresh the counter of blocked subdomains
			int counter = countBlockedSubdomains(subdomains, packageName);

			TextView totalBlocked = (TextView) rootView.findViewById(R.id.totalBlocked);
			totalBlocked.setText(StringUtils.formatLong(counter));

		}

	}

	/**
	 * An OnClick listener for the checkbox related to app blocking. This method
	 * will trigger the dialog.
	 *
	 * @param view
	 *            - checkbox set to either checked, unchecked
	 */
	public void onBlockButtonClicked(View view) {
		// Until the first load sets the domains, the click is undone and nothing is asked.
		if (subdomains == null) {
			((CheckBox) view).setChecked(!((CheckBox) view).isChecked());
			return;
		}
		if (((CheckBox) view).isChecked()) {
			blockAllDomains(subdomains);

		} else {

			allowAllDomains(subdomains);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_appprofile_flows, container, false);

		// The list and counters are filled later, in onPostExecute. The checkbox state below is
		// set right away from the loaded rules.
		final FetchData df = new FetchData(mContext, packageName, appName, appCategory, rootView);

		df.execute();

		// define the listener for the checkbox
		CheckBox blockBox = (CheckBox) rootView.findViewById(R.id.blockAllBox);

		blockBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBlockButtonClicked(v);

			}
		});

		// Set the status to this app
		boolean isBlocked = FirewallRules.isAppBlocked(packageName);

		if (isBlocked == false) {
			blockBox.setChecked(false);
		} else {
			blockBox.setChecked(true);
		}

		return rootView;
	}

	/**
	 * Loads the app's traffic profile off the UI thread. onPostExecute rebuilds the adapter,
	 * counters and listeners, then publishes the domain set to the fragment.
	 */
	class FetchData extends AsyncTask<String, Void, Object> {

		private String mPackageName = "";
		private String mAppName = "";
		private Context mContext = null;
		private int mCategory = -1;
		/**
		 * Inside onPostExecute, the local variable of the same name shadows this field until the
		 * this-qualified assignments near the end.
		 */
		private int blockedSubdomains;
		private View mView;
		
		public FetchData(Context context, String packageName, String appName, int category, View view) {
			mPackageName = packageName;
			mAppName = appName;
			mContext = context;
			mCategory = category;

			mView = view;
		}

		private void setData(Set<String> domainSet) {
			AppProfileFlowsTab.this.subdomains = domainSet;
		}

		protected TrafficProfileEntryInfo loadTrafficStats(String... p) {
			return PassiveTrafficDBUtils.getTrafficStatsPerApp(mContext, mPackageName, mAppName, mCategory);
		}

		@Override
		protected void onPostExecute(Object o) {
			TrafficProfileEntryInfo profile = (TrafficProfileEntryInfo) o;
			flowsListView = (ExpandableListView) AppProfileFlowsTab.this.rootView.findViewById(R.id.lvExp);

			flowsListView.invalidateViews();

			listAdapter = new AppProfileFlowsListAdapter(mContext, appName, packageName, profile.getTotalVolume(),
					profile.getFlowsGroupedBySLD().keySet(), profile.getFlowsGroupedBySLD());

			listAdapter.notifyDataSetChanged();

			flowsListView.setAdapter(listAdapter);

			TreeMap<String, TreeSet<DomainProfile>> domainProfiles = profile.getFlowsGroupedBySLD();

			// HashSet, so a domain appearing under several second-level groups is counted once.
			Set<String> domainSet = new HashSet<String>();

			int blockedSubdomains = 0;
			int blockedAdTrackers = 0;
			// get domains for this app profile
			for (Map.Entry<String, TreeSet<DomainProfile>> entry : domainProfiles.entrySet()) {

				String key = entry.getKey();
				TreeSet<DomainProfile> value = entry.getValue();

				Iterator<DomainProfile> it = value.iterator();

				while (it.hasNext()) {

					DomainProfile domain = it.next();

					domainSet.add(domain.getDomain());

					int status = FirewallRules.blockingStatus(domain.getDomain(), mPackageName);

					// Same threshold as countBlockedSubdomains. Trackers are counted only among
					// domains already counted as blocked.
					if (status >= 2) {
						blockedSubdomains++;

						if (domain.isTracker()) {
							blockedAdTrackers++;
						}

					}

				}

			}

			String volumeStr = StringUtils.formatVolume(profile.getTotalVolume());

			TextView totalVolume = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.totalVolumeValue);

			totalVolume.setText(volumeStr);

			TextView totalTrackers = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.totalTrackersValue);

			totalTrackers.setText(StringUtils.formatLong(profile.getTotalTrackers()));
			TextView trackerOverhead = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.trackingOverheadValue);
			trackerOverhead.setText(StringUtils.formatDecimal(profile.getAdAndAnalyticsRatio()) + "%");
			TextView totalDomains = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.totalDomains);

			// Counts second-level groups, not the individual domains gathered in domainSet.
			totalDomains.setText(StringUtils.formatLong(profile.getFlowsGroupedBySLD().keySet().size()));

			TextView totalBlocked = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.totalBlocked);
			totalBlocked.setText(StringUtils.formatLong(blockedSubdomains));
			
			TextView totalBlockedTrackers = (TextView) AppProfileFlowsTab.this.rootView.findViewById(R.id.totalTrackersBlocked);
			totalBlockedTrackers.setText(StringUtils.formatLong(blockedAdTrackers));

			final SwipeRefreshLayout flowsRefresh = ((SwipeRefreshLayout) AppProfileFlowsTab.this.rootView.findViewById(R.id.appProfileFlowsFragmentRefresh));

			// Registered again on every completion, replacing the previous listener. A refresh
			// reuses the fragment's own package, name and category.
			flowsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {

					final FetchData df = new FetchData(mContext, packageName, appName, appCategory, rootView);

					df.execute();

				}
			});

			flowsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView plv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					boolean topRow = false;
					// Pull-to-refresh is allowed only when the first row is fully at the top, or
					// the list is empty. Otherwise a downward swipe mid-list would start a reload.
					if ((flowsListView != null) && (flowsListView.getChildCount() > 0)) {
						boolean firstItemVisible = (flowsListView.getFirstVisiblePosition() == 0);
						boolean topOfFirstItemVisible = (flowsListView.getChildAt(0).getTop() == 0);
						topRow = firstItemVisible && topOfFirstItemVisible;
					} else if ((flowsListView != null) && (flowsListView.getChildCount() == 0)) {
						topRow = true;
					}

					// enabled only when scrolled to top
					((SwipeRefreshLayout) AppProfileFlowsTab.this.rootView.findViewById(R.id.appProfileFlowsFragmentRefresh)).setEnabled(topRow);

				}
			});

			// When the whole app is blocked, every domain is shown as blocked, whatever its own
			// rule. For example, 5 domains with 2 blocked individually show 5. Otherwise the count
			// from the loop above stays displayed.
			if (FirewallRules.isAppBlocked(packageName)) {

				this.blockedSubdomains = domainSet.size();
				totalBlocked.setText(StringUtils.formatLong(this.blockedSubdomains));
			} else {
				this.blockedSubdomains = countBlockedSubdomains(domainSet, mPackageName);

			}

			listAdapter.notifyDataSetChanged();
			flowsListView.forceLayout();
			// Published last, so onBlockButtonClicked and checkBlockingStatus see the domains only
			// after the list and counters are in place.
			setData(domainSet);

			flowsRefresh.setRefreshing(false);
		}

		@Override
		protected Object doInBackground(String... p) {
			return loadTrafficStats(p);
		}

		@Override
		protected void onPreExecute() {

			// The spinner starts here and is cleared at the end of onPostExecute.
			SwipeRefreshLayout flowsRefresh = ((SwipeRefreshLayout) mView.findViewById(R.id.appProfileFlowsFragmentRefresh));
			flowsRefresh.setRefreshing(true);

		}

	}
}
