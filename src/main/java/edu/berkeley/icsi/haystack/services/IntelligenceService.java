package edu.berkeley.icsi.haystack.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.appPermissions.AppPermissionDBUtils;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.receivers.ConnectivityReceiver;
import edu.berkeley.icsi.haystack.receivers.PackageManagerReceiver;
import edu.berkeley.icsi.haystack.receivers.PhoneListener;
import edu.berkeley.icsi.haystack.receivers.ScreenStateReceiver;
import edu.berkeley.icsi.haystack.signatures.AccountsContainer;
import edu.berkeley.icsi.haystack.signatures.ContactsContainer;
import edu.berkeley.icsi.haystack.signatures.KeywordsContainer;
import edu.berkeley.icsi.haystack.signatures.NetworkInfoContainer;
import edu.berkeley.icsi.haystack.signatures.PackageContainer;
import edu.berkeley.icsi.haystack.signatures.SignatureContainer;
import edu.berkeley.icsi.haystack.signatures.SystemInfoContainer;

/**
 * IntelligenceService maintains the collected list of signatures of sensitive
 * data throughout all containers.
 */
public class IntelligenceService extends Service {
	private final static String TAG = "Haystack.IntelServ";
	private final static boolean DEBUG = false;
	private final static boolean DB_DEBUG = false;

	// -- Triggers
	private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
	private final ScreenStateReceiver batteryReceiver = new ScreenStateReceiver();
	private final PackageManagerReceiver pmReceiver = new PackageManagerReceiver();
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private final PhoneListener phListener = new PhoneListener();

	// -- Containers
	private volatile static SystemInfoContainer syscon;
	/**
	 * These containers are static, so they are shared across service instances and are null until
	 * onStart assigns them.
	 */
	private volatile static NetworkInfoContainer netcon;
	private volatile static AccountsContainer accounts;
	private volatile static KeywordsContainer keywords;
	private volatile static ContactsContainer contacts;
	private volatile static PackageContainer apps;

	private PackageManager pckMgr = null;
	private ConnectivityManager connMgr = null;

	  /**
   * Determines the state of the given package. Currently the app is always
   * reported as being in the background.
   * 
   * @param packageName
   * @param timestamp
   * @return "APP_BG"
   */
  public static String getAppState(String packageName, long timestamp) {
    // TODO: eventually add code to see if app is in foreground or not
    return Constants.APP_BACKGROUND;
  }

  /**
   * Obtain a reference to a container by the Container Id.
   * 
   * @param containerId
   * @return SignatureContainer with type containerId, or null if the id is
   *         unknown
   */
  public static SignatureContainer getContainer(int containerId) {
    // Container ids are 0 syscon, 1 accounts, 2 keywords, 4 netcon, 5 contacts and 6 apps. Id 3
    // has no container and falls through to null. The four lookups below must keep the same
    // mapping.
    switch (containerId) {
    case Constants.ACCOUNTS_CONTAINER: {
      return accounts;
    }
    case Constants.PACKAGE_CONTAINER: {
      return apps;
    }
    case Constants.CONTACTS_CONTAINER: {
      return contacts;
    }
    case Constants.KEYWORDS_CONTAINER: {
      return keywords;
    }
    case Constants.NETWORKINFO_CONTAINER: {
      return netcon;
    }
    case Constants.SYSTEM_CONTAINER: {
      return syscon;
    }
    }
    return null;
  }

  /**
   * Helper method that returns the privacyLeakType for given str within a
   * Container
   * 
   * @param containerId
   * @param str
   * @return privacyLeakType reported by the container, or null if the
   *         container id is unknown
   */
  public static String getPrivacyLeakType(int containerId, String str) {
    // A known id whose container is still null, because onStart has not run or its constructor
    // threw, raises a NullPointerException here rather than returning null.
    switch (containerId) {
    case Constants.ACCOUNTS_CONTAINER: {
      return accounts.getPrivacyLeakType(str);
    }
    case Constants.PACKAGE_CONTAINER: {
      return apps.getPrivacyLeakType(str);
    }
    case Constants.CONTACTS_CONTAINER: {
      return contacts.getPrivacyLeakType(str);
    }
    case Constants.KEYWORDS_CONTAINER: {
      return keywords.getPrivacyLeakType(str);
    }
    case Constants.NETWORKINFO_CONTAINER: {
      return netcon.getPrivacyLeakType(str);
    }
    case Constants.SYSTEM_CONTAINER: {
      return syscon.getPrivacyLeakType(str);
    }
    }
    return null;
  }

