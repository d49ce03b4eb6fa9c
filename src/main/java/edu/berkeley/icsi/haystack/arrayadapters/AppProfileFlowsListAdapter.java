/*
 * Feeds an expandable list of the domains an app contacted, grouped under header titles, and opens
 * a per-domain dialog where the user can change the firewall blocking level. Headers and child
 * lists are fixed at construction; each row's icons and each header's blocked counter are
 * recomputed from FirewallRules every time a view is bound. The dialog applies the chosen level
 * through FirewallRules.updateRule. On dismiss it notifies the hosting activity, if that activity
 * implements FlowListDomainCloseListener, so the list can be redrawn with the new status.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.containers.DomainProfile;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.utils.DomainManipulation;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AppProfileFlowsListAdapter extends BaseExpandableListAdapter implements FlowListDomainCloseListener {		
	private  static final boolean DEBUG = false;
	/**
	 * Static, so it is shared by every dialog instance: each dialog resets it to its own starting
	 * status, the seek bar overwrites it, and the OK button compares it with that status.
	 */
	private static int userSelectedBlocking = 0;
	// general
	private Context _context;
	private String appName="";
	private String packageName="";
	/**
	 * Used as the denominator of the dialog's traffic percentage; the dialog shows 0% when it is
	 * zero.
	 */
	private long totalAppVolume=1;
	
	// For populating data
	private List<String> _listDataHeader; // header titles
	// child data: header title to its domain profiles
	private HashMap<String, List<DomainProfile>> _listDataChild;

	/**
	 * Headers keep the iteration order of domainGroups, and each header must have a key in
	 * domainList, because getChild and getChildrenCount dereference that lookup directly. Each
	 * TreeSet is copied into a list so children can be reached by position.
	 */
	public AppProfileFlowsListAdapter(Context context, String appname, String packageName, long totalAppVolume, Set<String> domainGroups, TreeMap<String, TreeSet<DomainProfile>> domainList) {
		this._context = context;
		this.appName = appname;
		this.packageName = packageName;
		this.totalAppVolume = totalAppVolume;
		this._listDataHeader = new ArrayList<String>(domainGroups);
		this._listDataChild = new HashMap<String, List<DomainProfile>>();
		
		for (Map.Entry<String, TreeSet<DomainProfile>> domainGroup : domainList.entrySet()){
			List<DomainProfile> dom = new ArrayList<DomainProfile>(domainGroup.getValue());
			_listDataChild.put(domainGroup.getKey(), dom);
		}
	}

	public Object getChild(int groupPosition, int childPosititon) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {		
		final String groupTitle = (String) getGroup(groupPosition);
		final DomainProfile dps = (DomainProfile) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_appprofile_flowitem, null);
		}

		TextView txtDomainName = (TextView) convertView.findViewById(R.id.fqdnItem);
		final String domainName = dps.getDomain();	
		// Names under 22 characters are shown whole; a 30-character name shows "[...]" followed by
		// its last 22 characters.
		if(domainName.length() < 22){
			txtDomainName.setText(domainName);
		} else {
			txtDomainName.setText("[...]" + domainName.substring(domainName.length() - 22, domainName.length()));
		}
		
		ImageView trackerIcon = (ImageView) convertView.findViewById(R.id.trackerIcon);
		ImageView blockedIcon = (ImageView) convertView.findViewById(R.id.blockedIcon);
		
		// Status is read at bind time and captured by the click listener below, so the dialog
		// starts from the status the row displayed.
		final int blockingStatus = FirewallRules.blockingStatus(domainName, this.packageName);
		// Levels 0 and 1 hide the blocked icon; 2 and above show it.
		if(blockingStatus<2){
			blockedIcon.setVisibility(View.GONE);
		} else {
			blockedIcon.setVisibility(View.VISIBLE);
		}
		if(dps.isTracker()){
			trackerIcon.setVisibility(View.VISIBLE);
		} else {
			trackerIcon.setVisibility(View.GONE);
		}
		
		LinearLayout buttonLayout = (LinearLayout)convertView.findViewById(R.id.button);
		buttonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = ((Activity)_context).getFragmentManager();
				// executePendingTransactions makes the fragment transaction run at once instead of
				// waiting for the next main-loop pass.
				OpenDomainProfileDialog.newInstance(packageName, appName, domainName, dps.getDomainPenetration(), dps.isTracker(), blockingStatus, totalAppVolume, dps.getTotalDomainTraffic()).show(fm, null);
				fm.executePendingTransactions();
			}
		});

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_appprofile_flowgroup, null);
		}
		
		// Set on every bind because a recycled convertView may carry other state.
		convertView.setBackgroundColor(_context.getResources().getColor(R.color.list_bg_gray));
		
		TextView lblDomainGroup = (TextView) convertView.findViewById(R.id.slDomainGroup);
		lblDomainGroup.setTypeface(null, Typeface.BOLD);
		lblDomainGroup.setText(headerTitle);
		
		TextView lblDomainCounter = (TextView) convertView.findViewById(R.id.domainCounter);
		// Walks all children of the group: the counter reads "blocked / total", e.g. "2 / 5" when
		// two of five domains are blocked for this package, and the tracker banner shows if any
		// domain is on the tracker list.
		int allCount = getChildrenCount(groupPosition);
		int cnt = 0;
		boolean isTracker = false;
		for (DomainProfile domainProfile : this._listDataChild.get(headerTitle)) {
			if (FirewallRules.isBlocked(domainProfile.getDomain(), this.packageName)) {
				cnt++;
			}
			
			if(TrackerList.isTracker(domainProfile.getDomain())){
				isTracker=true;
			}
		}
		lblDomainCounter.setText(cnt+ " / " + allCount);
		
		LinearLayout isTrackerLayout = (LinearLayout)convertView.findViewById(R.id.isTrackerBlock);
		if(!isTracker){
			isTrackerLayout.setVisibility(View.GONE);
		} else {
			isTrackerLayout.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	/**
	 * Shows the profile of one domain for one app and lets the user move its blocking level on a
	 * seek bar. All inputs come through the argument bundle built by newInstance and are read back
	 * in onCreateDialog.
	 */
	public static class OpenDomainProfileDialog extends DialogFragment {
		String appName = "appName";
		String domainName = "domainName";
		String packageName = "package";
		int blockingStatus = 0;
		long appVolume = 0;
		long domainVolume = 0;
		HashSet<String> hostingCountries = null;
		double penetration=0;
		boolean tracker = false;
		
		/**
		 * Values go into the fragment's arguments Bundle under the keys onCreateDialog reads, so
		 * the two methods must use identical keys.
		 */
		public static OpenDomainProfileDialog newInstance(String pname, String appName, String domainName, double domainPenetration, boolean isTracker, int blockingStatus, long appVolume, long domainVolume) {
			OpenDomainProfileDialog frag = new OpenDomainProfileDialog();
			Bundle args = new Bundle();

			args.putString("app", appName);
			args.putString("package", pname);
			args.putString("domain", domainName);
			args.putLong("appVolume", appVolume);
			args.putLong("domainVolume", domainVolume);
			args.putDouble("penetration", domainPenetration);
			args.putBoolean("isTracker", isTracker);
			args.putInt("blockingStatus", blockingStatus);
			
			frag.setArguments(args);

			return frag;
		}

		/**
		 * Positions 0, 1 and 2 map to icons 1 to 3; every other value, negatives included, maps to
		 * icon 4.
		 */
		private ImageButton getImageButton(View view, int i){
		    int id = 0;
		    switch (i){
		    
		    	case 0:{
		    		id=R.id.buttonIcon1;
		    		break;}
		    	case 1:{
		    		id=R.id.buttonIcon2;
		    		break;}
		    	case 2:{
		    		id=R.id.buttonIcon3;
		    		break;}
		    	default:{
		    		id=R.id.buttonIcon4;
		    		break;}
		    }
		    return (ImageButton)view.findViewById(id);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			super.onCreateDialog(savedInstanceState);

		
			appName = getArguments().getString("app");
			packageName = getArguments().getString("package");
			domainName = getArguments().getString("domain");
			appVolume = getArguments().getLong("appVolume");
			domainVolume = getArguments().getLong("domainVolume");
			penetration = getArguments().getDouble("penetration");
			tracker = getArguments().getBoolean("isTracker");
			this.blockingStatus = getArguments().getInt("blockingStatus");
			
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View view = inflater.inflate(R.layout.dialog_domain_profile, null);

			String countries = "";
			// Any exception in the country lookup or the loop, including a null result, turns the
			// whole field into "n.a.". Each country is prefixed with a space.
			try{
				hostingCountries = PassiveTrafficDBUtils.hostingCountriesForDomain(view.getContext(), domainName);
				for(String c:hostingCountries)
					countries+= " "+c;
			}catch (Exception e){
				countries="n.a.";
			}

			final Context context = view.getContext();
			
			TextView appname = (TextView)view.findViewById(R.id.appNameDialog);
			appname.setText(this.appName);
			
			TextView dname = (TextView)view.findViewById(R.id.domainNameDialog);
			dname.setText(domainName);
			
			
			String topPrivateDomain = domainName;
			// If extracting the top private domain fails, the full domain name is shown instead.
			try {
				topPrivateDomain = DomainManipulation.getTopPrivateDomain (domainName);
			} catch (Exception e) {}
			
			TextView secondLevelDomainLabel = (TextView)view.findViewById(R.id.secondleveldomainValue);
			secondLevelDomainLabel.setText(topPrivateDomain);
			
			TextView countryLabel = (TextView)view.findViewById(R.id.countryvalue);
			countryLabel.setText(countries);
			
			TextView penetrationLabel = (TextView)view.findViewById(R.id.penetrationvalue);

			ArrayList<String> connectingApps = PassiveTrafficDBUtils.getConnectingApps(view.getContext(),packageName,domainName);
			String otherApps = "";
			// With no other connecting apps, the field shows the emptyfield string; otherwise
			// names are trimmed and joined with ", ".
			if(connectingApps.size()!=0){
				int index = 0;
				for(String temp:connectingApps){
					temp = temp.trim();
					if(index==0){
						if(++index>10){
							break;
						} else {
							otherApps = temp;
						}
					} else {
						otherApps+=", " + temp;
					}
				}
			} else {
				otherApps = view.getContext().getResources().getString(R.string.emptyfield);
			}
			
			
			TextView otherAppsLabel = (TextView)view.findViewById(R.id.connectingAppList);
			otherAppsLabel.setText(otherApps);
			RelativeLayout otherAppsLayout = (RelativeLayout)  view.findViewById(R.id.otherappslayout);
			otherAppsLayout.setVisibility(View.VISIBLE);
			
			
			TextView trafficRatioValueLabel = (TextView)view.findViewById(R.id.trafficRatioValue);

			float trafficRatio = 0.0f;
			// Percentage of the app's traffic that went to this domain: 250 bytes of 1000 gives
			// 25%. A zero app volume yields 0% instead of a division by zero.
			if(appVolume!=0){
				trafficRatio = (domainVolume*100.0f)/appVolume;
			}
			trafficRatioValueLabel.setText(StringUtils.formatDecimal(trafficRatio)+"%");
			
			// Penetration bands are half-open: below 0.5 very low, below 1.5 low, below 5
			// moderate, below 10 high, otherwise very high; a value of 3.2 is moderate.
			if (this.penetration < 0.5)
			{
				penetrationLabel.setText(getResources().getString(R.string.veryLow));
				penetrationLabel.setTextColor(Color.BLUE);
			}
			else if (this.penetration < 1.5)
			{
				penetrationLabel.setText(getResources().getString(R.string.low));
				penetrationLabel.setTextColor(view.getResources().getColor(R.color.low));
			}
			else if (this.penetration < 5)
			{
				penetrationLabel.setText(getResources().getString(R.string.moderate));
				penetrationLabel.setTextColor(view.getResources().getColor(R.color.moderate));
			}
			else if (this.penetration < 10)
			{
				penetrationLabel.setText(getResources().getString(R.string.high));
				penetrationLabel.setTextColor(view.getResources().getColor(R.color.high));
			}
			else 
			{
				penetrationLabel.setText(getResources().getString(R.string.veryhigh));
				penetrationLabel.setTextColor(view.getResources().getColor(R.color.veryhigh));
			}

			ImageButton domainProfileExplanation = (ImageButton) view.findViewById(R.id.penetrationIndexExplanation);		 
			domainProfileExplanation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, v.getContext().getResources().getString(R.string.penetrationIndexExplanationText), Toast.LENGTH_LONG).show();
				}
			});
	
			SeekBar dialogBlockingSeek = (SeekBar) view.findViewById(R.id.seekBar);
			
			// Resets the shared selection so a dialog opened with no slider movement counts as
			// unchanged.
			userSelectedBlocking = this.blockingStatus;
			
		    // The seek bar's progress value is used directly as the blocking level.
		    dialogBlockingSeek.setProgress(blockingStatus);
		    
		    dialogBlockingSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.i("Haystack.GUI.AppDetail", "Changed bar value from: "+blockingStatus+" to "+progress);

					// Only records the choice; nothing is written to the firewall until OK is
					// pressed.
					userSelectedBlocking = progress;
				}
			});

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			builder.setView(inflater.inflate(R.layout.dialog_domain_profile, null))
			// Add action buttons
			.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// A rule is updated only when the level differs from the one the dialog opened
					// with; moving from 0 to 2 passes both values to updateRule.
					if(userSelectedBlocking!=blockingStatus){
						FirewallRules.updateRule(domainName,packageName,blockingStatus, userSelectedBlocking, view.getContext());
						Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.updatedBlockingStatus), Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			
			// Replaces the view set above with the inflated view that the labels, seek bar and
			// listeners were configured on.
			builder.setView(view);
			
			return builder.create();
		}


		 /**
		  * Runs for both OK and Cancel. The activity is checked for the listener interface because
		  * the adapter itself is not reachable from the dialog.
		  */
		 @Override
	     public void onDismiss(DialogInterface dialog) {
	         final Activity activity = getActivity();
	         if (activity instanceof FlowListDomainCloseListener) {
	             final FlowListDomainCloseListener listener = (FlowListDomainCloseListener) activity;
	             listener.handleDialogClose();
	         }
	         super.onDismiss(dialog);
	     }
	}
	
	@Override
    public void handleDialogClose() {
        // Makes the list rebind its rows and headers, which re-read blocking status from
        // FirewallRules.
        notifyDataSetChanged();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
}
