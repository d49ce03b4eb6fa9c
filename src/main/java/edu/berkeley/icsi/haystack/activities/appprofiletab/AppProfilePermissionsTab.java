/*
 * Shows the permissions tab of an app profile screen. When the view is created, a FetchData task
 * loads the app's permissions on a worker thread and then fills the list, the header and the
 * settings shortcuts. A tap on the privacy policy text or icon starts a GetPrivacyPolicy task,
 * which scrapes the store page and opens the link it finds in a browser. One ProgressDialog is
 * shared by both task kinds: the click handlers show it, setUserVisibleHint shows it while the
 * load runs, and each task dismisses it when it finishes. The app identity is copied from static
 * fields of AppProfileActivity at construction, and onDestroy cancels both tasks.
 */
package edu.berkeley.icsi.haystack.activities.appprofiletab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.AppProfileActivity;
import edu.berkeley.icsi.haystack.arrayadapters.PermissionAdapter;
import edu.berkeley.icsi.haystack.database.containers.PermissionsInfo;
import edu.berkeley.icsi.haystack.services.Config;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.util.ArrayList;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppProfilePermissionsTab extends Fragment {

    private static final String TAG = "Haystack.GUI.APPProf";

    private static final boolean DEBUG = false;

    private String appName = null;

    private String packageName = null;

    private int appCategory = -1;

    /**
     * Assigned in onCreate, which runs before onCreateView, so it is available when the tasks and
     * the dialog are built there.
     */
    private Context mContext = null;

    /**
     * Created and started once per onCreateView; setUserVisibleHint reads its status and onDestroy
     * cancels it.
     */
    private FetchData asyncTaskData;

    /**
     * Null until the first accepted policy tap, then replaced by a new task on each accepted tap,
     * because an AsyncTask instance can execute only once.
     */
    private GetPrivacyPolicy asyncTaskPolicy;

    /**
     * The one dialog shared by the permission load and every policy lookup; it is created in
     * onCreateView and titled in onViewCreated.
     */
    private ProgressDialog ringProgressDialog = null;

    /**
     * Kept so that FetchData.onPostExecute can find its views after the background load.
     */
    private View rootView = null;

    /**
     * Reads the static package name, app name and category of AppProfileActivity, so they must be
     * set before this fragment is constructed; later changes to them are not seen.
     */
    public AppProfilePermissionsTab() {
        appCategory = AppProfileActivity.appCategory;
        appName = AppProfileActivity.appName;
        packageName = AppProfileActivity.packageName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_appprofile_permissions, container,
                false);

        // dialog handed to the task that loads the app permissions
        ringProgressDialog = new ProgressDialog(mContext);

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor. The dialog is not shown here, only
        // handed over so that the task can dismiss it.
        asyncTaskData = new FetchData(mContext, packageName, appName, appCategory, ringProgressDialog);
        asyncTaskData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // on click event for the privacy policy item
        TextView tvPolicyItem = (TextView) view
                .findViewById(R.id.policyItem);

        // Both policy click handlers share the dialog that the permissions load dismisses, and
        // each GetPrivacyPolicy dismisses it when it finishes.
        ringProgressDialog.setTitle(mContext.getResources()
                .getString(R.string.pleaseWait));
        ringProgressDialog.setMessage(
                mContext.getResources().getString(
                        R.string.loadingData));

        // A tap while a lookup is RUNNING is ignored, so at most one lookup runs at a time. After
        // the previous task ends, a fresh one is built, because an AsyncTask instance cannot be
        // executed twice.
        tvPolicyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (asyncTaskPolicy != null
                        && asyncTaskPolicy.getStatus() == AsyncTask.Status.RUNNING) {
                    // nothing to do if task is already running
                } else {
                    // The dialog may already be up for the permission load, so it is shown only
                    // when hidden.
                    if (!ringProgressDialog.isShowing()) {
                        ringProgressDialog.show();
                    }
                    asyncTaskPolicy = new GetPrivacyPolicy(mContext,
                            packageName, appName, appCategory,
                            ringProgressDialog);
                    asyncTaskPolicy
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        ImageView ivPolicy = (ImageView) view
                .findViewById(R.id.launchPolicyIcon);
        // Behaves like the text item, and shares asyncTaskPolicy with it, so a tap on either is
        // ignored while a lookup started from the other is still running.
        ivPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (asyncTaskPolicy != null
                        && asyncTaskPolicy.getStatus() == AsyncTask.Status.RUNNING) {
                    // nothing to do if task is already running
                } else {
                    if (!ringProgressDialog.isShowing()) {
                        ringProgressDialog.show();
                    }
                    asyncTaskPolicy = new GetPrivacyPolicy(mContext,
                            packageName, appName, appCategory,
                            ringProgressDialog);
                    asyncTaskPolicy
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is true only once the view exists, and by then onCreateView has created
        // asyncTaskData. A call that arrives earlier, as setUserVisibleHint can, does nothing.
        if (isVisible()) {
            if (isVisibleToUser) {
                // something to do when this fragment is visible
                if (asyncTaskData.getStatus() == AsyncTask.Status.RUNNING) {
                    // A failure of show() is caught and only logged, so switching tabs never
                    // propagates it.
                    try {
                        ringProgressDialog.setTitle(mContext.getResources()
                                .getString(R.string.pleaseWait));
                        ringProgressDialog.setMessage(
                                mContext.getResources().getString(
                                        R.string.loadingData));
                        ringProgressDialog.show();
                    } catch (Exception e) {
                        Log.i("HAYSTACK", "Exception " + e.getMessage(), e);
                    }
                }
            } else {
                Log.d("MyTag", "My Fragment is not visible");
                // something to do when this fragment is not visible
            }
        }
    }

    /** Dismisses the dialog and cancels the loads, which would otherwise outlive the tab. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
            ringProgressDialog.dismiss();
        }
        if (asyncTaskData != null) {
            asyncTaskData.cancel(true);
        }
        if (asyncTaskPolicy != null) {
            asyncTaskPolicy.cancel(true);
        }
    }

    /**
     * Runs the privacy policy lookup on a worker thread, then opens the result and dismisses the
     * shared dialog on the UI thread.
     */
    class GetPrivacyPolicy extends AsyncTask<String, Void, Object> {

        private String mPackageName = "";

        private String mAppName = "";

        private Context mContext = null;

        private int category = -1;

        private AsyncTask otherTask = null;

        private ProgressDialog ringProgressDialog = null;

        public GetPrivacyPolicy(Context context, String packageName,
                String appName, int appCategory,
                ProgressDialog dialog) {
            mPackageName = packageName;
            mAppName = appName;
            mContext = context;
            category = appCategory;
            ringProgressDialog = dialog;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Ignores params and uses mPackageName. Downloads Config.STORE_URL + package name +
         * "&hl=en" with Jsoup and returns, unchanged, the href of the first anchor whose text is
         * exactly "Privacy Policy". Returns null when no anchor matches, when the server answers
         * with an error status, or on any other exception, so the caller never receives an
         * exception.
         */
        protected String findPrivacyPolicyUrl(String... params) {
            String privacyPolicyLink = null;

            try {
                Document doc = Jsoup.connect(
                        Config.STORE_URL
                                + mPackageName + "&hl=en")
                        .get();
                Elements links = doc.select("a");
                for (Element link : links) {
                    // The comparison is case-sensitive and uses Jsoup's whitespace-normalized link
                    // text; only the first match counts.
                    if (link.text().equals("Privacy Policy")) {
                        privacyPolicyLink = link.attr("href");
                        break;
                    }
                }
            } catch (HttpStatusException e) {
                Log.i("HAYSTACK",
                        "The package does not exist on Google Play");
            } catch (Exception e) {
                Log.i("HAYSTACK", "Exception " + e.getMessage(), e);
            }
            return privacyPolicyLink;
        }

        @Override
        protected Object doInBackground(String... params) {
            // Runs off the UI thread, where Android forbids network access.
            return findPrivacyPolicyUrl(params);
        }

        @Override
        protected void onPostExecute(Object output) {
            // null means the fetch failed or no matching link exists. In that case, or when the
            // user has left the screen, no browser is opened and only the dialog is dismissed.
            String link = (String) output;
            if (link != null && isAdded()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(link));
                startActivity(browserIntent);
            }

            // Because the dialog is shared, this also hides it if the permission load is still
            // running.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
        }
    }

    /**
     * The AsyncTask to fetch the content of the ListView in the background.
     * Once the content is fetched, we stop the progress dialog. The FetchData
     * class modifies the content of the permissions tab according to the
     * category of the processed app.
     */
    class FetchData extends AsyncTask<String, Void, Object> {

        private String mPackageName = "";

        private String mAppName = "";

        private Context mContext = null;

        private int category = -1;

        private View mView;

        private ProgressDialog ringProgressDialog = null;

        public FetchData(Context context, String packageName, String appName,
                int appCategory, ProgressDialog dialog) {
            mPackageName = packageName;
            mAppName = appName;
            mContext = context;
            category = appCategory;
            ringProgressDialog = dialog;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Ignores its argument and reads the permissions of mPackageName through PackageNameUtils;
         * it is reached from doInBackground, on the worker thread.
         */
        protected ArrayList<PermissionsInfo> loadPermissions(
                String... packageName) {
            return PackageNameUtils.getAppPermissions(mContext, mPackageName);
        }

        @Override
        protected Object doInBackground(String... params) {
            return loadPermissions(params);
        }

        @Override
        protected void onPostExecute(Object output) {
            // Runs on the UI thread after the load, so views may be changed here.
            ArrayList<PermissionsInfo> permissionsList = (ArrayList<PermissionsInfo>) output;

            TextView tvAppSettingsItem = (TextView) rootView
                    .findViewById(R.id.appSettingsItem);
            // The settings shortcuts get their listeners only here, so taps before the load
            // finishes do nothing. Both open the system app-details screen through a URI such as
            // "package:" followed by the package name.
            tvAppSettingsItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            ImageView ivPolicy = (ImageView) rootView
                    .findViewById(R.id.launchAppSettingsIcon);
            // Same target as the settings text item.
            ivPolicy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            // Update the listview to the fetched values
            ListView lv = (ListView) rootView.findViewById(R.id.lvExp);

            // The adapter is attached even when the branches below hide the list.
            PermissionAdapter mListAdapter = new PermissionAdapter(mContext,
                    permissionsList);

            lv.setAdapter(mListAdapter);

            // Handle the visibility of the permission header
            TextView tvPermissionsHeader = (TextView) rootView
                    .findViewById(R.id.permissionsHeader);
            // categories 0 and 1 have no permission list of their own
            if (category == 0
                    || category == 1) {
                lv.setVisibility(View.GONE);
                if (category == 0) {
                    ImageView ivLaunchPermissionsSettings = (ImageView) rootView
                            .findViewById(R.id.launchAppSettingsIcon);
                    ivLaunchPermissionsSettings.setVisibility(View.GONE);
                    TextView tvAppSettingsLabel = (TextView) rootView
                            .findViewById(R.id.appSettingsItem);
                    tvAppSettingsLabel.setVisibility(View.GONE);
                }

                tvPermissionsHeader.setText(R.string.systemServicePermissions);
            } else if (permissionsList.size() == 0) {
                lv.setVisibility(View.GONE);
                tvPermissionsHeader.setText(R.string.noPermissionsFound);
            } else {
                // With a non-empty list, the list stays visible and the header keeps its layout
                // text, only turned bold.
                tvPermissionsHeader.setTypeface(tvPermissionsHeader
                        .getTypeface(), Typeface.BOLD);
            }

            // Dismissed only after every view has been updated.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
        }
    }

}
