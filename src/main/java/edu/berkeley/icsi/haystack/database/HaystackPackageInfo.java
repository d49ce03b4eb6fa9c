package edu.berkeley.icsi.haystack.database;

import android.graphics.drawable.Drawable;

/**
 * An app seen in the traffic database, with the label and icon the lists show. Its text form is
 * what the app filter matches against.
 */
public class HaystackPackageInfo {

    private final String appName;
    private final String packageName;
    private final Drawable appIcon;

    public HaystackPackageInfo(String appName, String packageName, Drawable appIcon) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    @Override
    public String toString() {
        return appName + " " + packageName;
    }
}
