package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.firewall.AppInfo;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.firewall.RulePair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Domains, each with its apps under it, ticked where the firewall blocks the app for the domain.
 * On the rules screen unticking an app queues its domain/app pair in ruleSet, which the screen's
 * save applies; where changes apply at once (a domain's profile), ticking blocks the pair and
 * unticking allows it.
 */
public class FirewallRulesAdapter extends SingleGroupExpandableStringListAdapter {

    public static final Set<RulePair> ruleSet = new HashSet<>();

    private final boolean applyAtOnce;

    public FirewallRulesAdapter(Context context, List<String> domains, HashMap<String, List<AppInfo>> appsByDomain,
                                boolean applyAtOnce) {
        super(context, domains, appsByDomain);
        this.applyAtOnce = applyAtOnce;
    }

    /** The queued pair of this domain and package, or null. */
    private static RulePair queued(String domain, String packageName) {
        for (RulePair p : ruleSet) {
            if (p.getDomainName().equals(domain) && p.getPackageName().equals(packageName)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.list_item_blockingitem, parent, false);
        CheckBox box = (CheckBox) row.findViewById(R.id.appBlockStatus);
        final String domain = headers.get(groupPosition);
        final AppInfo app = (AppInfo) getChild(groupPosition, childPosition);
        box.setText(app.getLabel());
        box.setChecked(FirewallRules.isBlocked(domain, app.getPackageName())
                && (applyAtOnce || queued(domain, app.getPackageName()) == null));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                RulePair pair = queued(domain, app.getPackageName());
                if (applyAtOnce && checked) {
                    FirewallRules.updateRule(domain, app.getPackageName(), -1, FirewallRules.BLOCKED_FOR_APP, context);
                } else if (applyAtOnce) {
                    FirewallRules.updateRule(domain, app.getPackageName(), context);
                } else if (checked) {
                    ruleSet.remove(pair);
                } else if (pair == null) {
                    ruleSet.add(new RulePair(domain, app.getLabel(), app.getPackageName()));
                }
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
