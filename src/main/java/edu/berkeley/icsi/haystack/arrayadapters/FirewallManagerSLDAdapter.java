/*
 * Shows one row per FirewallData second-level domain, with its subdomain and app counts, a tracker
 * badge and its blocking percentage, and narrows the list by a search string. The list passed in
 * is the same one ArrayAdapter holds, so the clear and add calls made when filter results are
 * published rewrite items in place. getCount and getView then see only the filtered rows. The
 * filter searches its own copy of the full list, taken the first time getFilter is called.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.containers.FirewallData;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FirewallManagerSLDAdapter extends ArrayAdapter<FirewallData> implements Filterable{

    Context context = null;
    /**
     * The same list object that is given to super, not a copy, so ArrayAdapter's clear and add
     * change it directly.
     */
    List<FirewallData> items = null;
    private static LayoutInflater inflater = null;

    public FirewallManagerSLDAdapter(Context context, int resource, List<FirewallData> objects) {
        super(context, resource, objects);
        this.items = objects;
        this.context = context;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FirewallData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        FirewallData data = items.get(position);

        // Each call inflates a fresh row without using convertView, so the tracker layout starts
        // visible and only non-trackers need the GONE call.
        View row = inflater.inflate(R.layout.list_item_firewallmanager_sld, null);

        TextView sldLabel = (TextView) row.findViewById(R.id.sldDomain);
        LinearLayout isTrackerLayout = (LinearLayout) row.findViewById(R.id.isTrackerLayout);
        TextView blockingStatus = (TextView) row.findViewById(R.id.blockingStatus);
        TextView penetration = (TextView) row.findViewById(R.id.penetration);

        sldLabel.setText(data.getSLD());
        // Reads as, for example, 5 subdomains / 3 apps, with the words taken from string
        // resources.
        penetration.setText(data.getNumberSubdomains() + " " + row.getResources().getString(R.string.subdomainstring) + " / " + data.getConnectingApps() + " " + row.getResources().getString(R.string.apps));

        if(!data.isTracker()) {
            isTrackerLayout.setVisibility(View.GONE);
        }

        blockingStatus.setText(StringUtils.formatDecimal(data.getBlockingLevel()) + "%");

        return row;
    }
    /**
     * Created lazily in getFilter and then kept for later searches.
     */
    private Filter filter;

    @Override
    public Filter getFilter() {
        if (filter == null){
            // Copies items at this moment. Rows added to the adapter later are not searched, and
            // the clear and add calls in publishResults don't touch this copy.
            filter  = new AppFilter<FirewallData>(items);
        }
        return filter;
    }

    private class ViewHolder {

    }

    private class AppFilter<T> extends Filter {

        private ArrayList<T> sourceObjects;

        public AppFilter(List<T> objects) {
            sourceObjects = new ArrayList<>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Case-insensitive: the query and each object's toString are lower-cased, then matched
            // by substring. For example, Goo keeps any entry whose text contains goo. An empty
            // query returns the whole saved copy.
            String filterSeq = chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filter = new ArrayList<>();

                for (T object : sourceObjects) {
                    // the filtering itself:
                    if (object.toString().toLowerCase().contains(filterSeq))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                // add all objects
                synchronized (this) {
                    // The saved list itself is handed back, not a copy; publishResults only reads
                    // from it while refilling items, which is a different list.
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence chars, FilterResults result) {

            // NOTE: this function is *always* called from the UI thread.
            ArrayList<FirewallData> filtered = (ArrayList<FirewallData>) result.values;
            // Clears the shared list and refills it from the results in order, so items ends up
            // holding exactly the filtered entries.
            notifyDataSetChanged();
            clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                add(filtered.get(i));
            notifyDataSetInvalidated();
        }

    }
}
