package edu.berkeley.icsi.haystack.activities.tabfragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.services.Config;
import edu.berkeley.icsi.haystack.services.GlobalState;

/**
 * Fragment handling the VPN start button
 */
public class TabFragment extends Fragment {

	/**
	 * Static so the static UserConsentDialog can read preferences through it. It is set in
	 * onCreateView and is null before the first view is created.
	 */
	private static Context mContext = null;
	private static final int mId = 1;
	private int index;
	/**
	 * Static so the consent dialog's button handlers can update the same toggle.
	 */
	protected static ToggleButton vpnToggleButton;

	private static final Boolean DEBUG = false;
	private View rootView;

	private Context getDialogContext() {
		return mContext;
	}

	/**
	 * This method checks whether or not the vpnToggleButton should be enabled
	 * based on the global variable launching_vpn, and whether it should be
	 * checked.
	 * 
	 * @param usesClass
	 *            - tag used for logging
	 */
	public void checkToggleButton(String usesClass) {
		// The button is disabled while launching_vpn is set. It shows as checked while the VPN is
		// enabled or still launching, so during startup it reads as on but cannot be pressed.
		ToggleButton toggleButton = (ToggleButton) rootView
				.findViewById(R.id.toggleButton);

		if (GlobalState.launching_vpn){
			if (DEBUG) Log.i(usesClass, "onRestart. button disabled");
			toggleButton.setEnabled(false);
		}
		else
			toggleButton.setEnabled(true);

		if (GlobalState.VPN_ENABLED || GlobalState.launching_vpn)
			toggleButton.setChecked(true);
		else
			toggleButton.setChecked(false);
	}

	public TabFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context context = inflater.getContext();
		mContext = context;
		GlobalState.CURRENT_TAB = MainActivity.HOME_TAB;
		rootView = inflater.inflate(
				R.layout.fragment_activity_main, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {

		vpnToggleButton = (ToggleButton) getView().findViewById(
				R.id.toggleButton);

		if (GlobalState.VPN_ENABLED || GlobalState.launching_vpn)
			vpnToggleButton.setChecked(true);
		else
			vpnToggleButton.setChecked(false);

		/** Changing text for toggle button **/
		vpnToggleButton.setTextOff(getResources().getString(R.string.offToggleState));
		vpnToggleButton.setTextOn(getResources().getString(R.string.onToggleState));
		vpnToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.e("HELLO!:", "GOING THROUGH BUTTON CODE");
						//If the toggle button is clicked - and vpn is not running
						if (isChecked
								&& (!GlobalState.VPN_ENABLED && !GlobalState.launching_vpn)) {
							SharedPreferences sharedpreferences = PreferenceManager
									.getDefaultSharedPreferences(mContext);
							boolean done = sharedpreferences.getBoolean(
									"USER_CONSENT", Boolean.FALSE);
							// The consent dialog appears only in PRODUCTION builds and only until
							// USER_CONSENT is stored as true. Other builds start the VPN directly.
							if (Config.buildType.name() == Config.BuildType.PRODUCTION
									.name() && !done) {
								UserConsentDialog dialog = new UserConsentDialog();
								dialog.setActivity(getActivity());
								dialog.show(getActivity().getFragmentManager(),
										"Consent");
								// Turning vpn on will happen after requesting consent in
								// consent dialog
							} else {
								/**
								 * User consent already given (in any past instance).
								 * In this case, start the VPN right now.
								 */
								if (MainActivity.vpnController(true, getActivity()))
									vpnToggleButton.setEnabled(false);
								else {
									// If the VPN did not start, the toggle goes back to off and is
									// usable again. On success it stays checked and disabled.
									vpnToggleButton.setChecked(false);
									vpnToggleButton.setEnabled(true);
								}
							}
						} else if (isChecked)
							return;
						else {
							// Unchecking stops the VPN and makes the button usable again.
							MainActivity.vpnController(false, getActivity());
							vpnToggleButton.setEnabled(true);
						}
					}
				});
	}

	public static class UserConsentDialog extends DialogFragment {
		Activity activity = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A dialog recreated after a rotation was never given its activity.
			activity = getActivity();
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			builder.setView(getActivity().getLayoutInflater().inflate(
					R.layout.dialog_userconsent, null))
					// Add action buttons
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {

									SharedPreferences sp = PreferenceManager
											.getDefaultSharedPreferences(mContext);
									SharedPreferences.Editor ed = sp.edit();
									ed.putBoolean("USER_CONSENT", true);
									// Written synchronously before the VPN is started, so the next
									// toggle skips the dialog.
									ed.commit();

									if (MainActivity.vpnController(true, activity))
										vpnToggleButton.setEnabled(false);
									else{
										vpnToggleButton.setChecked(false);
										vpnToggleButton.setEnabled(true);
									}	


								}

							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								// No consent is stored here, so the dialog appears again on the
								// next toggle.
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// reset the start stop button
									vpnToggleButton.setChecked(false);
								}
							});

			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		/** Back or a tap outside the dialog gives no consent, like "no". */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			vpnToggleButton.setChecked(false);
		}

		/**
		 * The stored activity is what vpnController receives; onCreateDialog replaces it with the
		 * dialog's host.
		 */
		public void setActivity(Activity a) {
			activity = a;
		}
	}

}
