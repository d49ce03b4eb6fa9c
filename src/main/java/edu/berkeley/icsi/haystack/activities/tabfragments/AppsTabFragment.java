/*
 * Loads the list of apps with recorded traffic, plus the total flow and tracker counts, from
 * PassiveTrafficDBUtils on a background AsyncTask, then fills the apps tab with them. onCreateView
 * inflates the layout, starts the first load and wires pull-to-refresh to start a new task. A
 * scroll listener lets the swipe gesture work only when the list sits at its very top.
 * onPostExecute binds a PIIDetailExpandableArrayAdapter, makes a row tap open AppProfileActivity
 * and makes the search box filter the adapter. The adapter is kept in leakadapter so the lifecycle
 * callbacks can redraw it without reloading.
 */
package edu.berkeley.icsi.haystack.activities.tabfragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.arrayadapters.PIIDetailExpandableArrayAdapter;
import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.database.TrackingProfile;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.List;

/**
 * Tab listing apps with recorded traffic, plus totals for apps, flows and trackers. Building its
 * view sets GlobalState.CURRENT_TAB to MainActivity.APPS_TAB. Pull-to-refresh reloads everything from the passive
 * traffic database.
 */
public class AppsTabFragment extends Fragment {

	private static final String TAG = "HAYSTACK_FRAGMENT";
	/**
	 * Constant false, so every DEBUG-guarded log in this class is skipped.
	 */
	private static final Boolean DEBUG = false;
	private Context mContext = null;
	/**
	 * Holds only the task started by displayListViewApps; refresh tasks are created without being
	 * stored here, so cancelAsyncTasks reaches only that first task.
	 */
	private FetchAppsTabData asyncTask = null;
	/**
	 * Null until a load returns at least one app, which is why onResume, onStart and
	 * onViewStateRestored check it before use.
	 */
	private PIIDetailExpandableArrayAdapter leakadapter;
	private int index;

	/**
	 * Updates list of applications
	 *
	 * @param context
	 * @param v
	 */

	private void displayListViewApps(Context context, View v) {
		asyncTask = new FetchAppsTabData(context, v);
		asyncTask.execute();
	}

	/**
	 * The apps, totalFlows and totalTrackers fields are written in doInBackground on a worker
	 * thread and read in onPostExecute on the UI thread; AsyncTask orders the two, so no locking
	 * is needed.
	 */
	private class FetchAppsTabData extends AsyncTask<Void, Void, Object> {

		private static final String TAG = "Haystack.FD.AsyncApps";
		TrackingProfile profile = null;
		private Context mContext;
		private View mView;
		List<HaystackPackageInfo> apps = null;

		long totalFlows = 0;
		long totalTrackers = 0;

		private FetchAppsTabData(Context context, View v) {
			mContext = context;
			mView = v;
		}

		/**
		 * Runs the three database queries in sequence and leaves their results in the task's
		 * fields; the return value is always null, and onPostExecute ignores it.
		 */
		protected Void loadAppData(Void... v) {
			apps = PassiveTrafficDBUtils.getAppList(mContext);

			totalFlows = PassiveTrafficDBUtils
					.getTotalFlowsRecorded(mContext);

			totalTrackers = PassiveTrafficDBUtils
					.getTotalNumberTrackers(mContext);

			return null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			return loadAppData(params);
		}

		@Override
		protected void onPostExecute(Object result) {

			// A null or empty list only shows a toast: the totals, the list and the listeners from
			// an earlier load stay as they were. For example, a refresh after all records are gone
			// still shows the old counts.
			if (apps == null || apps.size() == 0) {
				Toast.makeText(mContext, R.string.norecords, Toast.LENGTH_SHORT).show();
			} else {

				TextView totalApps = (TextView) mView
						.findViewById(R.id.totalAppsValue);

				totalApps.setText(StringUtils.formatLong(apps.size()));

				TextView totalFlowsView = (TextView) mView
						.findViewById(R.id.totalFlowsValue);
				totalFlowsView.setText(StringUtils.formatLong(totalFlows));

				TextView totalTrackersView = (TextView) mView
						.findViewById(R.id.totalTrackersValue);
				totalTrackersView.setText(StringUtils.formatLong(totalTrackers));

				ListView listView = (ListView) mView
						.findViewById(R.id.packageListView);

				// Declared final so the search box's TextWatcher can capture it. Each successful
				// load builds a new adapter that replaces the previous one on the ListView.
				final PIIDetailExpandableArrayAdapter adapter = new PIIDetailExpandableArrayAdapter(
						mContext, R.layout.list_item_package, apps);
        leakadapter = adapter;
				listView.setAdapter(adapter);

				listView.setTextFilterEnabled(true);
				// Calling setOnItemClickListener again on a later load replaces this listener
				// rather than adding another.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						HaystackPackageInfo app = (HaystackPackageInfo) parent
								.getItemAtPosition(position);
						// Any failure while opening the profile is logged and swallowed, so a tap
						// on a bad row leaves the list in place.
						try {
							openAppProfile(mContext, app);

						} catch (Exception ex) {
							Log.i("HSDIALOG", "Error: " + ex.getMessage(), ex);
						}
					}
				});

