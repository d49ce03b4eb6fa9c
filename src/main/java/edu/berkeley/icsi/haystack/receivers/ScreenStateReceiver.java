package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.berkeley.icsi.haystack.procmonitor.Constants;

/**
 * Follows the screen's on/off broadcasts. New flows take the current state as their screenState.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    public static volatile int screenState = Constants.SCREEN_STATE_ON;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenState = Constants.SCREEN_STATE_ON;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenState = Constants.SCREEN_STATE_OFF;
        }
    }
}
