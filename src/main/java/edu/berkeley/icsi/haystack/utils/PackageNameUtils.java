/*
 * Queries the Android PackageManager about a package and turns the answer into values the UI can
 * show: an origin category as text or as one of the four int codes, an icon, a permission list
 * ordered by risk, a version code, install or update times, and a readable name. Pseudo-names such
 * as root, dns, unknown and NONE are handled before most lookups. Packages the PackageManager does
 * not know get fallback values instead of exceptions. The relative time results depend on
 * GlobalState.BUILD_TIME holding a non-negative value.
 */
package edu.berkeley.icsi.haystack.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.util.Log;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.database.containers.PermissionsInfo;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.ArrayList;

public class PackageNameUtils {

	/**
	 * Origin codes returned by getAppCategoryNumeric, one for each label that getAppCategory can
	 * return.
	 */
	public static final int SYSTEM_PROCESS = 0;
	public static final int PREINSTALLED = 1;
	public static final int USERINSTALLED = 2;
	public static final int UNKNOWNORIGIN = 3;

	private static final String TAG = "HS.PackNameUtils";
	private static final Boolean DEBUG = false;

	/**
	 * Pseudo-names get the system-process label. An app whose sourceDir starts with /system/
	 * counts as preinstalled, any other found app as user-installed, and a name the PackageManager
	 * does not know as unknown origin. A null name returns null.
	 */
	public static String getAppCategory(Context context, String packageName) {
		if (packageName == null)
			return null;
		if (packageName.equalsIgnoreCase("root")
				|| packageName.equalsIgnoreCase("dns")
				|| packageName.equalsIgnoreCase("unknown")
				|| packageName.equalsIgnoreCase("NONE")) {
			return context.getString(R.string.systemProcess);
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (appInfo.sourceDir.startsWith("/system/")) {
				return context.getString(R.string.preInstalled);
			} else {
				return context.getString(R.string.userInstalled);
			}
		} catch (NameNotFoundException e) {
			if (DEBUG)
				Log.w(TAG, "PackageManager has no records for " + packageName);
			return context.getString(R.string.unknownOrigin);
		}
	}

	/**
	 * Same decision as getAppCategory, but a null name yields SYSTEM_PROCESS instead of null.
	 */
	public static int getAppCategoryNumeric(Context context, String packageName) {
		if (packageName == null)
			return SYSTEM_PROCESS;
		if (packageName.equalsIgnoreCase("root")
				|| packageName.equalsIgnoreCase("dns")
				|| packageName.equalsIgnoreCase("unknown")
				|| packageName.equalsIgnoreCase("NONE")) {
			return SYSTEM_PROCESS;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (appInfo.sourceDir.startsWith("/system/")) {
				return PREINSTALLED;
			} else {
				return USERINSTALLED;
			}
		} catch (NameNotFoundException e) {
			if (DEBUG)
				Log.w(TAG, "PackageManager has no records for " + packageName);
			return UNKNOWNORIGIN;
		}
	}

	/**
	 * Unlike the other methods, dns is not filtered out here and goes to the lookup. Any name that
	 * is null, filtered or not found falls through to the default app icon.
	 */
	public static Drawable getAppIcon(String packageName, Context context) {
		if (DEBUG)
			Log.i(TAG, "Package: " + packageName);
		if (packageName != null && !packageName.equalsIgnoreCase("root")
				&& !packageName.equalsIgnoreCase("unknown")
				&& !packageName.equalsIgnoreCase("NONE")) {
			try {
				return context.getPackageManager().getApplicationIcon(
						packageName);
			} catch (NameNotFoundException e) {
				if (DEBUG)
					Log.e(TAG, "Icon for app " + packageName
							+ " cannot be retrieved. " + e.getMessage());
			}
		}
		// as a last solution supply a default icon
		return context.getResources().getDrawable(
				android.R.drawable.sym_def_app_icon);
	}

