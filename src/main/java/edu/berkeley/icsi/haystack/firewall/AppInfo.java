package edu.berkeley.icsi.haystack.firewall;

/**
 * An app as the firewall screens list it: its display label and its package name.
 */
public class AppInfo {

    private final String label;
    private final String packageName;

    public AppInfo(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
