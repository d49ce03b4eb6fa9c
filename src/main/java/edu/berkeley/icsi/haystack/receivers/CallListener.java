/*
 * Pauses the VPN while a call is answered and brings it back once the phone is idle again.
 * onReceive turns the phone-state broadcast's string extra into a TelephonyManager call-state
 * number and passes it to onCallStateChanged, which drops repeats of lastState. Going off-hook
 * records in wasVPNEnabled whether GlobalState.VPN_ENABLED was set and, if so, sets STOP and
 * clears RESTART. Going idle reverses both flags and starts LocalVpnService. Both fields are
 * static, so they persist across receiver instances.
 */
package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.LocalVpnService;

public class CallListener extends BroadcastReceiver {
  private final static String TAG = "Haystack.CallListener";
  /**
   * Set only on the off-hook transition and read on the next idle one, e.g. ringing, then off-hook
   * with the VPN on, then idle restarts the VPN.
   */
  private static boolean wasVPNEnabled = false;
  /**
   * Starting at idle means an idle broadcast that arrives before any call is dropped as no change.
   */
  private static int lastState = TelephonyManager.CALL_STATE_IDLE;

  //Deal with actual events
  private void onCallStateChanged(Context context, int state) {
    //state: New phone state
    if (state == lastState) {
      //No change
      return;
    }
    switch (state) {
      case TelephonyManager.CALL_STATE_RINGING:
        //Incoming Call
        Log.i(TAG, "Phone is ringing");
        lastState = state;
        break;

      case TelephonyManager.CALL_STATE_OFFHOOK:
        //User is on the phone
        Log.i(TAG, "User is on the phone");
        if (GlobalState.VPN_ENABLED) {
          wasVPNEnabled = true;
          Log.i(TAG, "Turning VPN off");
          GlobalState.STOP = true;
          GlobalState.RESTART = false;
        } else {
          wasVPNEnabled = false;
        }
        lastState = state;
        break;
      // Although written before the idle case, the switch still matches idle by value. Any other
      // state lands here and leaves lastState as it was.
      default:
        break;

      case TelephonyManager.CALL_STATE_IDLE:
        //User ended the phone call
        Log.i(TAG, "End of phone call");
        // wasVPNEnabled is cleared once used, so a later call that is not answered restarts nothing.
        if (wasVPNEnabled) {
          wasVPNEnabled = false;
          //Restart VPN service
          Log.i(TAG, "Turning VPN on");
          GlobalState.STOP = false;
          GlobalState.RESTART = true;

          final Intent info = new Intent(context, LocalVpnService.class);
          context.startService(info);
        }

        lastState = state;

        break;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    //No intent, do nothing.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action != null) {
      if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

        String state;
        try {
          // getExtras() can be null, and the resulting exception is caught here, so a broadcast
          // without extras is ignored.
          state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        } catch (Exception e) {
          Log.w(TAG, "Intent has no extra");
          return;
        }

        // Stays 0 when the string matches none of the three states.
        // TelephonyManager.CALL_STATE_IDLE is 0, so such a broadcast is handled as idle.
        int newState = 0;
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
          newState = TelephonyManager.CALL_STATE_IDLE;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
          newState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
          newState = TelephonyManager.CALL_STATE_RINGING;
        }

        onCallStateChanged(context, newState);
      }
    }
  }
}
