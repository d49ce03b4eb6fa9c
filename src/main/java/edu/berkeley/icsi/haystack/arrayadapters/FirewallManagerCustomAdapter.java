/*
 * Shows one checkbox row per app for a single domain and records which app packages the user has
 * ticked. The set starts from each app's stored blocking status and then follows the user's taps.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FirewallManagerCustomAdapter extends ArrayAdapter {

	Context context;
	
	ArrayList<FirewallDomainStatus.FirewallAppStatus> appStatuses = null;

	/** The packages whose boxes are ticked, as the user left them. */
	public final Set<String> tickedPackages = new HashSet<String>();
	
	private static final String TAG = "Haystack.FwMgrAdapter";
	private static final boolean DEBUG = true;
	
	public FirewallManagerCustomAdapter(Context context, ArrayList<FirewallDomainStatus.FirewallAppStatus> appStatuses){
		super (context,R.layout.list_item_blockingitem, appStatuses);
		
		this.context = context;
		this.appStatuses = appStatuses;
		// Seeds the ticked set from stored status, so an untouched list reproduces the current
		// blocking state.
		for (FirewallDomainStatus.FirewallAppStatus status : appStatuses) {
			if (status.getBlockingStatus()) {
				tickedPackages.add(status.getPackageName());
			}
		}
		
		if (DEBUG) Log.i(TAG, "ELEMENTS TO BE RENDERED " + appStatuses.size());
	}
	
    /**
     * A fresh row is inflated on every call and convertView is ignored, so no listener from an
     * earlier row can fire on a recycled view.
     */
    public View getView (int position, View convertView, ViewGroup parent) {
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    	
        View rowView = inflater.inflate(R.layout.list_item_blockingitem, parent, false);
        
        CheckBox cb = (CheckBox) rowView.findViewById (R.id.appBlockStatus);
        
        cb.setText (appStatuses.get (position).getAppName ());
        
        // The box shows the stored status until the user ticks it; the tick is kept in
        // tickedPackages, which the name's dialog applies.
        final String pkg = appStatuses.get(position).getPackageName();
        // The box is checked before the listener is attached, so setting the initial state does
        // not add or remove anything.
        cb.setChecked(tickedPackages.contains(pkg));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    // A set makes repeated taps idempotent: ticking twice keeps one entry, and
                    // unticking removes it even if it came from the stored status.
                    tickedPackages.add(pkg);
                } else {
                    tickedPackages.remove(pkg);
                }
            }
        });
        return rowView;
    }

}
