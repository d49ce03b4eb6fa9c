package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.containers.FirewallDomainStatus;

import java.util.ArrayList;

public class FirewallManagerCustomAdapter extends ArrayAdapter {

	Context context;
	
	/**
	 * The same list is passed to ArrayAdapter, so getView indexes the items the adapter counts.
	 */
	ArrayList<FirewallDomainStatus.FirewallAppStatus> appStatuses = null;
	
	private static final String TAG = "Haystack.FwMgrAdapter";
	private static final boolean DEBUG = true;
	
	public FirewallManagerCustomAdapter(Context context, ArrayList<FirewallDomainStatus.FirewallAppStatus> appStatuses){
		super (context,R.layout.list_item_blockingitem, appStatuses);
		
		this.context = context;
		this.appStatuses = appStatuses;
		
		// appStatuses must be non-null, since its size is logged here.
		if (DEBUG) Log.i(TAG, "ELEMENTS TO BE RENDERED " + appStatuses.size());
	}
	
    public View getView (int position, View convertView, ViewGroup parent) {
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    	
        // A new row is inflated on every call and convertView is never reused.
        View rowView = inflater.inflate(R.layout.list_item_blockingitem, parent, false);
        
        CheckBox cb = (CheckBox) rowView.findViewById (R.id.appBlockStatus);
        
        cb.setText (appStatuses.get (position).getAppName ());
        
        // The checkbox only mirrors the stored status; nothing here writes a toggle back.
        if (appStatuses.get(position).getBlockingStatus ()) {
        	cb.setChecked (true);
        } else { 
        	cb.setChecked (false);
        }
        
        return rowView;
    }

}