	/**
	 * Returns risk 2 entries first, then risk 1, then all others, and keeps the requested order
	 * within each group. The returned list is never null.
	 */
	public static ArrayList<PermissionsInfo> getAppPermissions(Context context,
			String packageName) {
		PackageManager pm = context.getPackageManager();
		ArrayList<PermissionsInfo> list = new ArrayList<PermissionsInfo>();
		ArrayList<PermissionsInfo> listHigh = new ArrayList<PermissionsInfo>();
		ArrayList<PermissionsInfo> listLow = new ArrayList<PermissionsInfo>();
		ArrayList<PermissionsInfo> listOther = new ArrayList<PermissionsInfo>();
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			String[] permissions = pInfo.requestedPermissions;
			for (int i = 0; i < permissions.length; i++) {
				PermissionsInfo temp = new PermissionsInfo(context,
						packageName, permissions[i]);
				switch (temp.getNumericRisk(context)) {
				case 1:
					listLow.add(temp);
					break;
				case 2:
					listHigh.add(temp);
					break;
				default:
					listOther.add(temp);
					break;
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception " + e.getMessage(), e);
		}
		for (PermissionsInfo pinfo : listHigh)
			list.add(pinfo);
		for (PermissionsInfo pinfo : listLow)
			list.add(pinfo);
		for (PermissionsInfo pinfo : listOther)
			list.add(pinfo);
		return list;
	}

	/**
	 * Returns the package's versionCode, or -1 for a null name, a pseudo-name or an unknown
	 * package.
	 */
	public static int getAppVersion(Context context, String packageName) {
		if (packageName == null)
			return -1;
		if (packageName.equalsIgnoreCase("root")
				|| packageName.equalsIgnoreCase("dns")
				|| packageName.equalsIgnoreCase("unknown")
				|| packageName.equalsIgnoreCase("NONE")) {
			return -1;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			return pkgInfo.versionCode;
		} catch (NameNotFoundException e) {
			if (DEBUG)
				Log.w(TAG, "PackageManager has no records for " + packageName);
			return -1;
		}
	}

	/**
	 * Returns the first install time in seconds; with relative set, it returns whole days since
	 * GlobalState.BUILD_TIME. The value -123456789 marks a null name, a pseudo-name, an unknown
	 * package or a negative BUILD_TIME.
	 */
	public static long getInstallTime(Context context, String packageName,
			boolean relative) {
		if (packageName == null)
			return -123456789L;
		if (packageName.equalsIgnoreCase("root")
				|| packageName.equalsIgnoreCase("dns")
				|| packageName.equalsIgnoreCase("unknown")
				|| packageName.equalsIgnoreCase("NONE")) {
			return -123456789L;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName, 0);
			// firstInstallTime is in milliseconds, so dividing by 1000 gives seconds, the same
			// unit as BUILD_TIME.
			long time = pkgInfo.firstInstallTime / 1000;
			if (relative) {
				if (GlobalState.BUILD_TIME < 0)
					return -123456789L;
				// Example: an install 172800 s after BUILD_TIME gives 2 and one 86399 s after
				// gives 0; an install before BUILD_TIME gives negative days, truncated toward
				// zero.
				return (time - GlobalState.BUILD_TIME) / 86400;
			} else
				return time;
		} catch (NameNotFoundException e) {
			if (DEBUG)
				Log.w(TAG, "PackageManager has no records for " + packageName);
			return -123456789L;
		}
	}

