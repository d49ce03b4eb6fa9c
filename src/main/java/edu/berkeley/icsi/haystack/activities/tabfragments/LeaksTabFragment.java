/*
 * Loads detected leaks from PrivacyDBUtils.getLeaks on a background AsyncTask, as a TreeMap from
 * leak key to its DataSinkInfo entries, and shows them as an expandable list with one group per
 * key. Groups are ordered by PIIExplanation risk: 3 first, then 2, then everything else. An empty
 * result hides the filter and list layouts and adds notice TextViews under the header instead; a
 * later non-empty load removes those notices and shows the list again. A tap on a child opens
 * PIILeakDetailActivity for that sink's app, and a spinner sets GlobalState.TAB_LEAKS_FILTER and
 * rebuilds the adapter from a fresh query. Pull-to-refresh runs a new task, and the swipe is
 * enabled only when the list is scrolled to the top.
 */
package edu.berkeley.icsi.haystack.activities.tabfragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.activities.PIILeakDetailActivity;
import edu.berkeley.icsi.haystack.arrayadapters.LeakTabExpandableAdapter;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.PIIExplanation;
import edu.berkeley.icsi.haystack.database.TrackingProfile;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Tab showing detected leaks, one group per leak key, ordered by risk. Building its view sets
 * GlobalState.CURRENT_TAB to MainActivity.LEAKS_TAB.
 */
public class LeaksTabFragment extends Fragment {

	private static final String TAG = "HAYSTACK_FRAGMENT";
	private static final Boolean DEBUG = false;
	/**
	 * Holds the task from displayListViewLeaks; refresh tasks are not stored here.
	 */
	private FetchLeaksTabData asyncTask = null;
	private ExpandableListView listViewLeaks;
	private LeakTabExpandableAdapter leakadapter;
	/**
	 * Group keys in display order, built in onPostExecute and reused by the spinner listener.
	 */
	private List<String> newLeakList;