  /**
   * Helper method that returns the signature for a container.
   * 
   * @param containerId
   * @return String[] containing strings from Container signature or null if
   *         containerId not found
   */
  public static String[] getSignature(int containerId) {
    // Like getPrivacyLeakType, only an unknown id yields null; a known id with a null container
    // throws.
    switch (containerId) {
    case Constants.ACCOUNTS_CONTAINER: {
      return accounts.getSignature();
    }
    case Constants.PACKAGE_CONTAINER: {
      return apps.getSignature();
    }
    case Constants.CONTACTS_CONTAINER: {
      return contacts.getSignature();
    }
    case Constants.KEYWORDS_CONTAINER: {
      return keywords.getSignature();
    }
    case Constants.NETWORKINFO_CONTAINER: {
      return netcon.getSignature();
    }
    case Constants.SYSTEM_CONTAINER: {
      return syscon.getSignature();
    }
    }
    return null;
  }

  /**
   * Helper method that returns true if a container's updated flag is set to
   * true.
   * 
   * @param containerId
   * @return true if updated flag is set to true; if container id not found
   *         returns false
   */
  public static boolean isContainerReady(int containerId) {
    // Unknown ids report false, but a known id with a null container throws. Callers cannot treat
    // false as covering a container that failed to build.
    switch (containerId) {
    case Constants.ACCOUNTS_CONTAINER: {
      return accounts.updated();
    }
    case Constants.PACKAGE_CONTAINER: {
      return apps.updated();
    }
    case Constants.CONTACTS_CONTAINER: {
      return contacts.updated();
    }
    case Constants.KEYWORDS_CONTAINER: {
      return keywords.updated();
    }
    case Constants.NETWORKINFO_CONTAINER: {
      return netcon.updated();
    }
    case Constants.SYSTEM_CONTAINER: {
      return syscon.updated();
    }
    }
    return false;
  }

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Unregister receivers
		try {
			// Each unregister has its own try because unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered. One failure must not
			// skip the rest.
			unregisterReceiver(pmReceiver);
		} catch (Exception e) {
			;
		}
		try {
			unregisterReceiver(phListener);
		} catch (Exception e) {
			;
		}
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			;
		}
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			;
		}
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");

		pckMgr = getPackageManager();

		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		// Package broadcasts carry a package: URI, so without this scheme the filter matches none
		// of them.
		intFilter.addDataScheme("package");
		registerReceiver(pmReceiver, intFilter);

		intFilter = new IntentFilter();
		intFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(phListener, intFilter);

		intFilter = new IntentFilter();
		intFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Battery and power actions are also registered on batteryReceiver below, so both
		// receivers get them.
		intFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(screenReceiver, intFilter);

		intFilter = new IntentFilter();
		intFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(batteryReceiver, intFilter);

		connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		intFilter = new IntentFilter();
		intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intFilter);

		// create the local containers
		try {
			// A container is replaced on every onStart. If its constructor throws, the field keeps
			// its previous value (null on first start). If load() throws, the field holds a
			// constructed but unloaded container.
			syscon = new SystemInfoContainer(getBaseContext());
			syscon.load();
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating syscon container. " + e.getMessage(),
					e);
		}

		try {
			netcon = new NetworkInfoContainer(getBaseContext());
			netcon.load();
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating syscon container. " + e.getMessage(),
					e);
		}

		try {
			accounts = new AccountsContainer(getBaseContext());
			accounts.load();
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating accounts container. " + e.getMessage(),
					e);
		}

		try {
			contacts = new ContactsContainer(getBaseContext());
			contacts.load();
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating contacts container. " + e.getMessage(),
					e);
		}

		try {
			apps = new PackageContainer(getBaseContext());
			// Service.onStart runs on the main thread, so this load delays everything after it,
			// including the permissions update.
			apps.load(); // FIXME load Apps asynchronously
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating contacts container. " + e.getMessage(),
					e);
		}

		try {
			keywords = new KeywordsContainer(getBaseContext());
			keywords.load();
		} catch (Exception e) {
			Log.e(TAG,
					"Error creating keywords container. " + e.getMessage(),
					e);
		}

		// This is logged even when some containers failed above.
		Log.i(TAG, "Containers loaded.");

		// Update the DB with the currently installed apps
		try {
			// The preload must come before the store. Both share one try, so a preload failure
			// also skips the store.
			AppPermissionDBUtils.preloadAppPermissions(pckMgr);
			AppPermissionDBUtils.storeAppPermissionsDB(getBaseContext());
		} catch (Exception e) {
			Log.e(TAG,
					"Exception pre-loading app permissions: " + e.getMessage(),
					e);
		}
	}
}
