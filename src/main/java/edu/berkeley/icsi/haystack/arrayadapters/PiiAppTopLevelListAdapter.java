/*
 * Shows an app's PII leaks as an expandable list. Each group is a PII type string, and its
 * children are the PrivacyEntry records filed under that string in the child map, one per
 * destination. Group rows show a readable type name, a domain count, a risk label from
 * PIIExplanation and an info button. Child rows show the destination host, or a fallback that
 * includes the IP. The info button opens OpenPiiExplanationDialog with the type and with the
 * package name taken from the group's first entry; the dialog then asks PrivacyDBUtils for the
 * leaked values of that pair.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.PIIExplanation;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PiiAppTopLevelListAdapter extends BaseExpandableListAdapter {
	private Context _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<PrivacyEntry>> _listDataChild;

	public PiiAppTopLevelListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<PrivacyEntry>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// A position indexes first into the header list, then into that header's list of entries.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		final PrivacyEntry pii = (PrivacyEntry) getChild(groupPosition, childPosition);
		String fqdn=pii.getFqdn();
		String ip=pii.getIP();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_pii_item, null);
		}
		TextView txtListChild = (TextView) convertView.findViewById(R.id.fqdnItem);
		// A missing host name (null, empty, or "none" in any case) falls back to the not-available
		// string followed by the raw IP in parentheses.
		if (fqdn == null || fqdn.equalsIgnoreCase("") || fqdn.equalsIgnoreCase("none")) {
			txtListChild.setText(convertView.getContext().getResources().getString(R.string.notavailable)+" (IP: "+ip+")");
		} else {
			// keep only the tail of long domain names
			if (fqdn.length() >28){
				fqdn="[...]"+fqdn.substring(fqdn.length()-28, fqdn.length());
			}
			txtListChild.setText(fqdn);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		final String groupName = (String) getGroup(groupPosition);

		int numberOfDomains = this.getChildrenCount(groupPosition);

		// The package name comes from the first child. For an empty group, the list get throws
		// IndexOutOfBoundsException, which is caught, so packageName becomes the empty string.
		PrivacyEntry pii = null;
		try {
			pii = (PrivacyEntry) this.getChild(groupPosition, 0);
		} catch (IndexOutOfBoundsException e) {

		}
		final String packageName = (pii != null) ? pii.getPackage() : "";

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_pii_group, null);
		}

		TextView appPiiHeader = (TextView) convertView.findViewById(R.id.appPiiHeader);
		appPiiHeader.setTypeface(null, Typeface.BOLD);
		appPiiHeader.setText(PIIExplanation.getReadablePIILeakType(_context, groupName));
		
		TextView domainCounter = (TextView) convertView.findViewById(R.id.domainCounter);
		// Only a count of exactly one uses the singular string; 0 and 2 or more use the plural.
		if (numberOfDomains == 1) {
			domainCounter.setText(numberOfDomains + " " + convertView.getResources().getString(R.string.domain));
		} else {
			domainCounter.setText(numberOfDomains + " " + convertView.getResources().getString(R.string.domains));
		}
		
		ImageButton moreInfo = (ImageButton) convertView.findViewById(R.id.appPiiMoreInfoButton);
		// Making the button non-focusable keeps it from taking focus from the row, so taps on the
		// row still expand the group.
		moreInfo.setFocusable(false);
		
		int riskNumeric = PIIExplanation.getPiiRisk(groupName);
		String riskString = PIIExplanation.getPiiRiskText(riskNumeric, _context);
		
		TextView riskValueTv= (TextView)convertView.findViewById(R.id.severityLevel);
		riskValueTv.setText(riskString);
		// The group risk scale differs from the permission rows: 1 is low, 2 is moderate and 3 is
		// very high. Other values leave the view's current colour unchanged.
		switch (riskNumeric){
		case 1:
			riskValueTv.setTextColor(convertView.getResources().getColor(R.color.low));
			break;
		case 2:
			riskValueTv.setTextColor(convertView.getResources().getColor(R.color.moderate));
			break;
		case 3:
			riskValueTv.setTextColor(convertView.getResources().getColor(R.color.veryhigh));
			break;
		default:
			//No action
		}

		moreInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The raw type string is passed rather than the readable name, because the dialog
				// converts the name itself and looks up values and descriptions by the raw string.
				OpenPiiExplanationDialog.newInstance(groupName, packageName).show(
						((Activity) v.getContext()).getFragmentManager(), null);
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Positions shift whenever the header list or a child list changes, so ids are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static public class OpenPiiExplanationDialog extends DialogFragment {
		/**
		 * Placeholders that onCreateDialog replaces with the values from the arguments.
		 */
		String piiType = "PII Leak";
		String packageName = "Package";

		public static OpenPiiExplanationDialog newInstance(String piiType, String packageName) {
			OpenPiiExplanationDialog frag = new OpenPiiExplanationDialog();
			Bundle args = new Bundle();
			args.putString("piiType", piiType);
			args.putString("packageName", packageName);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			piiType = getArguments().getString("piiType");
			packageName = getArguments().getString("packageName");
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.dialog_custom_pii_leak_explanation, null);
			
			// The values come back as a Set and are copied into a list for the ArrayAdapter. They
			// appear in whatever order the returned set iterates.
			Set<String> items = PrivacyDBUtils.getPIILeakValuesForAppAndType(v.getContext(), packageName, piiType);
			List<String> list = new ArrayList<String>();
			list.addAll(items);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(v.getContext(), R.layout.list_basicitem_string,
					list);

			ListView listView = (ListView) v.findViewById(R.id.leakValues);
			listView.setAdapter(dataAdapter);

			TextView piiTypeText = (TextView) v.findViewById(R.id.piiType);
			piiTypeText.setText(PIIExplanation.getReadablePIILeakType(v.getContext(), piiType));

			String description = PIIExplanation.getPiiDescription(v.getContext(), piiType);
			TextView descriptionText = (TextView) v.findViewById(R.id.description);
			descriptionText.setText(description);
			
			// Same colour mapping as the group rows: 1 is low, 2 is moderate, 3 is very high, and
			// anything else keeps the default colour.
			int riskNum = PIIExplanation.getPiiRisk(piiType);
			String risk = PIIExplanation.getPiiRiskText(riskNum, v.getContext());
			
			TextView riskValueTv= (TextView)v.findViewById(R.id.riskValue);
			riskValueTv.setText(risk);
			switch (riskNum){
			case 1:
				riskValueTv.setTextColor(v.getResources().getColor(R.color.low));
				break;
			case 2:
				riskValueTv.setTextColor(v.getResources().getColor(R.color.moderate));
				break;
			case 3:
				riskValueTv.setTextColor(v.getResources().getColor(R.color.veryhigh));
				break;
			default:
				//No action
			}

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			builder.setView(inflater.inflate(R.layout.dialog_domain_footprint, null))
					// Add action buttons
					.setPositiveButton(v.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			// v, which holds the values list, type, description and risk, is set as the dialog
			// content after the earlier setView call.
			builder.setView(v);
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
