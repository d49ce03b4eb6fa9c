/*
 * Lists an app's permissions, one row per PermissionsInfo, showing the raw permission, its family
 * and a risk label coloured by numeric risk. Each row's info button opens
 * OpenPermissionDetaillDialog, a DialogFragment that receives the same fields through its
 * arguments Bundle. The dialog repeats them, with the description, in an alert dialog. Rows and
 * dialog share one colour rule: 1 is moderate, 2 is high, and any other value is low.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.appPermissions.PermissionList;
import edu.berkeley.icsi.haystack.database.containers.PermissionsInfo;

import java.util.ArrayList;

public class PermissionAdapter extends BaseAdapter {
	Context context = null;
	ArrayList<PermissionsInfo> permissions = null;
	/**
	 * Static, so every instance uses the inflater set by the most recently constructed adapter.
	 */
	private static LayoutInflater inflater = null;

	public PermissionAdapter(Context context, ArrayList<PermissionsInfo> permissions) {
		this.permissions = permissions;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return permissions.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the PermissionsInfo; to get the entry, index the
		// permissions list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PermissionsInfo info = permissions.get(position);
		// Each call inflates a new row and does not use convertView, so no state from an earlier
		// row carries over.
		View vi = inflater.inflate(R.layout.list_item_apppermission, null);
		TextView raw = (TextView) vi.findViewById(R.id.appPermissionRaw); 
		TextView category = (TextView) vi.findViewById(R.id.appPermissionCategory); 
		TextView risk = (TextView) vi.findViewById(R.id.appPermissionRisk); 
		// All three labels are set to 12 scaled pixels, overriding the sizes in the layout.
		raw.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		category.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		risk.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

		raw.setText(info.getPermission());
		category.setText(info.getFamily());
		risk.setText(info.getRisk());
		// For example, numeric risk 2 colours the label high, while 0, -1 or 3 all fall to the
		// default low colour.
		switch (info.getNumericRisk(context)) {
		case 1:  
			risk.setTextColor(vi.getResources().getColor(R.color.moderate));
			break;
		case 2: 
			risk.setTextColor(vi.getResources().getColor(R.color.high));
			break;
		default: 
			risk.setTextColor(vi.getResources().getColor(R.color.low));
			break;
		}
		ImageButton more = (ImageButton)vi.findViewById(R.id.showPermissionDescription);
		more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog's risk number is looked up in PermissionList by permission name, not
				// taken from info.getNumericRisk. The cast requires the row to sit in an Activity
				// context.
				OpenPermissionDetaillDialog.newInstance(info.getPermission(), 
						info.getFamily(), info.getRisk(), PermissionList.getRiskNumeric(context, info.getPermission()), info.getDescription()).
						show(((Activity)v.getContext()).getFragmentManager(), null);
			}
		});

		return vi;
	}
	static public class OpenPermissionDetaillDialog extends DialogFragment {
		String permission=null;
		String family=null;
		String risk=null;
		String detail=null;
		/**
		 * Stays -1 until onCreateDialog reads the argument.
		 */
		int riskNumeric = -1;

		/**
		 * Every field goes into the arguments Bundle, so the framework can restore the values when
		 * it recreates the fragment.
		 */
		public static OpenPermissionDetaillDialog newInstance(String permission, String family, String risk, int riskNumeric, String detail){
			OpenPermissionDetaillDialog frag = new OpenPermissionDetaillDialog();
			Bundle args = new Bundle(); 
			args.putString("permission", permission); 
			args.putString("family", family); 
			args.putString("risk", risk); 
			args.putInt("riskNumeric", riskNumeric); 
			args.putString("detail", detail); 

			frag.setArguments(args);
			return frag;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			super.onCreateDialog(savedInstanceState);
			permission = getArguments().getString("permission"); 
			family = getArguments().getString("family"); 
			risk = getArguments().getString("risk"); 
			detail = getArguments().getString("detail"); 
			// newInstance always puts this key; if it were absent, getInt would yield 0, which
			// takes the low colour.
			riskNumeric = getArguments().getInt("riskNumeric"); 
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater(); 
			View view = inflater.inflate(R.layout.dialog_permission_detail, null);

			TextView permissionName = (TextView)view.findViewById(R.id.permissionName);
			TextView permissionFamily = (TextView)view.findViewById(R.id.permissionFamily);
			TextView permissionRisk = (TextView)view.findViewById(R.id.permissionRisk);
			TextView permissionDescription = (TextView)view.findViewById(R.id.permissionDescription);

			permissionName.setText(permission);
			permissionFamily.setText(family);
			permissionRisk.setText(risk);
			permissionDescription.setText(detail);
			switch (riskNumeric) {
			case 1: 
				permissionRisk.setTextColor(view.getResources().getColor(R.color.moderate));
				break;
			case 2: 
				permissionRisk.setTextColor(view.getResources().getColor(R.color.high));
				break;
			default: 
				permissionRisk.setTextColor(view.getResources().getColor(R.color.low));
				break;
			}
			builder.setView(view);

			// The listener is empty because the alert dialog closes itself when the button is
			// pressed.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}); 

			// Create the AlertDialog object and return it
			return builder.create(); 
		}
	}


}
