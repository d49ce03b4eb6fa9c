package edu.berkeley.icsi.haystack.database;

/**
 * One destination that received a type of personal data from one app: how many times and when
 * last. Two sinks with the same app package and domain share a key.
 */
public class DataSinkInfo {

    private final String appPackage;
    private final String appName;
    private final String sld;
    private final long counter;
    private final long lastTime;

    public DataSinkInfo(String appPackage, String appName, String sld, long counter, long lastTime) {
        this.appPackage = appPackage;
        this.appName = appName;
        this.sld = sld;
        this.counter = counter;
        this.lastTime = lastTime;
    }

    public static int generateKey(String appPackage, String fqdn) {
        return (appPackage + "|" + fqdn).hashCode();
    }

    public int getKey() {
        return generateKey(appPackage, sld);
    }

    public long getCounter() {
        return counter;
    }

    public long getLasttime() {
        return lastTime;
    }

    public String getSld() {
        return sld;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
