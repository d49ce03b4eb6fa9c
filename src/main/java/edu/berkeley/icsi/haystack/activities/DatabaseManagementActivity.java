package edu.berkeley.icsi.haystack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.PIIDetailExpandableArrayAdapter;
import edu.berkeley.icsi.haystack.database.HaystackDBSQLHelper;
import edu.berkeley.icsi.haystack.database.HaystackPackageInfo;
import edu.berkeley.icsi.haystack.database.passiveTraffic.PassiveTrafficDBUtils;
import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyDBUtils;

import java.util.List;

/**
 * Lists apps with stored records. Tapping an app wipes that app's data; cleanDB or its icon wipes
 * everything. packageList and adapter are static so the dialog fragments can update them.
 */
public class DatabaseManagementActivity extends AppCompatActivity {
    private static final String TAG = "Haystack.GUI.DatabaseManagementActivity";
    private static PIIDetailExpandableArrayAdapter adapter;
    private static List<HaystackPackageInfo> packageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_mgmt);
        Log.i(TAG, "onCreate");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        packageList = PassiveTrafficDBUtils.getAppList(getBaseContext());
        TextView cleanDB = (TextView) findViewById(R.id.cleanDB);
        ImageView cleanDBIcon = (ImageView) findViewById(R.id.cleanDBIcon);

        // A null list returns before any adapter or click listener is set.
        if (packageList == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.norecords), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty list only shows the toast. The wipe-all controls get no listeners in this case.
        if (packageList.size() == 0) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.norecords), Toast.LENGTH_SHORT).show();
        } else {
            ListView listView = (ListView) findViewById(R.id.packageListView);
            adapter = new PIIDetailExpandableArrayAdapter(DatabaseManagementActivity.this, R.layout.list_item_package, packageList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The adapter was built from packageList, so the row position indexes the same
                    // list.
                    HaystackPackageInfo item = packageList.get(position);
                    // The position is passed along so the dialog can drop that row after wiping.
                    CleanAppDBEntryDialog.newInstance(item.getAppName(), item.getPackageName(), position)
                            .show(((Activity) view.getContext()).getFragmentManager(), null);
                }
            });
            cleanDB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WipeDBDialog.newInstance().show(((Activity) v.getContext()).getFragmentManager(), null);

                }
            });

            cleanDBIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WipeDBDialog.newInstance().show(((Activity) v.getContext()).getFragmentManager(), null);

                }
            });
        }
    }

    public static class WipeDBDialog extends DialogFragment {
        public static WipeDBDialog newInstance() {
            WipeDBDialog fragment = new WipeDBDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // This reuses the keyword-removal layout. Only the warning and header text differ.
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_keyword_removal, null);
            final Context context = v.getContext();
            TextView warning = (TextView) v.findViewById(R.id.removal_warning);
            warning.setText(context.getResources().getString(R.string.wipeAllData));

            TextView header = (TextView) v.findViewById(R.id.dialogHeader);
            header.setText(R.string.warning);

            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // A failed wipe is only logged. The list below is cleared either way.
                        HaystackDBSQLHelper.wipeDB(context);
                    } catch (Exception e) {
                        Log.e(TAG, "Error whiping stored content. " + e.getMessage(), e);
                    }

                    packageList.clear();
                    adapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            builder.setView(v);
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
    }

    public static class CleanAppDBEntryDialog extends DialogFragment {
        /**
         * These defaults are replaced from the arguments in onCreateDialog.
         */
        String appName = "appName";
        String appPackage = "appPackage";
        int itemPosition = -1;

        public static CleanAppDBEntryDialog newInstance(String appName, String appPackage, int itemPosition) {
            CleanAppDBEntryDialog fragment = new CleanAppDBEntryDialog();
            // Passing any arguments into the fragment ( setArguments(args) )
            Bundle args = new Bundle();
            args.putString("appName", appName);
            args.putString("appPackage", appPackage);
            // The argument keys must match the reads in onCreateDialog.
            args.putInt("itemPosition", itemPosition);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            super.onCreateDialog(savedInstanceState);
            appName = getArguments().getString("appName");
            appPackage = getArguments().getString("appPackage");
            itemPosition = getArguments().getInt("itemPosition");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_keyword_removal, null);
            final Context context = v.getContext();
            TextView warning = (TextView) v.findViewById(R.id.removal_warning);
            warning.setText(context.getResources().getString(R.string.wipeAppData) + " " + appName + "?");

            TextView header = (TextView) v.findViewById(R.id.dialogHeader);
            header.setText(R.string.warning);

            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Both stores are cleared for the package. If the first call throws, the
                        // second is skipped and the row is still removed.
                        PrivacyDBUtils.wipeAppDB(context, appPackage);
                        PassiveTrafficDBUtils.wipeAppDB(context, appPackage);
                    } catch (Exception e) {
                        Log.e(TAG, "Error whiping stored content. " + e.getMessage(), e);
                    }
                    dialog.dismiss();
                    // itemPosition is an int, so this calls List.remove(int) and removes by index.
                    packageList.remove(itemPosition);
                    adapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            builder.setView(v);
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
    }
}
