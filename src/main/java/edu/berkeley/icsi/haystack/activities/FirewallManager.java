/*
 * Lists firewall data per second-level domain, loaded off the UI thread, with a filter spinner and
 * a search box. onCreate only finds the views and starts FetchData. onPostExecute turns the loaded
 * map into the shared domains list and attaches every listener. A spinner selection sets
 * GlobalState.FIREWALL_RULES_FILTER, sorts domains with FirewallRuleComparator and builds a new
 * FirewallManagerSLDAdapter. The search box filters that adapter, and a row click opens
 * FirewallManagerDomainProfile for the clicked row's SLD.
 */
package edu.berkeley.icsi.haystack.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.FirewallManagerSLDAdapter;
import edu.berkeley.icsi.haystack.database.containers.FirewallData;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.FirewallRuleComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FirewallManager extends AppCompatActivity {

    private static final boolean DEBUG = true;
    private static final String TAG = "Haystack.UI.FWMgr";

    ListView ruleListView = null;
    Spinner filterSpinner = null;
    EditText searchBox = null;


    /**
     * Replaced by a new instance on every spinner selection; the search box's TextWatcher filters
     * whichever instance is current when text changes.
     */
    FirewallManagerSLDAdapter sldAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_manager);

        ruleListView = (ListView) findViewById(R.id.lvExp);

        searchBox = (EditText) findViewById(R.id.searchBox);

        filterSpinner = (Spinner) findViewById(R.id.filter_spinner);

        // The list, spinner and search box get their listeners only in onPostExecute, after the
        // data exists, so before that the screen shows the views without behaviour.
        new FetchData(FirewallManager.this).execute();
    }


    /**
     * AsyncTask runs onPreExecute (show dialog) on the UI thread, then doInBackground (database
     * read) on a worker thread, then onPostExecute (build UI, dismiss dialog) on the UI thread, in
     * that order.
     */
    class FetchData extends AsyncTask<String, Void, Object> {

        private Context mContext = null;
        /**
         * Built in the constructor from the activity context so it exists before onPreExecute
         * shows it and onPostExecute dismisses it.
         */
        private ProgressDialog ringProgressDialog = null;

        public FetchData(Context context) {
            mContext = context;
            ringProgressDialog = new ProgressDialog(mContext);
        }

        @SuppressLint("LongLogTag")
        protected HashMap<String, FirewallData> loadDomainStatuses(String... urls) {

            Log.i(TAG, "Async task invoked");
            HashMap<String, FirewallData> domainAppCounts = PassiveTrafficDBUtils.getSecondLevelDomainStatus(mContext);

            return domainAppCounts;
        }

        @SuppressLint("LongLogTag")
        protected Object doInBackground(String... urls) {
            // Runs on the worker thread; the map is handed on as a plain Object and cast back in
            // onPostExecute.
            return loadDomainStatuses(urls);
        }

        @SuppressLint("LongLogTag")
        protected void onPostExecute(Object resultObj) {

            Log.i(TAG, "AsyncTask finished data collection.");

            final HashMap<String, FirewallData> domainStatus = (HashMap<String, FirewallData>) resultObj;

            ruleListView.setTextFilterEnabled(true);

            // The order of these three labels fixes the spinner positions 0, 1 and 2 that the
            // switch in onItemSelected maps to filter values.
            List<String> categories = new ArrayList<>();

            categories.add(mContext.getString(R.string.spinner_dom_name));
            categories.add(mContext.getString(R.string.spinner_trackers));
            categories.add(mContext.getString(R.string.spinner_blocked));

            // Copies only the FirewallData values into domains; keys that are empty after trimming
            // are skipped, so a key such as "  " never produces a row.
            Set<String> incomingDomains = domainStatus.keySet();
            Iterator<String> iter = incomingDomains.iterator();
            final ArrayList<FirewallData> domains = new ArrayList<>();

            while (iter.hasNext()) {
                String domain = iter.next();
                FirewallData status = domainStatus.get(domain);
                if (domain.trim().equalsIgnoreCase(""))
                    continue;

                domains.add(status);
            }

            // The clicked position indexes domains directly, which is the same list object sorted
            // in place and handed to the adapter, so positions follow the sorted order.
            ruleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    String sld = domains.get(position).getSLD();
                    Log.i(TAG, "Clicked on element: " + position + " -> " + sld);

                    Intent intent = new Intent(mContext, FirewallManagerDomainProfile.class);
                    intent.putExtra(FirewallManagerDomainProfile.SLD, sld);
                    mContext.startActivity(intent);
                }
            });


            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Spinner normally reports its initial selection (position 0) once laid out, which is
            // what builds the first adapter.
            filterSpinner.setAdapter(dataAdapter);

            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();

                    // Positions 0–2 set the matching global filter value before sorting; any other
                    // position leaves the previous value untouched.
                    switch (position) {
                        case 0:
                            GlobalState.FIREWALL_RULES_FILTER = 0;
                            break;
                        case 1:
                            GlobalState.FIREWALL_RULES_FILTER = 1;
                            break;
                        case 2:
                            GlobalState.FIREWALL_RULES_FILTER = 2;
                            break;
                        default:
                            break;
                    }

                    // Sorts the shared list in place, so the click listener and the new adapter
                    // both see the same order.
                    Collections.sort(domains, new FirewallRuleComparator());

                    // A fresh adapter per selection over the same list drops any earlier search
                    // filter.
                    sldAdapter = new FirewallManagerSLDAdapter(mContext, R.layout.list_item_firewallmanager_sld, domains);
                    ruleListView.setAdapter(sldAdapter);
                    sldAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    Log.i(TAG, "Entered string: " + s.toString());

                    // Passes the full current text each time, so the filter is recomputed from
                    // scratch rather than narrowed step by step.
                    sldAdapter.getFilter().filter(s.toString());

                }
            });


            // The dialog may never have appeared if show() threw in onPreExecute, so it is
            // dismissed only when showing.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
        }

        protected void onPreExecute() {
            // Any exception while showing the dialog is logged and swallowed, so loading proceeds
            // without a progress indicator.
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
