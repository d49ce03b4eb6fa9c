package edu.berkeley.icsi.haystack.activities.appprofiletab;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.arrayadapters.PiiAppTopLevelListAdapter;
import edu.berkeley.icsi.haystack.database.containers.AppProfilePIILeaksInfo;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

/**
 * Shows one app's PII leaks, with counts of leak types, destination domains and trackers. A swipe
 * on the list reloads them.
 */
public class AppProfileLeaksTab extends Fragment {

	private static final String TAG = "Haystack.GUI.APPProf";

	/** Handler for the UI list */
	ExpandableListView leaksListView;

	/**
	 * The handler for an adapter that will connect the UI with the list. This
	 * list will contain the PII leaks data.
	 */
	PiiAppTopLevelListAdapter leaksAdapter;

	private String packageName = "";
	private String appName = "";
	private int appCategory = -1;
	private AppProfilePIILeaksInfo data = null;
	private Context mContext = null;
	private View rootView = null;

	// debugs
	private static final boolean DEBUG = false;

	/**
	 * Default constructor that gets parameters directly from {@link AppProfileActivity}
	 */
	public AppProfileLeaksTab() {
		// App identity comes from the static fields of AppProfileActivity, which must already be
		// set when the fragment is constructed.
		super();
		appCategory = AppProfileActivity.appCategory;
		appName = AppProfileActivity.appName;
		packageName = AppProfileActivity.packageName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_appprofile_leaks, container, false);

		// The first load starts as soon as the view exists. Each swipe starts another FetchData
		// with the same parameters.
		FetchData df = new FetchData(mContext, packageName, appName, appCategory, rootView);

		df.execute();

		SwipeRefreshLayout leaksRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.appProfileLeaksFragmentRefresh);

		leaksRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				FetchData df = new FetchData(mContext, packageName, appName, appCategory, rootView);
				df.execute();

			}
		});

		// Cast to ListView here and to ExpandableListView in onPostExecute. Both casts hold
		// because ExpandableListView is a ListView.
		final ListView listView = (ListView) rootView.findViewById(R.id.lvExp);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Refresh is enabled only when the first row sits exactly at the top, or there are
				// no rows. This stops a swipe down mid-list from reloading.
				boolean topRow = false;
				if ((listView != null) && (listView.getChildCount() > 0)) {
					boolean firstItemVisible = (listView.getFirstVisiblePosition() == 0);
					boolean topOfFirstItemVisible = (listView.getChildAt(0).getTop() == 0);
					topRow = firstItemVisible && topOfFirstItemVisible;
				} else if ((listView != null) && (listView.getChildCount() == 0)) {
					topRow = true;
				}

				// enabled only when scrolled to top
				((SwipeRefreshLayout) rootView.findViewById(R.id.appProfileLeaksFragmentRefresh)).setEnabled(topRow);

			}
		});

		return rootView;
	}

	/**
	 * Class in charge to fetch data in the background and to update the
	 * interface with the fetched data.
	 */
	class FetchData extends AsyncTask<String, Void, Object> {

		private String mPackageName = "";
		private String mAppName = "";
		private Context mContext = null;
		private int mCategory = -1;
		private View mView;

		/**
		 * Default constructor for this class, which will be in charge to update
		 * the interface with the fetched PII-leaks data.
		 * 
		 * @param context
		 *            the context from the parent activity
		 * @param packageName
		 *            the package name of the app to fetch data for.
		 * @param appName
		 *            the app name
		 * @param category
		 *            - the category for this app
		 * @param view
		 *            the current fragment view or parent view for this
		 *            activity.
		 */
		public FetchData(Context context, String packageName, String appName, int category, View view) {
			mPackageName = packageName;
			mAppName = appName;
			mContext = context;
			mCategory = category;
			mView = view;
		}

		protected AppProfilePIILeaksInfo loadLeaksProfile(String... p) {
			return PrivacyDBUtils.createAppPIILeaksProfile(mContext, mPackageName, mAppName);
		}

		@Override
		protected Object doInBackground(String... p) {
			return loadLeaksProfile(p);
		}

		@Override
		protected void onPostExecute(Object o) {
			AppProfilePIILeaksInfo data = (AppProfilePIILeaksInfo) o;

			leaksListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);

			// A new adapter is built on every load, so a refresh replaces the whole list.
			leaksAdapter = new PiiAppTopLevelListAdapter(mContext, data.getLeakTypes(), data.getAppLeaks());
			leaksListView.setAdapter(leaksAdapter);

			TextView totalLeaksValue = (TextView) rootView.findViewById(R.id.totalLeaksValue);
			// The total shows distinct leak types, not individual leak records.
			totalLeaksValue.setText(StringUtils.formatLong(data.getLeakTypes().size()));

			TextView totalDomainsValue = (TextView) rootView.findViewById(R.id.totalDomainsValue);
			totalDomainsValue.setText(StringUtils.formatLong(data.getDomains().size()));

			TextView totalTrackersValue = (TextView) rootView.findViewById(R.id.totalTrackersValue);
			totalTrackersValue.setText(StringUtils.formatLong(data.getTrackers().size()));

			((SwipeRefreshLayout) rootView.findViewById(R.id.appProfileLeaksFragmentRefresh)).setRefreshing(false);
		}

		@Override
		protected void onPreExecute() {

			// Uses the view passed in, because it runs before onPostExecute. The spinner is
			// cleared at the end of onPostExecute.
			SwipeRefreshLayout leaksRefresh = ((SwipeRefreshLayout) mView.findViewById(R.id.appProfileLeaksFragmentRefresh));
			leaksRefresh.setRefreshing(true);

		}

	}
}
