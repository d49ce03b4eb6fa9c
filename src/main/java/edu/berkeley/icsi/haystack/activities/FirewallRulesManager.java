/*
 * Shows the stored firewall rules as an expandable list of domains, each with the apps it applies
 * to, from FirewallRules.getAllRules(). prepareListData turns the map from domain to package set
 * into domainNames and appsByDomain. showRules wraps those two in a new FirewallRulesAdapter.
 * DeleteAllDialog calls FirewallRules.updateRule with WILDCARD for every domain and then calls
 * showRules. saveNewRules writes the pairs collected in FirewallRulesAdapter.ruleSet.
 * BlockInfoDialog only shows an explanatory layout with an OK button.
 */
package edu.berkeley.icsi.haystack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.FirewallRulesAdapter;
import edu.berkeley.icsi.haystack.firewall.AppInfo;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.firewall.RulePair;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirewallRulesManager extends AppCompatActivity {

    private static final String TAG = "Haystack.FirewallMgmt";
    private static final boolean DEBUG = false;

    ExpandableListView rulesListView =  null;

    FirewallRulesAdapter rulesAdapter = null;

    /**
     * Fetched once in onCreate; prepareListData reads this same reference on every call instead of
     * fetching again.
     */
    Map<String, Set<String>> allRules = null;
    List<String> domainNames;
    HashMap<String, List<AppInfo>> appsByDomain;
    
    
    
    

    /**
     * Requires allRules to be set, so it can only run after onCreate has assigned it.
     */
    private void prepareListData() {
        domainNames = new ArrayList<>();
        appsByDomain = new HashMap<>();
        
        // Group order follows the map's key iteration order.
        domainNames.addAll(allRules.keySet());

        getBaseContext().getPackageManager();

        for(Map.Entry<String,Set<String>> entry: allRules.entrySet()) {
            List<AppInfo> appNames = new ArrayList<>();
            String domain = entry.getKey();
            
            Set<String> packages = entry.getValue();
            
            // A wildcard entry collapses the domain to a single "All apps" row, even if the set
            // also holds other packages; for example a set of the wildcard plus "com.x" yields
            // only "All apps".
            if(packages.contains(FirewallRules.WILDCARD)){
            	appNames.add(new AppInfo("All apps", FirewallRules.WILDCARD));
            	appsByDomain.put(domain, appNames);
            }
            else {
            	for (String n : packages){
                    // Each package is shown by the label PackageNameUtils derives, while AppInfo
                    // keeps the raw package name alongside it.
                    String temp = PackageNameUtils.translatePackageName(n,getBaseContext());           
                    AppInfo appinfo = new AppInfo(temp, n);            	          
                    appNames.add(appinfo);  
                }
                appsByDomain.put(domain, appNames);	
            }
            
        }
    }
    
    /**
     * The view's context is cast to Activity to reach its fragment manager for the confirmation
     * dialog.
     */
    public void cleanAllRules(View view) {    	
    	DeleteAllDialog.newInstance()
    		.show(((Activity) view.getContext()).getFragmentManager(), null);
    }
    
    


    /**
     * Pressing OK only closes the dialog.
     */
    public static class BlockInfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // This inflated view is the one set on the builder at the end, replacing the copy
            // inflated inside the earlier setView call.
            final View dialogView = inflater.inflate(R.layout.dialog_blocking_info, null);

            // Inflate and set the layout for the dialog
            builder.setView(inflater.inflate(R.layout.dialog_blocking_info, null))
            // Add action buttons
                    .setPositiveButton(dialogView.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.setView(dialogView);

            // Create the AlertDialog object and return it
            return builder.create();
        }

    }
    
    public static class DeleteAllDialog extends DialogFragment {
        /**
         * Uses an empty arguments bundle; the dialog needs no parameters.
         */
        public static DeleteAllDialog newInstance() {
            DeleteAllDialog frag = new DeleteAllDialog();
            Bundle args = new Bundle();
            frag.setArguments(args);
            return frag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            Context ctx = builder.getContext();

            builder.setMessage(R.string.firewall_remove_all_rules)
                    .setPositiveButton(ctx.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Loops over a copy of the key set, so updateRule changing the
                                    // rule map during the loop cannot disturb the iteration.
                                    for (String domain : new ArrayList<>(FirewallRules.getAllRules().keySet())) {
                                        FirewallRules.updateRule(domain, FirewallRules.WILDCARD, getActivity());
                                    }
                                    ((FirewallRulesManager) getActivity()).showRules();
                                }
                            })
                    .setNegativeButton(ctx.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firewall_mgmt);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        allRules = FirewallRules.getAllRules();

        rulesListView = (ExpandableListView) findViewById(R.id.listViewRules);

        showRules();

        // Logs one line per domain and package pair.
        for (Map.Entry<String, Set<String>> entry : allRules.entrySet()){
            String key = entry.getKey();
            Set<String> values = entry.getValue();
            for (String v: values){
                Log.i(TAG, "Key : " + key + "  value : " + v);
            }

        }
        
        
        // Tapping the info icon opens BlockInfoDialog.
        ImageView imageView = (ImageView) findViewById(R.id.firewallRulesInfo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new BlockInfoDialog();
                dialog.show(((Activity) v.getContext()).getFragmentManager(), null);
            }
        });

    }

    /** Lists the rules as they stand. */
    void showRules() {
        prepareListData();
        rulesAdapter = new FirewallRulesAdapter(this, domainNames, appsByDomain, false);
        rulesListView.setAdapter(rulesAdapter);
    }

    /**
     * Writes each pending pair from the static FirewallRulesAdapter.ruleSet, then empties it. An
     * exception stops the loop and is only logged, so pairs already written stay applied.
     */
    public void saveNewRules(View view) {

        try{
            // ruleSet is static on the adapter, so pairs gathered by any adapter instance are
            // written here.
            for (RulePair rp : FirewallRulesAdapter.ruleSet){
                FirewallRules.updateRule(rp.getDomainName(), rp.getPackageName(), getBaseContext());
            }
        }catch (Exception e){
            Log.i(TAG, "Error reading updated firewall rules; " + e.getMessage());
        }
        // Runs whether or not the loop finished, so pairs not yet written when an exception
        // stopped it are discarded too.
        FirewallRulesAdapter.ruleSet.clear();
    }

}
