/*
 * Shows a list of installed apps, one row per HaystackPackageInfo, with the app's name, its icon
 * and a marker when FirewallRules reports the package as blocked. getView draws rows from the
 * adapter's list, and getFilter builds a single AppFilter that copies that list the first time it
 * is called. A query is matched against the copy, and publishResults then clears the adapter and
 * refills it with the matches. Typing therefore narrows the rows, and an empty query brings back
 * every app in the copy.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;

import java.util.ArrayList;
import java.util.List;

public class PIIDetailExpandableArrayAdapter extends ArrayAdapter<HaystackPackageInfo> implements Filterable {
	private static final String TAG = "Haystack.GUI.PIILeaksArrayAdapter";
	private Context context;
	/**
	 * Same list reference that is handed to the superclass; getCount and getItem read it directly.
	 */
	private List<HaystackPackageInfo> objects;

	private Filter filter;

	public PIIDetailExpandableArrayAdapter(Context context, int resource, List<HaystackPackageInfo> apps) {
		super(context, resource, apps);
		this.context = context;
		objects = apps;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Filter getFilter() {
		// Built once and reused, so AppFilter's copy holds the list as it stood at the first
		// getFilter call.
		if (filter == null) {
			filter = new AppFilter<HaystackPackageInfo>(objects);
		}
		return filter;
	}

	@Override
	public HaystackPackageInfo getItem(int position) {
		return objects.get(position);
	}

	private class ViewHolder {
		TextView nameView;
		ImageView blockedView;
		ImageView iconView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HaystackPackageInfo app = getItem(position);

		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_package, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.appName);
			holder.iconView = (ImageView) convertView.findViewById(R.id.appIcon);
			holder.blockedView = (ImageView) convertView.findViewById(R.id.isAllBlocked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(app.getAppName());
		holder.iconView.setImageDrawable(app.getAppIcon());
		if (FirewallRules.isAppBlocked(app.getPackageName())){
			holder.blockedView.setVisibility(View.VISIBLE);
		} else {
			// Set to GONE explicitly because a recycled row may still show the marker from the app
			// it held before.
			holder.blockedView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class AppFilter<T> extends Filter {

		private ArrayList<T> sourceObjects;

		public AppFilter(List<T> objects) {
			// A separate list, so clearing the adapter while results are published does not empty
			// the source that the next query searches.
			sourceObjects = new ArrayList<T>();
			synchronized (this) {
				sourceObjects.addAll(objects);
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence chars) {
			String filterSeq = chars.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// Matching is a case-insensitive substring test on each item's toString. For example,
			// the query "Map" becomes "map" and keeps an item whose text is "City Maps". An empty
			// query returns the whole copy.
			if (filterSeq != null && filterSeq.length() > 0) {
				ArrayList<T> filter = new ArrayList<T>();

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
					result.values = sourceObjects;
					result.count = sourceObjects.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			ArrayList<T> filtered = (ArrayList<T>) results.values;
			notifyDataSetChanged();
			// Replaces the adapter's contents with the matched items, one add per item, in the
			// copy's order.
			clear();
			int size = filtered.size();
			for (int i = 0, l = size; i < l; i++)
				add((HaystackPackageInfo) filtered.get(i));
			notifyDataSetInvalidated();
		}
	}
}
