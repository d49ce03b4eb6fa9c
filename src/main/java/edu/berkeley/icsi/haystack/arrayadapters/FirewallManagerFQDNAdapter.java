/*
 * Lists FQDNInfo entries as rows and lets the user change how each domain is blocked. The
 * constructor copies the map's values into a list, so row order follows the HashMap's iteration
 * order. Tapping a row opens a dialog with a three-position SeekBar and an app checklist. Moving
 * the bar writes the adapter-wide currentLevel/newLevel fields. The Update button turns newLevel
 * into FirewallRules.updateRule calls, dismisses the dialog and asks the hosting
 * FirewallManagerCustomDomainProfile to refresh, so the context given to the constructor must be
 * that activity.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.FirewallManagerCustomDomainProfile;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus.FQDNInfo;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirewallManagerFQDNAdapter extends BaseAdapter {

    /**
     * Static, so each construction replaces the inflater for every instance; getView reads it at
     * call time.
     */
    private static LayoutInflater inflater = null;
    Context context;
    List<FQDNInfo> domains;
    private String TAG = "Haystack.Firewall.FQDNAdapter";
    /**
     * Shared by every row's dialog rather than held per dialog: each row tap resets both, and the
     * open dialog's SeekBar listener and Update button read and write them. currentLevel is a bar
     * position from 0 to 2; newLevel is the level applied, where bar position 2 becomes 3.
     */
    int currentLevel, newLevel;

    public FirewallManagerFQDNAdapter(Context context, HashMap<String, FQDNInfo> domains) {
        // A copy of the map's values, so later changes to the caller's map don't show here; an
        // empty map gives zero rows.
        this.domains = new ArrayList<FirewallDomainStatus.FQDNInfo>(domains.values());
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return domains.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView fqdnView;
        TextView connectingAppsView;
        TextView blockedAppsView;
        ImageView iconView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Holder holder = new Holder();

        // A new row is inflated on each call and the passed-in view is not reused, so the Holder
        // only groups this row's views while they are filled.
        View row = inflater.inflate(R.layout.list_item_firewallmgr_fqdnitem, null);

        holder.fqdnView = (TextView) row.findViewById(R.id.fqdnName);
        holder.connectingAppsView = (TextView) row.findViewById(R.id.connectingApps);
        holder.blockedAppsView = (TextView) row.findViewById(R.id.blockedApps);
        holder.iconView = (ImageView) row.findViewById(R.id.imageView1);

        final FQDNInfo fqdnInfo = domains.get(position);

        String connectingApps = row.getResources().getString(R.string.numberConnectingAppsHeader) + "   " + fqdnInfo.getNumberConnectingApps();
        String blockedApps;
        // When the blocked count equals the connecting count, the text says all apps instead of a
        // number. For example, 4 connecting and 4 blocked reads as all, while 4 and 1 shows the
        // count 1. Zero connecting and zero blocked also reads as all.
        if (fqdnInfo.getNumberConnectingApps() == fqdnInfo.getNumberBlockedApps()) {
            blockedApps = row.getResources().getString(R.string.blocked) + " " + row.getResources().getString(R.string.allapps);
        } else {
            blockedApps = row.getResources().getString(R.string.blocked) + " " + fqdnInfo.getNumberBlockedApps() + " " + row.getResources().getString(R.string.apps);
        }

        holder.fqdnView.setText(fqdnInfo.getFqdn());
        holder.connectingAppsView.setText(connectingApps);
        holder.blockedAppsView.setText(blockedApps);

        row.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final View viewHolder) {

                final Dialog dialog = new Dialog(viewHolder.getContext());

                dialog.setContentView(R.layout.dialog_fqdn_blockage);
                dialog.setTitle(fqdnInfo.getFqdn());

                //Blocking Level Bar:
                newLevel=0; currentLevel=0;
                // Maps the blocking percentage onto bar positions: exactly 100 gives 2, any other
                // value above 0 gives 1, and anything else stays 0. For example, 40 puts the bar
                // at position 1.
                if (fqdnInfo.getBlockingLevel() == 100) //Block all
                    currentLevel = 2;
                else if (fqdnInfo.getBlockingLevel() > 0) //Block some
                    currentLevel = 1;
                SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
                bar.setProgress(currentLevel);
                // Until the bar moves, the chosen level is the current one (bar position 2 is level 3).
                newLevel = currentLevel == 2 ? 3 : currentLevel;

                bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    // Only the last position before Update counts: progress 2 becomes newLevel 3,
                    // and 0 or 1 are kept as they are. The log shows currentLevel as the old
                    // value, and the bar never changes currentLevel.
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        //<BEGIN-DEBUG>
                        Log.i(TAG, "Changed bar value from: " + currentLevel + " to " + progress);
                        //</END-DEBUG>
                        if (progress==2)
                            newLevel=3;
                        else
                            newLevel=progress;
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                CheckBox allApps = (CheckBox) dialog.findViewById(R.id.selectAll);
                allApps.setText(R.string.selectAll);

                ListView appList = (ListView) dialog.findViewById(R.id.appsListView);
                // The checklist adapter gets this domain's app list; its tickedPackages are read
                // when Update is pressed.
                final FirewallManagerCustomAdapter dataAdapter = new FirewallManagerCustomAdapter(context, fqdnInfo.getAppList());
                appList.setAdapter(dataAdapter);

                Button updateButton = (Button) dialog.findViewById(R.id.updateButton);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is first allowed for all; block all, or block the ticked apps.
                        String fqdn = fqdnInfo.getFqdn();
                        FirewallRules.updateRule(fqdn, FirewallRules.WILDCARD, -1, FirewallRules.ALLOWED_FOR_ALL, context);
                        // newLevel is compared with FirewallRules.BLOCKED_FOR_ALL for the
                        // block-all case. Level 1 adds one per-app block for each ticked package,
                        // so ticking none leaves the name allowed for all. Any other value, such
                        // as 0, stops after the allow rule.
                        if (newLevel == FirewallRules.BLOCKED_FOR_ALL) {
                            FirewallRules.updateRule(fqdn, FirewallRules.WILDCARD, -1, FirewallRules.BLOCKED_FOR_ALL, context);
                        } else if (newLevel == 1) {
                            for (String pkg : dataAdapter.tickedPackages) {
                                FirewallRules.updateRule(fqdn, pkg, -1, FirewallRules.BLOCKED_FOR_APP, context);
                            }
                        }
                        // The refresh casts the adapter's context, which throws ClassCastException
                        // if that context is another kind of activity.
                        dialog.dismiss();
                        ((FirewallManagerCustomDomainProfile) context).refresh();
                    }
                });

                dialog.show();
            }
        });
        return row;
    }
}
