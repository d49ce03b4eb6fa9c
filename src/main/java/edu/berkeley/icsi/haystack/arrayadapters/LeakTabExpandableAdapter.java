/*
 * Drives a two-level list of leaked personal data: each group is a PII type name from the header
 * list, and its children are the DataSinkInfo records stored under that name in the TreeMap. Child
 * rows show the receiving organization, app name and icon, a tracker marker, a count and the last
 * time seen. Group rows show the readable PII type and its risk level in a matching color. Each
 * group row also has a button that opens a dialog listing the values leaked for that type by the
 * app of the group's first child. Every header needs a non-empty list in the map, because counting
 * and the group view index into it.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.DataSinkInfo;
import edu.berkeley.icsi.haystack.database.PIIExplanation;
import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class LeakTabExpandableAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // headers
    /**
     * Keyed by the same strings as _listDataHeader; a header with no entry here makes getChild and
     * getChildrenCount throw NullPointerException.
     */
    private TreeMap<String, List<DataSinkInfo>> _listDataChild;

    public LeakTabExpandableAdapter(Context context, List<String> listDataHeader,
                                    TreeMap<String, List<DataSinkInfo>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two lookups: the group index picks a header string, which keys the map, and the child
        // index then picks within that list. For example, group 0 with header H and child 2
        // returns the third record stored under H.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final DataSinkInfo flData = (DataSinkInfo) getChild(groupPosition, childPosition);

        String sld = flData.getSld();
        String appName = flData.getAppName();
        long counter = flData.getCounter();
        long lasttime = flData.getLasttime();

        // Rows are recycled, so every field below is set again on each call; a reused view still
        // holds the last child's text, icon and tracker visibility.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_itemleak, null);
        }

        String domainOwnerLabel = convertView.getContext().getString(R.string.organizationHeader);
        TextView fqdnView = (TextView) convertView.findViewById(R.id.domainName);

        // A null value, an empty string or the word none in any case all show the not-available
        // text after the organization label.
        if (sld!=null && !sld.equalsIgnoreCase("") && !sld.equalsIgnoreCase("none"))
            fqdnView.setText(domainOwnerLabel+ " " + sld);
        else
            fqdnView.setText(domainOwnerLabel+ " " + convertView.getContext().getResources().getString(R.string.notavailable));
        TextView appNameView = (TextView) convertView.findViewById(R.id.appName);
        appNameView.setText(appName);
        ImageView appIconView = (ImageView)convertView.findViewById(R.id.appIcon);
        appIconView.setImageDrawable(PackageNameUtils.getAppIcon(flData.getAppPackage(), convertView.getContext()));
        ImageView isTrackerView = (ImageView)convertView.findViewById(R.id.domainTrackerIcon);
        // Both states are set explicitly so that a recycled row doesn't keep the previous child's
        // marker.
        if(TrackerList.isTracker(sld))
            isTrackerView.setVisibility(View.VISIBLE);
        else
            isTrackerView.setVisibility(View.GONE);
        TextView numTimesValue = (TextView) convertView.findViewById(R.id.numTimesValue);
        // The count and the last-seen time are formatted by StringUtils; the time is passed
        // straight from the record's long value.
        numTimesValue.setText(StringUtils.formatLong(counter));

        TextView lastTimeValue = (TextView) convertView.findViewById(R.id.lastTimeValue);
        lastTimeValue.setText(StringUtils.formatDate(lasttime));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The group's package comes from its first child, so an empty group throws
        // IndexOutOfBoundsException. The explanation dialog then lists values for that one app
        // only.
        final String piiType = (String) getGroup(groupPosition);

        //get packagename from first packagedata
        final String packageName = ((DataSinkInfo) getChild(groupPosition, 0)).getAppPackage();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_piitab_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.appPiiHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(PIIExplanation.getReadablePIILeakType(_context, piiType));

        final ImageButton settings = (ImageButton)convertView.findViewById(R.id.appPiiMoreInfoButton);
        // A focusable button inside a list row takes focus from the row and stops group taps from
        // expanding it. Turning focus off keeps both the row and the button clickable.
        settings.setFocusable(false);

        final int risk = PIIExplanation.getPiiRisk(piiType);
        String riskText = PIIExplanation.getPiiRiskText(risk, _context);

        TextView severityLevel = (TextView) convertView.findViewById(R.id.severityLevel);
        severityLevel.setText(riskText);
        // Risk 1, 2 and 3 map to the low, moderate and very-high colors; any other value keeps the
        // color the TextView already has.
        switch(risk) {
            case 1:
                severityLevel.setTextColor(convertView.getResources().getColor(R.color.low));
                break;
            case 2:
                severityLevel.setTextColor(convertView.getResources().getColor(R.color.moderate));
                break;
            case 3:
                severityLevel.setTextColor(convertView.getResources().getColor(R.color.veryhigh));
                break;
            default:
                break;
        }

        // Shows PiiAppTopLevelListAdapter's explanation dialog for this group's type and package.
        // The cast requires the view's context to be an Activity, for its FragmentManager.
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PiiAppTopLevelListAdapter.OpenPiiExplanationDialog.newInstance(piiType, packageName).show(
                        ((Activity) v.getContext()).getFragmentManager(), null);
            }
        });

        return convertView;
    }

    /**
     * Ids are plain positions, which shift when the data changes, so they are reported as not
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report selectable so that child rows can take clicks.
        return true;
    }

    /**
     * A dialog for one PII type and one app that lists the distinct values leaked, the readable
     * type, its description and its risk. The default field values are replaced from the arguments
     * in onCreateDialog.
     */
    public static class OpenPiiExplanationDialog extends DialogFragment{
        String piiType = "PII Leak";
        String packageName = "Package";

        /**
         * Builds and returns PiiAppTopLevelListAdapter's dialog class, not this nested one. The
         * type and package are stored under the argument keys that onCreateDialog reads.
         */
        public static PiiAppTopLevelListAdapter.OpenPiiExplanationDialog newInstance(String type, String pkg) {
            PiiAppTopLevelListAdapter.OpenPiiExplanationDialog frag = new PiiAppTopLevelListAdapter.OpenPiiExplanationDialog();
            Bundle args = new Bundle();
            args.putString("piiType", type);
            args.putString("packageName", pkg);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            // Needs arguments set with both keys; a fragment created without arguments gets null
            // from getArguments() and throws here.
            piiType = getArguments().getString("piiType");
            packageName = getArguments().getString("packageName");

            //Define AlertDialog:
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = this.getActivity().getLayoutInflater();

            View convertView = inflater.inflate(R.layout.dialog_custom_pii_leak_explanation, null);

            //Set PIILeak by app values
            Set<String> piiValues = PrivacyDBUtils.getPIILeakValuesForAppAndType(
                    convertView.getContext(),
                    packageName,
                    piiType
            );

            //Create listview and set adapter
            ArrayList<String> items = new ArrayList<>();
            // The Set is copied into a list because ArrayAdapter takes a List; the rows follow the
            // Set's iteration order.
            items.addAll(piiValues);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(convertView.getContext(), R.layout.list_basicitem_string, items);

            ListView listView = (ListView) convertView.findViewById(R.id.leakValues);
            listView.setAdapter(arrayAdapter);

            TextView piiTypeTextView = (TextView) convertView.findViewById(R.id.piiType);
            piiTypeTextView.setText(PIIExplanation.getReadablePIILeakType(convertView.getContext(), piiType));

            String description = PIIExplanation.getPiiDescription(convertView.getContext(), piiType);
            TextView piiDescriptionText = (TextView) convertView.findViewById(R.id.description);
            piiDescriptionText.setText(description);

            int riskId = PIIExplanation.getPiiRisk(piiType);
            String riskText = PIIExplanation.getPiiRiskText(riskId, convertView.getContext());
            TextView riskTextView = (TextView)convertView.findViewById(R.id.riskValue);
            riskTextView.setText(riskText);
            // Same risk-to-color mapping as the group header; other values leave the default
            // color.
            switch(riskId) {
                case 1:
                    riskTextView.setTextColor(convertView.getResources().getColor(R.color.low));
                    break;
                case 2:
                    riskTextView.setTextColor(convertView.getResources().getColor(R.color.moderate));
                    break;
                case 3:
                    riskTextView.setTextColor(convertView.getResources().getColor(R.color.veryhigh));
                    break;
                default:
                    break;
            }

            // The OK button only closes the dialog; its listener does nothing else.
            builder.setView(inflater.inflate(R.layout.dialog_domain_footprint, null))
                    .setPositiveButton(convertView.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Nothing!
                        }
                    });

            // The dialog shows convertView, filled in above.
            builder.setView(convertView);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