				final EditText edittext = (EditText) mView
						.findViewById(R.id.searchBox);

				// addTextChangedListener adds a watcher rather than replacing one, so each
				// successful load adds another watcher bound to that load's adapter.
				edittext.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (DEBUG)
							Log.i(TAG, "Entered string: " + s.toString());
						// The whole current text is filtered, not just the changed range, so
						// deleting characters widens the results again.
						adapter.getFilter().filter(s.toString());

					}
				});

			}

			// Runs in both branches, so the refresh spinner stops even when nothing was found.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) mView
					.findViewById(R.id.appsFragmentRefresh);

			swipeLayout.setRefreshing(false);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread inside execute(), before doInBackground starts, so the spinner
			// shows during the queries.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) mView
					.findViewById(R.id.appsFragmentRefresh);

			swipeLayout.setRefreshing(true);
		}

	}

	/**
	 * Opens the app's profile in a new activity
	 *
	 * @param context
	 * @param app
	 */

	private void openAppProfile(Context context, HaystackPackageInfo app) {
		// The numeric category is passed to AppProfileActivity as the APPCATEGORY extra, next to
		// the package name and app name.
		int category = PackageNameUtils.getAppCategoryNumeric(context,
				app.getPackageName());

		Intent intent = new Intent(context, AppProfileActivity.class);
		intent.putExtra("PACKAGENAME", app.getPackageName());
		intent.putExtra("APPNAME", app.getAppName());
		intent.putExtra("APPCATEGORY", category);
		startActivity(intent);

	}

	public AppsTabFragment() {
	}

	/**
	 * Does nothing if no load has started. On a task that is already finished, cancel has no
	 * effect; on a running one, onPostExecute is not called.
	 */
	public void cancelAsyncTasks() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
	}

	/**
	 * Checks if there are any changes to the data needed to be populated and
	 * updates the view appropriately.
	 **/
	public void checkChanges() {
		// Requires a completed non-empty load, since leakadapter is null before that.
		leakadapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Context context = inflater.getContext();
		// Inflating with a null parent means the container's layout params are not applied to the
		// root view.
		final View rootView = inflater.inflate(R.layout.fragment_apps, null);

		// execute() calls onPreExecute at once, and that lookup of appsFragmentRefresh works
		// because the view is already inflated.
		displayListViewApps(context, rootView);

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.appsFragmentRefresh);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (DEBUG)
					Log.i(TAG, "onRefresh called for apps_tab fragment");
				// Each pull starts a new task that rebinds the list and its listeners to the same
				// rootView.
				new FetchAppsTabData(context, rootView).execute();

			}
		});

		final ListView listView = (ListView) rootView
				.findViewById(R.id.packageListView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The swipe is enabled only when row 0 is shown with its top at offset 0. For
				// example, if the first row's top is at -12, the user has scrolled and the swipe
				// stays off. An empty list enables it.
				boolean enable = false;
				if (listView != null && listView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listView
							.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listView.getChildAt(0)
							.getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				} else if (listView != null && listView.getChildCount() == 0)
					enable = true;
				SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView
						.findViewById(R.id.appsFragmentRefresh);
				swipeLayout.setEnabled(enable);

			}
		});
		
		GlobalState.CURRENT_TAB = MainActivity.APPS_TAB;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cancel call is repeated in onDetach; calling it a second time on the same task has
		// no further effect.
		cancelAsyncTasks();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		cancelAsyncTasks();

	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume, onStart and onViewStateRestored only redraw the current adapter's rows; none
		// of them queries the database again.
		if(leakadapter!=null)
		leakadapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(leakadapter!=null)
		leakadapter.notifyDataSetChanged();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(leakadapter!=null)
		leakadapter.notifyDataSetChanged();
	}
}
