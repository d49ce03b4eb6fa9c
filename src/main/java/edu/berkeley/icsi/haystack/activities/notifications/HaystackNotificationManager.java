/*
 * Keeps a process-wide map from each notification to a seen flag and mirrors it into one private
 * SharedPreferences string through ObjectSerializer. addEvent records a new event as unseen, saves
 * the map and broadcasts it locally for MainActivity. The getters reload from preferences, then
 * count or list unseen entries, and removeActiveEvents marks every entry seen and saves. Each of
 * those merges the stored map into memory first, so stored flags win for keys present in both.
 */
package edu.berkeley.icsi.haystack.activities.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.utils.ObjectSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to keep track of Haystack notifications (privacy leaks, connections to home, app events)
 */
public class HaystackNotificationManager
{
    // Notification types
    public static final int APP_EVENTS = 100;
    /**
     * Type codes; getActiveEventsList groups its result by these three and drops any other code.
     */
    public static final int LEAK = 200;
    public static final int HOME_TRAFFIC = 300;

    // Notification explanations
    public static final String HIGH_RISK_LEAK = " Leaks sensitive information";
    public static final String HOME_TRAFFIC_ACTIVITY = "Performs home-network activity";
    public static final String INSTALLED_APP = "New installed app. Unmonitored";
    public static final String UPDATED_APP = "Updated app. Unmonitored";


    private static final String TAG = "Haystack.NotificationsManager";
    private static final boolean DEBUG = false;

    /**
     * False means unseen, true seen. Code here only adds entries or marks them seen, never removes
     * them, and every caller in the process shares the map.
     */
    public static final HashMap<HaystackNotification, Boolean> currentEvents = new HashMap<>();

    /**
     * Add event to notifications
     */
    public static void addEvent(Context context, HaystackNotification newEvent)
    {
        SharedPreferences prefs = context.getSharedPreferences(Constants.HAYSTACK_NOTIFICATIONS, Context.MODE_PRIVATE);
        // A known event keeps its current flag, so re-reporting a seen event does not make it
        // unseen again; nothing is saved in that case.
        if(!currentEvents.containsKey(newEvent))
        {
            currentEvents.put(newEvent, false);
            SharedPreferences.Editor editor = prefs.edit();
            // Saves the whole in-memory map, which holds entries stored by an earlier process only
            // after loadEvents has run in this one. If serializing throws, the trace is printed
            // and commit writes no change.
            try { editor.putString(Constants.HAYSTACK_NOTIFICATIONS_LIST, ObjectSerializer.serialize(currentEvents)); }
            catch (Exception e) { e.printStackTrace(); }
            editor.commit();
        }

        Intent event = new Intent(MainActivity.NEW_NOTIFICATION);
        // Sent on every call, duplicates included; type 200, app X and HIGH_RISK_LEAK give "200:X:
        // Leaks sensitive information".
        event.putExtra(MainActivity.NEW_NOTIFICATION_EVENT, "" + newEvent.type + ":" + newEvent.appName + ":" + newEvent.explanation);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }

    /**
     * Return the events not yet seen, ordered by type (app events, leaks, home traffic)
     */
    public static ArrayList<HaystackNotification> getActiveEventsList(Context context)
    {
        ArrayList<HaystackNotification> homeEvents = new ArrayList<>();
        ArrayList<HaystackNotification> leakEvents = new ArrayList<>();
        ArrayList<HaystackNotification> appEvents = new ArrayList<>();
        loadEvents(context);

        ArrayList<HaystackNotification> activeEvents;
        try
        {
            // Within each type group the order follows HashMap iteration and is unspecified; after
            // an exception, the groups filled so far are still returned.
            for(HaystackNotification currentEvent : currentEvents.keySet())
            {
                if(currentEvents.get(currentEvent)) // Ignore events that have been checked ("seen") already
                {
                }
                else
                {
                    switch(currentEvent.type)
                    {
                        case APP_EVENTS:
                            appEvents.add(currentEvent);
                            break;
                        case LEAK:
                            leakEvents.add(currentEvent);
                            break;
                        case HOME_TRAFFIC:
                            homeEvents.add(currentEvent);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.i(TAG, "Unable to get active Haystack notifications. " + e.getMessage(), e);
        }
        activeEvents = new ArrayList<>();
        activeEvents.addAll(appEvents);
        activeEvents.addAll(leakEvents);
        activeEvents.addAll(homeEvents);
        return activeEvents;
    }

    public static int getNumberActiveNotifications(Context context)
    {
        int count = 0;
        loadEvents(context);

        try
        {
            // Counts unseen entries of any type code, so the count can exceed
            // getActiveEventsList's size when other codes are present.
            for(HaystackNotification currentEvent : currentEvents.keySet())
            {
                if(currentEvents.get(currentEvent)) // Ignore events that have been checked ("seen") already
                {
                }
                else
                    count++;
            }
        }
        catch(Exception e)
        {
            Log.i(TAG, "Unable to get active Haystack notifications. " + e.getMessage(), e);
        }

        return count;
    }

    /**
     * Load the persisted events into currentEvents
     */
    public static HashMap<HaystackNotification,Boolean> loadEvents(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(Constants.HAYSTACK_NOTIFICATIONS, Context.MODE_PRIVATE);
        HashMap<HaystackNotification, Boolean> events = null;

        try
        {
            // A serialized empty map is the default, so a missing preference yields an empty map
            // rather than null.
            String eventData = ObjectSerializer.serialize(new HashMap<HaystackNotification, Boolean>());

            // attempt to read shared prefs of previous sessions
            events = (HashMap<HaystackNotification, Boolean>) ObjectSerializer.deserialize(
                    prefs.getString(Constants.HAYSTACK_NOTIFICATIONS_LIST, eventData));
        }
        catch(Exception e)
        {
            Log.i(TAG, "Error retrieving shared prefs: " + e.getMessage(), e);
            e.printStackTrace();
        }
        if(events != null)
            currentEvents.putAll(events);
        // Returns the shared map itself, not a copy.
        return currentEvents;
    }

    public static void removeActiveEvents(Context context)
    {
        loadEvents(context);

        try
        {
            // Replacing the value of an existing key is not a structural change, so this loop does
            // not trip HashMap's concurrent-modification check.
            for(HaystackNotification currentEvent : currentEvents.keySet())
                currentEvents.put(currentEvent, true);
        }
        catch(Exception e)
        {
            Log.i(TAG, "Unable to get active Haystack notifications. " + e.getMessage(), e);
        }

        SharedPreferences prefs = context.getSharedPreferences(Constants.HAYSTACK_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try { editor.putString(Constants.HAYSTACK_NOTIFICATIONS_LIST, ObjectSerializer.serialize(currentEvents)); }
        catch (Exception e) { e.printStackTrace(); }
        editor.commit();
    }
}