	/**
	 * Same rules, sentinel and day arithmetic as getInstallTime, applied to lastUpdateTime.
	 */
	public static long getLastUpdateTime(Context context, String packageName,
			boolean relative) {
		if (packageName == null)
			return -123456789L;
		if (packageName.equalsIgnoreCase("root")
				|| packageName.equalsIgnoreCase("dns")
				|| packageName.equalsIgnoreCase("unknown")
				|| packageName.equalsIgnoreCase("NONE")) {
			return -123456789L;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName, 0);
			long time = pkgInfo.lastUpdateTime / 1000;
			if (relative) {
				if (GlobalState.BUILD_TIME < 0)
					return -123456789L;
				return (time - GlobalState.BUILD_TIME) / 86400;
			} else
				return time;
		} catch (NameNotFoundException e) {
			if (DEBUG)
				Log.w(TAG, "PackageManager has no records for " + packageName);
			return -123456789L;
		}
	}

	/**
	 * dns is returned unchanged, the fixed system names below get fixed English labels, and
	 * installed packages get their PackageManager label. Anything else becomes a Removed App label
	 * built from the name. packageName must not be null, because equalsIgnoreCase is called on it
	 * first.
	 */
	public static String translatePackageName(String packageName,
			Context context) {
		if (packageName.equalsIgnoreCase("dns"))
			return packageName;

		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		// The lookup runs before the name switch so that the default branch can tell installed
		// apps from removed ones; a missing package only leaves ai null.
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final NameNotFoundException e) {
			ai = null;
		}

		int toTranslate = 0;
		// Matching here is case-sensitive, unlike the dns check above, so "System" goes to the
		// default branch. The numbers only link this switch to the label switch below, and root
		// maps to 0.
		switch (packageName) {
		case "system":
			toTranslate = 1;
			break;
		case "radio":
			toTranslate = 2;
			break;
		case "bluetooth":
			toTranslate = 3;
			break;
		case "graphics":
			toTranslate = 4;
			break;
		case "input":
			toTranslate = 5;
			break;
		case "audio":
			toTranslate = 6;
			break;
		case "camera":
			toTranslate = 7;
			break;
		case "log":
			toTranslate = 8;
			break;
		case "compass":
			toTranslate = 9;
			break;
		case "wifi":
			toTranslate = 10;
			break;
		case "adb":
			toTranslate = 11;
			break;
		case "media":
			toTranslate = 12;
			break;
		case "dhcp":
			toTranslate = 13;
			break;
		case "cache":
			toTranslate = 14;
			break;
		case "diag":
			toTranslate = 15;
			break;
		case "net_bt_admin":
			toTranslate = 16;
			break;
		case "net_bt":
			toTranslate = 17;
			break;
		case "inet":
			toTranslate = 18;
			break;
		case "net_raw":
			toTranslate = 19;
			break;
		case "misc":
			toTranslate = 20;
			break;
		case "root":
			toTranslate = 0;
			break;
		default:
			toTranslate = -1;
		}

		switch (toTranslate) {
		case 0:
			return "Android system (root)";
		case 1:
			return "Android system";
		case 2:
			return "Android Radio firmware";
		case 3:
			return "Android Bluetooth firmware";
		case 4:
			return "Android Graphics system";
		case 5:
			return "Android Input system";
		case 6:
			return "Android Audio system";
		case 7:
			return "Android Camera";
		case 8:
			return "Android log";
		case 9:
			return "Android compass";
		case 10:
			return "Android WiFi firmware";
		case 11:
			return "Android ADB";
		case 12:
			return "Android media system";
		case 13:
			return "Android dhcp";
		case 14:
			return "Android cache";
		case 15:
			return "Android diagnostic resources";
		case 16:
			return "Network admin";
		case 17:
			return "Network Bluetooth";
		case 18:
			return "Android Kernel INET sockets";
		case 19:
			return "Android Kernel raw sockets";
		case 20:
			return "Android Miscellanea Storage";
		default:
			String applicationName = "Unidentified Apps";
			if (ai != null) {
				applicationName = pm.getApplicationLabel(ai).toString();
			} else if (ai == null && packageName != null) {
				applicationName = "Removed App";
				String[] parts;
				try {
					parts = packageName.split("\\.");
					if (parts != null && parts.length >= 1) {
						if (parts.length > 2
								&& (parts[parts.length - 1].equals("android") || parts[parts.length - 1]
										.equals("mobile")))
							applicationName = "Removed App ("
									+ parts[parts.length - 2] + ")";
						else
							applicationName = "Removed App ("
									+ parts[parts.length - 1] + ")";
					}
				} catch (Exception e) {
				}
			}
			return applicationName;
		}
	}
}
