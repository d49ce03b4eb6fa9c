/*
 * Shows an app's traffic profile. A FetchData task reads per-app statistics from the passive
 * traffic database off the UI thread, then fills a pie chart of protocol shares and four summary
 * values. The task runs once when the view is created and again on each swipe-to-refresh; the
 * refresh spinner is shown from onPreExecute until onPostExecute has filled the views. setData
 * turns raw per-protocol flow counts into percentages, folds those below MINIMUM_PERCENTAGE into
 * one "other" slice, and colors the custom legend to match the slices. The app identity comes from
 * static fields of AppProfileActivity, read at construction.
 */
package edu.berkeley.icsi.haystack.activities.appprofiletab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.database.containers.TrafficProfileEntryInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.utils.MapUtil;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppProfileTrafficTab extends Fragment implements
        OnChartValueSelectedListener {

    private static final String TAG = "Haystack.GUI.APPProf";

    private static final boolean DEBUG = false;

    public static final String PACKAGE_BUNDLE = "package_name";

    public static final String APP_NAME_BUNDLE = "app_name";

    /**
     * Threshold in percent: a protocol below 2% of all flows joins the "other" slice instead of
     * getting a slice of its own.
     */
    private static final float MINIMUM_PERCENTAGE = 2f;

    private View rootView = null;

    /**
     * Found in onCreateView; setData draws into it.
     */
    private PieChart mChart;

    private Typeface tf;

    private String packageName = "";

    private String appName = "";

    private int category = -1;

    TrafficProfileEntryInfo trafficInfo = null;

    private Context mContext = null;

    private ImageButton imageViewAppIcon;

    private TextView appNameTxtView;

    private Drawable appIcon;

    /**
     * Copies the static category, name and package of AppProfileActivity, so they must be set
     * before this fragment is built.
     */
    public AppProfileTrafficTab() {
        category = AppProfileActivity.appCategory;
        appName = AppProfileActivity.appName;
        packageName = AppProfileActivity.packageName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned in onCreate, ahead of onCreateView and the first load that uses it.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_appprofile_traffic, container, false);
        mChart = (PieChart) rootView.findViewById(R.id.piechart);

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.appProfileTrafficFragmentRefresh);
        // Each refresh builds a new FetchData, since an AsyncTask runs only once. execute() uses
        // the default serial executor, so repeated pulls queue rather than overlap.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchData(mContext, packageName, appName, category,
                        rootView).execute();
            }
        });

        // Initial load; the same path as a refresh.
        new FetchData(mContext, packageName, appName, category, rootView)
                .execute();

        return rootView;
    }

    /**
     * Must run on the UI thread after onCreateView, because it uses mChart and mContext; it is
     * called from FetchData.onPostExecute.
     */
    private void setData(TrafficProfileEntryInfo appTrafficInfo) {

        HashMap<String, Float> pieData = new HashMap<String, Float>();

        HashMap<String, Long> protocols = appTrafficInfo.getProtocolStats();
        // First pass: the total flow count over all protocols, which is the denominator of every
        // share.
        Long totalFlows = 0L;
        for (Map.Entry<String, Long> entry : protocols.entrySet()) {
            String proto = entry.getKey();
            long value = entry.getValue();

            totalFlows += value;
        }

        int idx = 0;
        float remaining = 0;
        float minimumPercentage = 0;
        for (Iterator<Map.Entry<String, Long>> it = protocols.entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, Long> entry = it.next();
            String proto = entry.getKey();
            float value = entry.getValue();
            // Example: counts TCP 90, UDP 9 and ICMP 1 give a total of 100 and shares of 90, 9 and
            // 1. ICMP is below 2, so it goes to minimumPercentage, and the chart shows TCP 90, UDP
            // 9 and other 1.
            float percent = value * 100 / (float) totalFlows;

            // small shares are grouped into a single "other" slice
            if (percent < MINIMUM_PERCENTAGE) {
                minimumPercentage += percent;
            } else {
                remaining += percent;
                pieData.put(proto, percent);
            }
        }

        // The other slice is added only if some protocol was folded into it; its label is the
        // localized R.string.other text.
        if (minimumPercentage > 0) {
            pieData.put(mContext.getResources().getString(R.string.other),
                    minimumPercentage);
        }

        // sort the pieData entries by value
        pieData = (HashMap<String, Float>) MapUtil.sortByValue(pieData);

        ArrayList<PieEntry> pieValues = new ArrayList<PieEntry>();
        ArrayList<LegendEntry> legendEntries = new ArrayList<LegendEntry>();

        idx = 0;
        // Slices and legend entries are built in the same pass over the sorted map, so index i of
        // each refers to the same protocol; the PieEntry data holds that index.
        for (Map.Entry<String, Float> entry : pieData.entrySet()) {
            String proto = entry.getKey();
            float percent = entry.getValue();
            pieValues.add(new PieEntry(percent, Integer.valueOf(idx)));

            // Color.RED is only a placeholder, overwritten below with the color of the matching
            // slice.
            LegendEntry legendEntry = new LegendEntry(proto,
                    Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null,
                    Color.RED);
            legendEntries.add(legendEntry);
            idx++;
        }

        Legend legend = mChart.getLegend();
        legend.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);
        legend.setTextColor(Color.WHITE);

        // Empty label, since the custom legend supplies the protocol names.
        PieDataSet dataSet = new PieDataSet(pieValues, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // The concatenated palettes give many distinct colors; the data set assigns them to slices
        // by index.
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(tf);
        mChart.setData(data);

        Legend leg = mChart.getLegend();
        leg.setEnabled(true);

        // give each legend entry the color of its slice
        List<Integer> legendColors = dataSet.getColors();
        // Copies slice color i to legend entry i, which relies on the shared order built above.
        for (int i = 0; i < legendEntries.size(); i++) {
            LegendEntry le = legendEntries.get(i);
            le.formColor = legendColors.get(i);
        }

        leg.setCustom(legendEntries);

        // Clears any slice highlighted with the previous data before redrawing.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Selecting a slice has no effect; neither callback does anything.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Loads one app's traffic statistics off the UI thread and shows them through setData and the
     * summary fields.
     */
    class FetchData extends AsyncTask<String, Void, Object> {

        private String mPackageName = "";

        private String mAppName = "";

        private Context mContext = null;

        private int mCategory = -1;

        private View mView;

        public FetchData(Context context, String packageName, String appName,
                int category, View view) {
            mPackageName = packageName;
            mAppName = appName;
            mContext = context;
            mCategory = category;
            mView = view;
        }

        /**
         * Runs on the UI thread before the background query, so the spinner appears on the first
         * load and on every refresh.
         */
        @Override
        protected void onPreExecute() {
            // to enable refresh indicator
            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) mView
                    .findViewById(R.id.appProfileTrafficFragmentRefresh);
            mSwipeRefreshLayout.setRefreshing(true);
        }

        /**
         * Ignores its argument and queries PassiveTrafficDBUtils with the package, app name and
         * category captured at construction.
         */
        protected TrafficProfileEntryInfo loadTrafficInfo(String... dates) {
            return PassiveTrafficDBUtils.getTrafficStatsPerApp(mContext,
                    mPackageName, mAppName, mCategory);
        }

        @Override
        protected Object doInBackground(String... params) {
            return loadTrafficInfo(params);
        }

        @Override
        protected void onPostExecute(Object output) {
            // On the UI thread: the chart is filled first, then the summary values.
            TrafficProfileEntryInfo appTrafficInfo = (TrafficProfileEntryInfo) output;

            setData(appTrafficInfo);

            TextView tvTotalFlowsValue = (TextView) rootView
                    .findViewById(R.id.totalFlowsValue);
            tvTotalFlowsValue.setText(StringUtils
                    .formatLong(appTrafficInfo.getNumberOfFlows()));

            TextView tvTotalVolumeValue = (TextView) rootView
                    .findViewById(R.id.totalVolumeValue);
            tvTotalVolumeValue.setText(StringUtils
                    .formatVolume(appTrafficInfo.getTotalVolume()));

            TextView tvTotalTrackersValue = (TextView) rootView
                    .findViewById(R.id.totalTrackersValue);
            tvTotalTrackersValue.setText(StringUtils
                    .formatLong(appTrafficInfo.getTotalTrackers()));

            TextView tvTrackingOverheadValue = (TextView) rootView
                    .findViewById(R.id.trackingOverheadValue);
            // The ad and analytics ratio is shown as a percentage by appending "%" to the
            // StringUtils.formatDecimal text.
            tvTrackingOverheadValue
                    .setText(StringUtils.formatDecimal(appTrafficInfo
                            .getAdAndAnalyticsRatio()) + "%");

            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.appProfileTrafficFragmentRefresh);
            // Stopping the spinner last keeps it visible until every value is set, for both the
            // initial load and a swipe refresh.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
