/*
 * Holds process-wide static state: the application context, stored in onCreate, an ad opt-out
 * flag, and a visibility flag. activityResumed and activityPaused set the flag, so it stays
 * accurate only if activities call them from their own lifecycle callbacks. getAppContext returns
 * null until onCreate has run.
 */
package edu.berkeley.icsi.haystack.activities;

import android.app.Application;
import android.content.Context;

public class LumenApplication extends Application {

    private static Context context;
    private static boolean activityVisible;
    /**
     * Kept only in memory, so it resets to false whenever the process starts.
     */
    private static boolean ad_opt_out = false;

    public void onCreate() {
        super.onCreate();
        LumenApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return LumenApplication.context;
    }

    public static boolean getOptOutValue(){
        return ad_opt_out;
    }

    public static void setOptOutValue(boolean opt){
        ad_opt_out = opt;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }
}
