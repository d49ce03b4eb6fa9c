/*
 * Hosts the app's tabbed main screen and drives the local VPN capture service, TLS CA setup and
 * the status notification. Starting goes from vpnController to startVPNService, which either asks
 * the system for VPN consent (the answer arrives in onActivityResult) or starts LocalVpnService at
 * once. The service's progress returns as a local VPN_MSG broadcast whose VPN_MSG_EXTRA value
 * bcastReceiver turns into toggle-button, notification and dialog updates. Shared state lives in
 * GlobalState static fields (STOP, start_error, launching_vpn, VPN_ENABLED, ca, keyStore), plus
 * the static activity set in onCreate, which must run before vpnController is called with a null
 * activity.
 */
package edu.berkeley.icsi.haystack.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.intro.IntroHaystackActivity;
import edu.berkeley.icsi.haystack.arrayadapters.MainPagerAdapter;
import edu.berkeley.icsi.haystack.database.UploadDataAsyncTask;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.receivers.PackageManagerReceiver;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.LocalVpnService;
import edu.berkeley.icsi.haystack.tls.CaCertificate;
import edu.berkeley.icsi.haystack.tls.CaCertificateUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class MainActivity extends AppCompatActivity {

  public static final int HOME_TAB = 0;
  public static final int LEAKS_TAB = 1;
  public static final int APPS_TAB = 2;
  public static final int TRAFFIC_TAB = 3;

  /**
   * Action of the local broadcast that bcastReceiver registers for in onCreate; the status string
   * travels in the VPN_MSG_EXTRA extra.
   */
  public static final String VPN_MSG = "VPN_MSG";

  public static final String NEW_NOTIFICATION = "NEW_NOTIFICATION";
  public static final String NEW_NOTIFICATION_EVENT = "NOTIFICATION_EVENT";

  public static final String VPN_MSG_EXTRA ="VPN_MSG_EXTRA";

  //Messages

  public static final String START_OK = "START_OK";
  /**
   * Along with START_OK, these are the status values bcastReceiver compares with equals, so a
   * sender must use these exact strings.
   */
  public static final String START_ERROR = "START_ERROR";
  public static final String STOP_OK = "STOP_OK";
  public static final String STOP_ERROR = "STOP_ERROR";
    public static final String INVALID_DNS = "INVALID_DNS";

    private static final String TAG = "Haystack.GUI";
  /**
   * Assigned twice in onCreate, first the application context and then the base context, which is
   * the value that stays.
   */
  private static Context context;
  private static final Boolean DEBUG = false;

  /**
   * The one notification id used by every notify and cancel here, so each status notification
   * replaces the previous one.
   */
  private static final int mId = 1;
  /**
   * Holds the most recently created MainActivity; vpnController falls back to it for a null
   * argument and onActivityResult starts the service through it.
   */
  private static Activity activity = null;

  /**
   * Requested together, with request code 1, in onCreate whenever at least one of them is not yet
   * granted.
   */
  private final String [] permission_list = new String[]{
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.READ_PHONE_NUMBERS,
          Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.READ_CONTACTS,
          Manifest.permission.WRITE_EXTERNAL_STORAGE};

  /**
   * Registered for package add and remove broadcasts in onCreate and unregistered in onDestroy, so
   * its lifetime matches this activity.
   */
  private final PackageManagerReceiver pmReceiver = new PackageManagerReceiver();

  private ViewPager mViewPager;
  private PagerAdapter mMainPagerAdapter;
  private ShareActionProvider mShareActionProvider;
  /**
   * Set when the database screen is opened; the next onRestart or onResume calls
   * notifyDataSetChanged on the pager adapter once and clears it.
   */
  private boolean tryRefresh;


    /**
     * Returns false at the first permission not granted. With a null context or a null array
     * nothing is checked and the result is true, and an empty array also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
      if (context != null && permissions != null) {
          for (String permission : permissions) {
              if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                  return false;
              }
          }
      }
      return true;
  }

  /**
   * Shows a one-button dialog titled title_id with error_message as its text, or message_id's
   * text when error_message is null. The OK button only dismisses it.
   */
  public static void showCaDialog(Context context, int title_id, int message_id, String error_message) {
    android.app.AlertDialog alert = new android.app.AlertDialog.Builder(context).create();
    alert.setTitle(title_id);
    alert.setMessage(error_message != null ? error_message : context.getString(message_id));
    alert.setButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // nothing
      }
    });
    alert.show();
  }

  /**
   * Error variant of showCaDialog: a non-null error_message replaces the default error text.
   */
  public static void showCaError(Context context, String error_message) {
    showCaDialog(context, R.string.ca_error_dialog_title, R.string.ca_error_dialog_text, error_message);
  }

  /**
   * Success variant of showCaDialog: it passes null, so the default success text always shows.
   */
  public void showCaSuccess(Context context) {
      showCaDialog(context, R.string.ca_success_dialog_title, R.string.ca_success_dialog_text, null);
  }

  /**
   * Besides the long toast, it turns prefTLSInterception off, so vpnController skips this warning
   * on later starts until the setting is switched back on.
   */
  public static void showCaNotInstalled(Context context) {
    Toast ca_modal = Toast.makeText(context, R.string.ca_not_installed_dialog_text, Toast.LENGTH_LONG);
    ca_modal.show();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("prefTLSInterception",false).apply();
  }


  /**
   * Starts LocalVpnService with no consent check; startVPNService and onActivityResult call it
   * only once VPN consent is in place.
   */
  protected static void startLocalVpnService(Activity activity) {
    Intent intent = new Intent(activity.getBaseContext(), LocalVpnService.class);
    activity.getBaseContext().startService(intent);
  }


  /**
   * Clears the stop and error flags first. VpnService.prepare returns an intent while user consent
   * is still needed; that screen is launched with request code 0, and onActivityResult starts the
   * service on RESULT_OK. A null intent means consent was already given, so the service starts at
   * once.
   */
  public static void startVPNService(Activity activity) {
    GlobalState.start_error = false;
    GlobalState.STOP = false;
    Intent intent = VpnService.prepare(activity);
    if (intent != null) {
      activity.startActivityForResult(intent, 0);
    } else {
      startLocalVpnService(activity);
    }
  }
  /**
   * Raises GlobalState.STOP and asks the running service instance, if there is one, to stop its
   * selector; when no instance exists only the flags change.
   */
  public static void stopVPNService(){
    GlobalState.start_error = false;
    Log.i(TAG, "Stopping Haystack service.");
    GlobalState.STOP = true;
    if (LocalVpnService.getInstance() != null) {
      LocalVpnService.getInstance().stopSelector();
    }
  }

  /**
   * change_state false stops the VPN; true starts it only while GlobalState.VPN_ENABLED is false.
   * The result is false only when a start finds no active network, and true on every other path. A
   * null activity falls back to the static one set in onCreate.
   */
  public static boolean vpnController(boolean change_state, Activity activity) {

    Boolean result = true;
    if (activity == null)
      activity = MainActivity.activity;
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    Boolean notification = pref.getBoolean("prefEnableNotification", true);
    Boolean tls_interception = pref.getBoolean("prefTLSInterception", true);

    // Stopping cancels notification mId only when notifications are enabled, then runs
    // UploadDataAsyncTask, as a successful start also does.
    if (change_state == false) {
      stopVPNService();
      if (DEBUG) {
        Log.i(TAG, "Stopping vpn. Change button to Off");
        Log.i(TAG, "Button disabled");
      }
      GlobalState.launching_vpn = false;

      if (notification) {
        NotificationManager mNotificationManager =
                (NotificationManager) activity.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(mId);
      }
      new UploadDataAsyncTask(activity.getBaseContext()).execute();
    } else {
      //Connect VPN
      if (!GlobalState.VPN_ENABLED && change_state) {

        // With TLS interception on and no CA loaded, or a loaded CA that is not installed in the
        // system store, it warns and records TLS_CA_INSTALLED false, but the start still continues
        // below. Example: interception on and ca null gives the toast, turns the preference off
        // and leaves the flag false.
        if ((GlobalState.ca == null ||  !CaCertificateUtils.CaCertInstalled(GlobalState.ca.getCertificate())) && tls_interception) {
          Log.e(TAG, "TLS certificate isn't installed. To analyze TLS traffic you need to enable TLS interception on the app settings and install the TLS certificate.");
          MainActivity.showCaNotInstalled(activity.getBaseContext());
          GlobalState.TLS_CA_INSTALLED = false;
        } else {
            // Reached when interception is off or the CA is installed; the flag becomes true only
            // when a CA exists and is installed, and is otherwise left as it was.
            if (GlobalState.ca != null && CaCertificateUtils.CaCertInstalled(GlobalState.ca.getCertificate()))
                GlobalState.TLS_CA_INSTALLED = true;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                activity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no connectivity: the service is not started, the result
        // becomes false and a toast explains why.
        if (networkInfo == null){
          result = false;
          if (DEBUG)
            Log.i(TAG, "Error opening VPN service. Your device does not seem to have connectivity. ");
          Toast.makeText(activity.getBaseContext(), R.string.nonetworkaccess,
                  Toast.LENGTH_LONG).show();

        } else {
          // Prepare for connection
          MainActivity.startVPNService(activity);
          // Marks a start as in flight; bcastReceiver clears it when the service reports back on
          // VPN_MSG.
          GlobalState.launching_vpn = true;
          if (notification) {
            // Posts "monitoring on" before the service confirms; START_OK posts the same id again
            // and START_ERROR or INVALID_DNS cancel it.
            Notification.Builder mBuilder =
                    new Notification.Builder(activity.getBaseContext())
                            .setSmallIcon(R.drawable.lumen_bulb_transparent)
                            .setContentTitle(activity.getBaseContext().getResources().getString(R.string.app_name))
                            .setContentText(activity.getBaseContext().getResources().getString(R.string.monitoringStateON));
            mBuilder.setOngoing(false);
            Intent resultIntent = new Intent(activity.getBaseContext(), MainActivity.class);
            // Tapping the notification opens MainActivity with its parent stack;
            // FLAG_UPDATE_CURRENT lets a new PendingIntent with request code 0 update the extras
            // of an earlier one.
            android.support.v4.app.TaskStackBuilder stackBuilder =
                    android.support.v4.app.TaskStackBuilder.create(activity.getBaseContext());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) activity.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mId, mBuilder.build());
          }
          new UploadDataAsyncTask(activity.getBaseContext()).execute();
        }
      }
    }
    return result;
  }

  /**
   * Picks a CA in order: GlobalState.ca, then one loaded from storage, then a newly generated one.
   * loadCa and writeCa use this activity, while messages use the context argument. The chosen CA
   * is always published to GlobalState and written to disk, even when it was just loaded. If the
   * system already trusts it, the method returns, showing a toast only when force is true (the
   * menu path); otherwise InstallCaDialog is shown.
   */
  public void installCA(Context context, boolean force) {
    CaCertificate ca = GlobalState.ca;
    if (ca == null) {
      ca = CaCertificateUtils.loadCa(this);
      if (ca == null && DEBUG)
        Log.e(TAG, "TLS CA certificate and keys could not be loaded.");
    }
    if (ca == null) {
      Log.i(TAG, "Generating new CA certificate and key-pair...");
      try {

        // A generation failure shows an error dialog and returns before GlobalState is touched.
        ca = CaCertificateUtils.generateCaAndKeys();

        // Successful, proceed with writing to disk
      } catch (Exception e1) {
        String descr = context.getString(R.string.certificateGenerationError);
        if (DEBUG)
          Log.e(TAG, descr + ": ", e1);
        showCaError(context,descr);
        return;
      }
    }
    // keyStore and ca are published before the write, so a failed write shows its error but leaves
    // them set in memory.
    GlobalState.keyStore = ca.getKeyStore();
    GlobalState.ca = ca;
    // Write the certificate in PEM format and the key store to disk
    try {
      CaCertificateUtils.writeCa(this, ca);
    } catch (Exception e1) {
      String descr = context.getString(R.string.certificateWriteError);
      if (DEBUG)
        Log.e(TAG, descr + ": ", e1);
      showCaError(context,descr);
      return;
    }
    // Checks the system trust store for the certificate; only an uninstalled certificate reaches
    // the install prompt below.
    if (CaCertificateUtils.CaCertInstalled(ca.getCertificate())) {
      if (force)
        Toast.makeText(context, R.string.certinstalledmessage, Toast.LENGTH_SHORT).show();
      return;
    }
    if (DEBUG)
      Log.i(TAG, "TLS CA certificate not found, prompting to install.");
    DialogFragment installCaDialog = new InstallCaDialog();
    installCaDialog.show(getFragmentManager(), "CA Install");
  }

  /**
   * Receives the result of the consent screen started by startVPNService; any request code is
   * accepted, and only RESULT_OK starts the service, through the static activity.
   */
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (result == RESULT_OK) {
      MainActivity.startLocalVpnService(activity);
    }
  }



  /**
   * Sets up the pager and tabs, prepares the CA, starts background rule and advertising-id
   * loading, registers both receivers and records connectivity and permissions.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Context baseContext = getBaseContext();
    context = getApplicationContext();
    setContentView(R.layout.activity_main);
    // mViewPager is null on each new instance, so the adapter is built on every create.
    if (mViewPager == null) {
      mViewPager = (ViewPager) findViewById(R.id.pager);
      mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getApplicationContext());
      mViewPager.setAdapter(mMainPagerAdapter);
    }

    // Initiate the Tabs
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
    tabLayout.setupWithViewPager(mViewPager);

    // With force false this shows the install dialog only when the CA is not yet installed, and
    // runs on the main thread.
    installCA(this, false);

    // Load the firewall rules off the main thread
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Runs on THREAD_POOL_EXECUTOR so rule loading proceeds alongside other AsyncTasks instead
        // of waiting on the serial default executor.
        FirewallRules.loadRules(baseContext);
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // Replaces the application context stored above with the base context.
    context = getBaseContext();
    // Publishes this instance for vpnController calls with a null activity and for
    // onActivityResult.
    this.activity = this;

    IntentFilter pmFilter = new IntentFilter();
    pmFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    pmFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    pmFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    // Package broadcasts carry a package: URI, so without this data scheme none of them would
    // match the filter.
    pmFilter.addDataScheme("package");

    registerReceiver(pmReceiver, pmFilter);

    // Records this app's package name in GlobalState for use by other components.
    GlobalState.haystackPackageName = getApplicationContext().getPackageName();
    //Register brodcast reciever
    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(baseContext);

    // Registered with LocalBroadcastManager, so only senders in this process reach bcastReceiver.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(VPN_MSG);
    broadcastManager.registerReceiver(bcastReceiver, intentFilter);

    // Records the current network type in GlobalState.lastConnectivity; with no active network the
    // previous value stays, and any exception is only logged.
    ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
    try {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null)
            GlobalState.lastConnectivity = networkInfo.getType();
    } catch (Exception e){
        Log.i(TAG, "Error retrieving type of connectivity");
    }
    // Requests the whole list again if even one permission is missing; the result callback is not
    // overridden here.
    if (!hasPermissions(this, permission_list)) {
        ActivityCompat.requestPermissions(this, permission_list, 1);
    }

    // The advertising-id lookup blocks on Google Play services, so it runs on a plain thread. The
    // limit-ad-tracking flag becomes the opt-out value, and each of the three failures is only
    // printed and leaves setOptOutValue uncalled.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(LumenApplication.getAppContext());
          LumenApplication.setOptOutValue((adInfo.isLimitAdTrackingEnabled()));
        } catch (IOException e) {
          // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).

          e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
          // Google Play services is not available entirely.
          e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates R.menu.main; returning true makes the menu visible.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }


  /**
   * Unregisters the package receiver and the VPN message receiver registered in onCreate.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(pmReceiver);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(bcastReceiver);
  }

  /**
   * Each known id opens a screen or runs an action, and every id, known or not, then falls through
   * to the superclass call, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.show_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (id == R.id.menu_item_share) {
      // The share provider comes from the tapped item, and its intent is set only at that moment,
      // carrying the share text and store link separated by a newline.
      mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
      if (mShareActionProvider != null) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareapp) +
                "\n" + getResources().getString(R.string.gplayurl));
        sendIntent.setType("text/plain");
        mShareActionProvider.setShareIntent(sendIntent);
      }
    } else if (id == R.id.install_ca) {
      installCA(this, true);
    } else if (id == R.id.show_custom_keywords) {
      Intent intent = new Intent(this, CustomKeywordsActivity.class);
      startActivity(intent);
    } else if (id == R.id.show_firewall) {
      Intent intent = new Intent(this, FirewallManager.class);
      startActivity(intent);
    } else if (id == R.id.show_firewall_rules) {
      Intent intent = new Intent(this, FirewallRulesManager.class);
      startActivity(intent);
    } else if (id == R.id.show_notifications) {
      Intent intent = new Intent(this, HaystackNotificationsActivity.class);
      startActivity(intent);
    } else if (id == R.id.show_database) {
      // Makes the pager refresh when control returns here from database management.
      tryRefresh = true;
      Intent intent = new Intent(this, DatabaseManagementActivity.class);
      startActivity(intent);
    } else if (id == R.id.show_help) {
      Intent intent = new Intent(this, IntroHaystackActivity.class);
      startActivity(intent);
    } else if (id == R.id.show_about) {
      Intent intent = new Intent(this, ContactInfoActivity.class);
      startActivity(intent);
    } else if (id == R.id.follow_twitter) {
      Intent intent;
      try {
        // getPackageInfo throws when that app is absent, sending control to the catch. Both
        // branches open the same follow page, and only the installed case adds
        // FLAG_ACTIVITY_NEW_TASK.
        getPackageManager().getPackageInfo("com.twitter.android", 0);
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?screen_name=example_account"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } catch (Exception e) {
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?screen_name=example_account"));
      }

      startActivity(intent);
    }
    return super.onOptionsItemSelected(item);
  }



  /**
   * Asks the user to install the CA into the system credential store. Confirming reads
   * lumen_ca_cert.pem from app-private storage and launches the KeyChain installer with it;
   * declining dismisses the dialog.
   */
  public static class InstallCaDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

      builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_ca_install_popup, null))
              .setPositiveButton(R.string.ca_install_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  try {
                    if (DEBUG)
                      Log.i(TAG, "Installing certificate for TLS");

                    Intent installIntent = KeyChain.createInstallIntent();
                    // The PEM is read with a single read call into a fixed 8192-byte array, and
                    // the whole array is passed as the certificate extra.
                    byte[] data = new byte[8192];
                    try {
                      FileInputStream pem_file = getActivity().getBaseContext().openFileInput("lumen_ca_cert.pem");
                      pem_file.read(data);
                      pem_file.close();
                    } catch (Exception e) {
                      String descr = getString(R.string.certificateLoadError);
                      Log.e(TAG, descr + ": ", e);
                      showCaError(getActivity().getBaseContext(), descr);
                      return;
                    }
                    installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, data);
                    // EXTRA_NAME gives the friendly name the system installer offers for the
                    // certificate.
                    installIntent.putExtra(KeyChain.EXTRA_NAME, "lumen-ca");
                    startActivity(installIntent);
                  } catch (Exception e) {
                    String descr = getString(R.string.certinstallfailederror);
                    Log.e(TAG, descr + ": ", e);
                    showCaError(getActivity().getBaseContext(),descr);
                  }
                }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Declining leaves prefTLSInterception on, so while the CA stays uninstalled the
                  // next start through vpnController warns again.
                  PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit()
                          .putBoolean("prefTLSInterception",true).apply();
                  InstallCaDialog.this.getDialog().cancel();
                }
              });

      return builder.create();
    }


    @Override
    public void onStart() {
      super.onStart();
    }
  }

  /**
   * Handles VPN_MSG status messages: each branch re-enables the toggle, clears launching_vpn and
   * posts or cancels notification mId. VPN_MSG_EXTRA must be present on every VPN_MSG intent,
   * since equals is called on it. A value outside the five known ones goes straight to the
   * tap-intent step and the button sync.
   */
  public BroadcastReceiver bcastReceiver = new BroadcastReceiver() {

    private static final String TAG = "Hs.GUI.Main.BR";

    @Override
    public void onReceive(final Context context, Intent intent) {

      // Looked up in this activity's current view hierarchy, so it can be null; every use checks
      // for that.
      ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton);
      String msg = intent.getStringExtra(VPN_MSG_EXTRA);
      Notification.Builder mBuilder =
              new Notification.Builder(context);
      NotificationManager mNotificationManager =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Notifications default to enabled when the preference has never been set.
      Boolean send_noti = PreferenceManager.getDefaultSharedPreferences(context)
              .getBoolean("prefEnableNotification",true);

      if (intent.getAction().equals(VPN_MSG)) {
        if (msg.equals(START_OK)) {
          if (button != null)
              button.setEnabled(true);
          GlobalState.launching_vpn = false;

          if (DEBUG) {
            Log.i(TAG, "Received START_OK");
            Log.i(TAG, "Button enabled");
          }
          // With notifications off, START_OK cancels any existing notification and returns before
          // the tap-intent step and the button sync below.
          if (!send_noti) {
            mNotificationManager.cancel(mId);
            return;
          }

          mBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                  .setContentText(context.getResources().getString(R.string.monitoringStateON))
                  .setSmallIcon(R.drawable.lumen_bulb_transparent);
          mNotificationManager.notify(mId, mBuilder.build());
          mBuilder.setOngoing(false);
          // A successful start clears start_error, so later STOP messages can post their
          // "monitoring off" notification again.
          GlobalState.start_error = false;
        } else if (msg.equals(START_ERROR)) {
          // start_error true suppresses the STOP notifications and the repost below until a
          // successful start clears it or startVPNService or stopVPNService reset it.
          GlobalState.start_error = true;
          GlobalState.launching_vpn = false;

          if (button != null)
            button.setEnabled(true);
          if (DEBUG) {
                Log.i(TAG, "Received START_ERROR");
                Log.i(TAG, "Button enabled");
        }
            try{
                mNotificationManager.cancel(mId);
                } catch (Exception e) {
                Log.i(TAG, "Couldn't turn off notification " + e.getMessage(), e);
            }

            // Shown on this activity: the receiver's context is the application's, which shows no
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.not_supported).setMessage(R.string.not_supported_explanation).setCancelable(false).setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // Both buttons act the same way: they close the dialog and finish the
                            // activity.
                            MainActivity.this.finish();

                        }
                    }).setNegativeButton(R.string.report,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            MainActivity.this.finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else if (msg.equals(INVALID_DNS)) {
            // Handled like START_ERROR but with a DNS-specific dialog; start_error again
            // suppresses later notifications.
            GlobalState.start_error = true;
            GlobalState.launching_vpn = false;

            if (button != null)
                button.setEnabled(true);
            if (DEBUG) {
                Log.i(TAG, "Error configuring DNS resolver. Tunnel creation failed. ");
                Log.i(TAG, "Received START_ERROR");
                Log.i(TAG, "Button enabled");
            }
            try{
                mNotificationManager.cancel(mId);
            } catch (Exception e) {
                Log.i(TAG, "Couldn't turn off notification " + e.getMessage(), e);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.invalid_dns).setMessage(R.string.invalid_dns_explanation).setCancelable(false).setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            MainActivity.this.finish();

                        }
                    }).setNegativeButton(R.string.report,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            MainActivity.this.finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }else if (msg.equals(STOP_OK)) {
          // Unchecks the toggle right away; the final sync below may re-check it from VPN_ENABLED.
          GlobalState.launching_vpn = false;

          if (button != null) {
            button.setEnabled(true);
            button.setChecked(false);
          }
          if (DEBUG) {
            Log.i(TAG, "Received STOP_OK");
            Log.i(TAG, "Button enabled");
          }
          // A stop after a failed start, or with notifications off, cancels mId instead of posting
          // the "monitoring off" text, and returns before the button sync.
          if (!send_noti || GlobalState.start_error) {
            mNotificationManager.cancel(mId);
            return;
          }

          mBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                  .setContentText(context.getResources().getString(R.string.monitoringStateOFF))
                  .setSmallIcon(R.drawable.lumen_bulb_transparent);
          mNotificationManager.notify(mId, mBuilder.build());
          mBuilder.setOngoing(false);
        } else if (msg.equals(STOP_ERROR)) {
          GlobalState.launching_vpn = false;

          if (button != null) {
            button.setEnabled(true);
            // On a failed stop the toggle follows GlobalState.VPN_ENABLED instead of being forced
            // off.
            if (GlobalState.VPN_ENABLED){
              button.setChecked(true);
            } else {
              button.setChecked(false);
            }
            if (DEBUG) {
              Log.i(TAG, "Received STOP_ERROR");
              Log.i(TAG, "Button enabled");
            }
          }
          if (!send_noti || GlobalState.start_error) {
            mNotificationManager.cancel(mId);
            return;
          }
          mBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                  .setContentText(context.getResources().getString(R.string.monitoringStateOFF))
                  .setSmallIcon(R.drawable.lumen_bulb_transparent);
          mNotificationManager.notify(mId, mBuilder.build());
          mBuilder.setOngoing(false);
        }

        // Every VPN_MSG that does not return early reaches this step. It attaches the tap intent
        // and posts notification mId again, except after a failed start, whose notification was
        // just cancelled and has no icon.
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        if (!GlobalState.start_error)
          mNotificationManager.notify(mId, mBuilder.build());
        GlobalState.launching_vpn = false;
      }
        // Final sync for every intent that did not return early: the toggle mirrors
        // GlobalState.VPN_ENABLED and overrides the setChecked calls above. Example: STOP_OK with
        // VPN_ENABLED still true ends up checked.
        if (button != null) {
            if (GlobalState.VPN_ENABLED) {
                if (DEBUG) {
                    Log.i(TAG, "enabled");
                    Log.i(TAG, "Enabled VPN button ACTIVE");
                }
                button.setEnabled(true);
                button.setChecked(true);
            } else {
                if (DEBUG) {
                    Log.i(TAG, "enabled");
                    Log.i(TAG, "Enabled VPN button Off");
                }
                button.setEnabled(true);
                button.setChecked(false);

            }
        }
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // Reports the pause to LumenApplication; onResume reports the matching resume.
    LumenApplication.activityPaused();
  }

  /**
   * Repeats the refresh and connectivity steps of onResume. Because onResume follows onRestart, a
   * pending refresh runs here and is already cleared by the time onResume checks it.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
      if (tryRefresh) {
        mMainPagerAdapter.notifyDataSetChanged();
        tryRefresh = false;
      }
    if (DEBUG)
      Log.i(TAG, "onRestart. VPN : " + GlobalState.VPN_ENABLED);
      ConnectivityManager connMgr = (ConnectivityManager)
              getSystemService(Context.CONNECTIVITY_SERVICE);
      try{
          NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
          if (networkInfo != null)
              GlobalState.lastConnectivity = networkInfo.getType();
      } catch (Exception e){
          Log.i(TAG, "Error retrieving type of connectivity");
      }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Covers a return from database management when onRestart did not run first, so the refresh
    // still happens exactly once.
    if (tryRefresh) {
      mMainPagerAdapter.notifyDataSetChanged();
      tryRefresh = false;
    }
    LumenApplication.activityResumed();
    if (DEBUG)
      Log.i(TAG, "onResume. VPN : " + GlobalState.VPN_ENABLED);
      // Refreshes GlobalState.lastConnectivity on every resume, so a network change made while the
      // app was in the background is recorded.
      ConnectivityManager connMgr = (ConnectivityManager)
              getSystemService(Context.CONNECTIVITY_SERVICE);
      try{
          NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
          if (networkInfo != null)
              GlobalState.lastConnectivity = networkInfo.getType();
      } catch (Exception e){
          Log.i(TAG, "Error retrieving type of connectivity");
      }
  }


}