	/**
	 * Relies on asyncTask having been set by displayListViewLeaks, which onCreateView calls.
	 */
	private void cancelAsyncTasks() {
		asyncTask.cancel(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Context context = inflater.getContext();
		final View rootView = inflater
				.inflate(R.layout.fragment_leaks, null);

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.leaksFragmentRefresh);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (DEBUG)
					Log.i(TAG, "onRefresh called for leaks_tab fragment");
				// Each pull runs a new task against the same rootView, which rebuilds the adapter
				// and listeners.
				new FetchLeaksTabData(context, rootView).execute();

			}
		});

		final ListView listView = (ListView) rootView
				.findViewById(R.id.leakListView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Same rule as the apps tab: the swipe is on only when row 0 is shown with its top
				// at 0, or when the list has no children.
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
						.findViewById(R.id.leaksFragmentRefresh);
				swipeLayout.setEnabled(enable);

			}
		});

		// Started after the listeners are set; execute() runs onPreExecute at once, which starts
		// the refresh spinner.
		displayListViewLeaks(context, rootView);
		GlobalState.CURRENT_TAB = MainActivity.LEAKS_TAB;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAsyncTasks();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cancelAsyncTasks();
	}

	private void displayListViewLeaks(Context context, View rootView) {
		asyncTask = new FetchLeaksTabData(context, rootView);
		asyncTask.execute();

	}

	private class FetchLeaksTabData extends AsyncTask<String, Void, Object> {

		private static final String TAG = "Haystack.FD.AsyncLeaks";

		TrackingProfile profile = null;
		private Context mContext;
		private View mView;
		/**
		 * Because this is a TreeMap, keys come back sorted, so within each risk level the groups
		 * stay in key order.
		 */
		TreeMap<String, List<DataSinkInfo>> leaks;

		private FetchLeaksTabData(Context context, View v) {
			mContext = context;
			mView = v;

		}

		/**
		 * The selectedApps argument is not used, and the returned profile is always null; the
		 * result reaches onPostExecute through the leaks field.
		 */
		protected TrackingProfile loadLeaks(String... selectedApps) {
			leaks = PrivacyDBUtils.getLeaks(mContext);

			return profile;
		}

		@Override
		protected Object doInBackground(String... params) {

			return loadLeaks(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			//Check if we need to display a warning describing what the tab means or show the actual list
			if (leaks.size() < 1) {
				mView.findViewById(R.id.filterLayout).setVisibility(View.GONE);
				mView.findViewById(R.id.listLayout).setVisibility(View.GONE);
				TextView infoTitle=(TextView) mView.findViewById(R.id.headerAppListView);
				
				// The header text marks whether the notices are already shown. A repeated empty
				// refresh finds warning_title already set and skips this block, so the padding is
				// not raised twice and no duplicate TextViews are added.
				if (!infoTitle.getText().toString().equals(mView.getResources().getString(R.string.warning_title))) {
					infoTitle.setText(mView.getResources().getString(R.string.warning_title));
					infoTitle.setTextSize(20);
					// Adds 20 to the top padding; the non-empty branch takes the same 20 off when
					// it removes the notice.
					infoTitle.setPadding(infoTitle.getPaddingLeft(), infoTitle.getPaddingTop()+20, infoTitle.getPaddingRight(),
							infoTitle.getPaddingBottom());
				ArrayList<TextView> infoList=new ArrayList<TextView> ();
				
				TextView norecords = new TextView(mContext);
				norecords.setText(mView.getResources().getString(R.string.norecords));
				infoList.add(norecords);
				// N is API level 24; older devices get only the norecords line, so one notice view
				// is added instead of three.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//Extra warnings shown on Android 7.0 and later
					TextView warnings2 = new TextView(mContext);
					warnings2.setText(mView.getResources().getString(R.string.android7_1));
					infoList.add(warnings2);
					TextView warnings3 = new TextView(mContext);
					warnings3.setText(mView.getResources().getString(R.string.android7_2));
					infoList.add(warnings3);
				}
				// Each notice is appended after RelativeLayout1's own children; the non-empty
				// branch later removes everything from index 3 onward, so the layout itself must
				// keep exactly three children.
				for (TextView warnings : infoList) {
					warnings.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					warnings.setPadding(20, 20, 20, 0);
					warnings.setTextColor(getResources().getColor(R.color.light_gray_font));
					warnings.setTextSize(16);
					warnings.setGravity(Gravity.CENTER);
					warnings.setVisibility(View.VISIBLE);
					//add dynamically to view
					LinearLayout top=(LinearLayout) mView.findViewById(R.id.RelativeLayout1);

					top.addView(warnings);

				}
				}
			} else {
				// A refresh that finds leaks after an empty load shows the list again, without
				// the notice: the header's text and the notices added after the layout's three views.
				mView.findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
				TextView infoTitle = (TextView) mView.findViewById(R.id.headerAppListView);
				if (infoTitle.getText().toString().equals(mView.getResources().getString(R.string.warning_title))) {
					infoTitle.setText("");
					infoTitle.setPadding(infoTitle.getPaddingLeft(), infoTitle.getPaddingTop() - 20,
							infoTitle.getPaddingRight(), infoTitle.getPaddingBottom());
					LinearLayout top = (LinearLayout) mView.findViewById(R.id.RelativeLayout1);
					// Removes every view added past the layout's own three. For example, on
					// Android 7.0 with three notices the count is 6, so it removes 3 views
					// starting at index 3.
					top.removeViews(3, top.getChildCount() - 3);
				}

				// The same leakListView id was cast to ListView in onCreateView, which works
				// because ExpandableListView is a ListView.
				listViewLeaks = (ExpandableListView) mView.findViewById(R.id.leakListView);

				// Set the order in which to display items
				LinkedList<String> redLeaks = new LinkedList<String>();
				LinkedList<String> yellowLeaks = new LinkedList<String>();
				LinkedList<String> grayLeaks = new LinkedList<String>();
				// Buckets each key by risk: 3 goes to red, 2 to yellow, anything else to gray. For
				// example, keys A (risk 2), B (3) and C (1) are shown as B, A, C.
				for (String leak : leaks.keySet()) {
					switch (PIIExplanation.getPiiRisk(leak)) {
						case 2:
							yellowLeaks.add(leak);
							break;
						case 3:
							redLeaks.add(leak);
							break;
						default:
							grayLeaks.add(leak);
					}
				}
				newLeakList = new ArrayList<String>();
				newLeakList.addAll(redLeaks);
				newLeakList.addAll(yellowLeaks);
				newLeakList.addAll(grayLeaks);

				// The adapter receives both the ordered key list and the map, so group order comes
				// from newLeakList rather than from the map.
				leakadapter = new LeakTabExpandableAdapter(mView.getContext(), newLeakList, leaks);
				listViewLeaks.setAdapter(leakadapter);
				// A row is one app's leak to one destination: it opens that app's leaks.
				listViewLeaks.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
							int childPosition, long id) {
						DataSinkInfo sink = (DataSinkInfo) parent.getExpandableListAdapter()
								.getChild(groupPosition, childPosition);
						Intent intent = new Intent(mContext, PIILeakDetailActivity.class);
						intent.putExtra(PIILeakDetailActivity.PACKAGE_BUNDLE, sink.getAppPackage());
						intent.putExtra(PIILeakDetailActivity.APP_NAME_BUNDLE, sink.getAppName());
						startActivity(intent);
						// Returning true marks the click as handled.
						return true;
					}
				});

				Spinner spinner = (Spinner) mView.findViewById(R.id.filter_spinner);

				// Spinner Drop down elements
				List<String> spinnerText = new ArrayList<String>();

				// This insertion order fixes the spinner positions that onItemSelected maps to
				// filter values 0, 1 and 2.
				spinnerText.add(mContext.getString(R.string.spinner_app));
				spinnerText.add(mContext.getString(R.string.spinner_dom));
				spinnerText.add(mContext.getString(R.string.spinner_date));

				// Creating adapter for spinner
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						mContext, android.R.layout.simple_spinner_item, spinnerText);

				// Drop down layout style - list view with radio button
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// attaching data adapter to spinner
				spinner.setAdapter(dataAdapter);
				/**Spinner auto onItem click listener**/
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// On selecting a spinner item
						String item = parent.getItemAtPosition(position).toString();

						// Positions follow the spinnerText order: app, domain, date, and set the
						// filters 0, 1 and 2 that LeaksComparator orders by.
						switch (position) {
							case 0:
								GlobalState.TAB_LEAKS_FILTER= 0;
								break;
							case 1:
								GlobalState.TAB_LEAKS_FILTER= 1;
								break;
							case 2: //order by date
								GlobalState.TAB_LEAKS_FILTER= 2;
								break;
							// Any other position leaves the filter as it was, but the reload below
							// still runs.
							default:
								break;
						}
						// Reload the leaks and rebuild the adapter
						leaks = PrivacyDBUtils.getLeaks(mContext);
						leakadapter = new LeakTabExpandableAdapter(mView.getContext(), newLeakList, leaks);
						listViewLeaks.setAdapter(leakadapter);
						leakadapter.notifyDataSetChanged();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) mView
					.findViewById(R.id.leaksFragmentRefresh);

			// Reached in both branches, so the spinner stops whether or not leaks were found.
			swipeLayout.setRefreshing(false);

		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground, so the spinner is visible while
			// getLeaks runs.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) mView
					.findViewById(R.id.leaksFragmentRefresh);

			swipeLayout.setRefreshing(true);

		}

	}

}
