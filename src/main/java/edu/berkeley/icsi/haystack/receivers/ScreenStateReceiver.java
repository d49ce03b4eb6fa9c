package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen's on/off broadcasts. New flows take the current state as their screenState
 * (1 on, 0 off).
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    public static volatile int screenState = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenState = 1;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenState = 0;
        }
    }
}
