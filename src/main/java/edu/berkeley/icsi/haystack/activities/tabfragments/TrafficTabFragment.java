/*
 * Shows a summary of recorded passive traffic as a pie chart of protocol shares, plus a single
 * expanded list of totals. Creating the view hides the chart and starts a FetchTrafficData task. A
 * swipe-to-refresh starts another, and each new task replaces the one held in asyncTask, which
 * onDestroy and onDetach cancel. The task counts flows and unique IPs on a worker thread. Then, on
 * the UI thread, it styles the chart, calls setTrafficData to fill it from the protocol breakdown,
 * builds the summary rows from further database reads and stops the refresh spinner.
 */
package edu.berkeley.icsi.haystack.activities.tabfragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.arrayadapters.SingleGroupExpandableStringListAdapter;
import edu.berkeley.icsi.haystack.database.containers.TrafficVolumeBreakdown;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.MapUtil;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is for the traffic analysis in the Haystack App.
 */
public class TrafficTabFragment extends Fragment {
    private static final Boolean DEBUG = false;
    private static final String TAG = "HAYSTACK_FRAGMENT";
    private FetchTrafficData asyncTask = null;
    private PieChart mChartTraffic;
    /**
     * Share of total traffic, in percent units (2.5 means 2.5%, not 0.025), below which a protocol
     * is folded into the "other" slice.
     */
    private static final float MINIMUM_PERCENTAGE = 2.5F;
    private Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Captured as final so the anonymous refresh listener can hand the same context to each
        // new task.
        final Context context = inflater.getContext();
        // don't display the layout toggle here
        View toggleView = getActivity().findViewById(R.id.layout_toggle);
        if (toggleView != null)
            toggleView.setVisibility(View.GONE);
        final View rootView = inflater.inflate(R.layout.fragment_traffic, null);
        final SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.trafficFragmentRefresh);

        // add listener to the swipe button
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (DEBUG)
                            Log.i(TAG, "onRefresh called for traffic_tab fragment");
                        // Kept in the field, like the first load, so leaving the tab cancels it.
                        asyncTask = new FetchTrafficData(context, rootView);
                        // The String[] is passed as the whole varargs array, so doInBackground
                        // receives a String[] and its cast to String[] succeeds; a plain Object[]
                        // there would throw ClassCastException.
                        asyncTask.execute(new String[0]);
                    }
                }
        );
        displayTrafficStats(context, rootView);
        // mark the traffic tab as the current one
        GlobalState.CURRENT_TAB = MainActivity.TRAFFIC_TAB;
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


    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute.
     * Both onDetach and onDestroy call this, and cancelling a task that is already cancelled or
     * finished has no effect.
     */
    private void cancelAsyncTasks() {
        asyncTask.cancel(true);
    }

    private void displayTrafficStats(final Context context, View view) {

        mChartTraffic = (PieChart) view.findViewById(R.id.piechart);
        // Kept hidden until onPostExecute has styled it and set it visible.
        mChartTraffic.setVisibility(View.GONE);

        asyncTask = new FetchTrafficData(context, view);
        asyncTask.execute(new String[0]);
    }

    private void setTrafficData(final Context context) {
        HashMap<String, Float> protocolBreakup = new HashMap();
        // Flow volume per protocol name. This runs on whatever thread calls setTrafficData, which
        // here is the UI thread via onPostExecute.
        HashMap<String, Long> protocolBreakupTemp = PassiveTrafficDBUtils.getProtocolBreakdown(context);
        Long totalProtocol = 0L;
        for (Map.Entry<String, Long> entry : protocolBreakupTemp.entrySet()) {
            totalProtocol += entry.getValue();
        }
        Iterator<HashMap.Entry<String, Long>> it = protocolBreakupTemp.entrySet().iterator();
        Float count = 0f;
        Float other = 0f;
        while (it.hasNext()) {

            Map.Entry<String, Long> pairs = it.next();
            String key = pairs.getKey();
            // Percent of the summed total. For example, with TCP 900, UDP 80 and ICMP 20 the total
            // is 1000, giving 90, 8 and 2. Only ICMP falls below 2.5, so other becomes 2 and the
            // chart gets TCP, UDP and other slices.
            Float value = pairs.getValue().floatValue() * 100 / (float) totalProtocol;
            // small shares are merged into a single "other" slice
            if (value < MINIMUM_PERCENTAGE) {
                other += value;
                count += value;
            } else {
                count += value;
                protocolBreakup.put(key, value);
            }
        }
        // An "other" entry is added only when at least one share fell below the threshold. An
        // empty breakdown therefore yields no slices at all.
        if (other > 0)
            protocolBreakup.put(getResources().getString(R.string.other), other);

        protocolBreakup = (HashMap<String, Float>) MapUtil.sortByValue(protocolBreakup);
        //adding to the arrayList for the piechart
        ArrayList<PieEntry> yVals = new ArrayList<>();
        ArrayList<LegendEntry> legendMap = new ArrayList<>();
        int i = 0;
        // Slices and legend entries are appended in the same pass, so position i ties each slice
        // to its label.
        for (Map.Entry<String, Float> entry : protocolBreakup.entrySet()) {
            String key = entry.getKey();
            Float value = entry.getValue();
            // The index is stored as the entry's data object, not as a label. Protocol names reach
            // the user only through the custom legend, since slice text is turned off.
            yVals.add(new PieEntry(value, i++));
            // Color.RED is a placeholder; each entry's formColor is replaced further down with its
            // slice's color.
            legendMap.add(new LegendEntry(key, Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, Color.RED));
        }

        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);
        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>();
        // Several library palettes are concatenated so that neighbouring slices get distinct
        // colors.
        for (int color : ColorTemplate.COLORFUL_COLORS)
            colors.add(color);
        for (int color : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(color);
        for (int color : ColorTemplate.PASTEL_COLORS)
            colors.add(color);
        for (int color : ColorTemplate.JOYFUL_COLORS)
            colors.add(color);
        for (int color : ColorTemplate.LIBERTY_COLORS)
            colors.add(color);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        // Values are already percentages and percent mode is off, so PercentFormatter only appends
        // the % sign, e.g. 90.0 %.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(11f);
        data.setValueTypeface(typeface);
        mChartTraffic.setData(data);

        Legend l = mChartTraffic.getLegend();
        l.setEnabled(true);
        // give each legend entry the color of its slice
        List<Integer> colorsList = dataSet.getColors();
        for (i = 0; i < legendMap.size(); i++) {
            // Copies the slice color at the same index so the legend square matches its slice.
            legendMap.get(i).formColor = colorsList.get(i);
        }
        l.setCustom(legendMap);
        // undo all highlights
        mChartTraffic.highlightValues(null);
        mChartTraffic.invalidate();
    }


    /**
     * Raw AsyncTask, so parameters and result are typed as Object.
     */
    private class FetchTrafficData extends AsyncTask {

        private static final String TAG = "Haystack.FD.Async";
        private Context mContext = null;
        private View mView = null;
        /**
         * Written by loadTrafficSummary on the worker thread and read by onPostExecute to build
         * the summary rows.
         */
        private long entries, ips;

        private FetchTrafficData(Context context, View v) {
            mContext = context;
            mView = v;
        }

        /**
         * Does all three database reads off the UI thread. It returns the total volume and stores
         * the flow and unique-IP counts in fields.
         */
        protected TrafficVolumeBreakdown loadTrafficSummary(String... sql) {
            TrafficVolumeBreakdown volumeBreak = PassiveTrafficDBUtils.getTotalVolume(mContext);

            entries = PassiveTrafficDBUtils.getTotalFlowsRecorded(mContext);
            ips = PassiveTrafficDBUtils.getUniqueIPs(mContext);

            return volumeBreak;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTrafficSummary((String[]) params);
        }

        /**
         * Executes in the UI thread after doInBackground() is called.
         * @param result The value returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {

            // update the chart
            mChartTraffic = (PieChart) mView.findViewById(R.id.piechart);
            // Left off because setTrafficData supplies values that are already percentages;
            // percent mode would make the chart recompute shares of them.
            mChartTraffic.setUsePercentValues(false);
            Description description = new Description();
            description.setText("");
            mChartTraffic.setDescription(description);

            mChartTraffic.setExtraOffsets(5, 10, 5, 5);

            mChartTraffic.setDragDecelerationFrictionCoef(0.95f);

            mChartTraffic.setDrawHoleEnabled(true);
            mChartTraffic.setTransparentCircleColor(Color.WHITE);

            mChartTraffic.setTransparentCircleAlpha(110);

            // Radii are percent of the pie radius: the hole spans 52%, and the translucent ring
            // extends it to 61%.
            mChartTraffic.setHoleRadius(52f);
            mChartTraffic.setTransparentCircleRadius(61f);

            mChartTraffic.setDrawCenterText(false);
            mChartTraffic.setDrawSliceText(false);
            mChartTraffic.setUsePercentValues(false);
            mChartTraffic.setRotationEnabled(true);
            // Animates the slices over 1400 ms.
            mChartTraffic.animateY(1400, Easing.EasingOption.EaseInOutQuad);

            mChartTraffic.setVisibility(View.VISIBLE);
            Legend l = mChartTraffic.getLegend();

            l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);
            l.setTextColor(Color.WHITE);
            // Runs after the chart is styled and visible. It reads the protocol breakdown on this
            // UI thread and replaces the chart data.
            setTrafficData(mContext);


            // update the summary section
            TrafficVolumeBreakdown tvb = PassiveTrafficDBUtils.getTotalVolume(mContext);
            // add the total entries and unique ip data as a listitem
            List<String> listHeaders = new ArrayList<String>();
            List<String> listChild = new ArrayList<String>();
            HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();
            // actual data
            listHeaders.add(getResources().getString(R.string.trafficSummaryHeader));

            // The singular string is used only for exactly one connection; zero takes the plural
            // form.
            if (entries == 1)
                listChild.add(entries + " " + getResources().getString(R.string.totalConnectionAppend));
            else
                listChild.add(StringUtils.formatLong(entries) + " " + getResources().getString(R.string.totalConnectionsAppend));

            if (ips == 1)
                listChild.add(ips + " " + getResources().getString(R.string.uniqueIPaddressesAppend));
            else
                listChild.add(StringUtils.formatLong(ips) + " " + getResources().getString(R.string.uniqueIPaddressesAppend));

            listChild.add(getResources().getString(R.string.totalTrafficVolume) + " " + StringUtils.formatVolume(tvb.getTotalVolume()));
            // Both ratios are printed as percentages, for example "( 80.5% WiFi, 19.5% cellular)".
            listChild.add("( " + StringUtils.formatDecimal(tvb.getWiFiVolumeRatio()) + "% " + getResources().getString(R.string.wifi) + ", " + StringUtils.formatDecimal(tvb.get3GPPVolumeRatio()) + "% " + getResources().getString(R.string.cellular) + ")");
            listChild.add(getResources().getString(R.string.analyticsOverheadExpandable) + " " + StringUtils.formatDecimal(tvb.getAdAndAnalyticsVolumeRatio()) + "%");
            listChild.add(getResources().getString(R.string.lastSeenHeaderNoBullet) + " " + StringUtils.formatDate(PassiveTrafficDBUtils.getLatestRecord(mContext)));
            // The adapter is given the header list and a map of child rows, so the key here must
            // be the same header text as listHeaders.get(0).
            listDataChild.put(listHeaders.get(0), listChild); // the single group's children

            ExpandableListView mChartTrafficleakyLL = (ExpandableListView) mView.findViewById(R.id.summaryExpandable);
            SingleGroupExpandableStringListAdapter mChartTrafficleakyLLAdapter = new SingleGroupExpandableStringListAdapter(mContext, listHeaders, listDataChild);
            mChartTrafficleakyLL.setAdapter(mChartTrafficleakyLLAdapter);
            // Opens the only group so the rows show without a tap.
            mChartTrafficleakyLL.expandGroup(0);

            // after the fetching is finished disable the loading symbol
            final SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.trafficFragmentRefresh);
            // Stops the spinner that onPreExecute started, for both the first load and a swipe
            // refresh.
            mySwipeRefreshLayout.setRefreshing(false);

        }

        /**
         * Runs on the UI thread before doInBackground() is called.
         */
        @Override
        protected void onPreExecute() {
            // enable a loading icon here
            final SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.trafficFragmentRefresh);
            // The spinner is shown for every fetch, including the first one started from
            // displayTrafficStats.
            mySwipeRefreshLayout.setRefreshing(true);
        }
    }

}
