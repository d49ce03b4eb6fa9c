/*
 * Reloads the contacts signature container whenever the phone-state extra differs from the
 * previous broadcast's. lastKnownPhoneState starts as null, so the first broadcast only records
 * its state.
 */
package edu.berkeley.icsi.haystack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.IntelligenceService;
import edu.berkeley.icsi.haystack.signatures.SignatureContainer;

public class PhoneListener extends BroadcastReceiver {
  private final static String TAG = "Haystack.PhoneListener";
  private static String lastKnownPhoneState;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !intent.getAction().equals("android.intent.action.PHONE_STATE")) {
      return;
    }

    String stateExtra = null;
    if (intent.hasExtra("state")) {
      stateExtra = intent.getStringExtra("state");
    }
    // The comparison ignores case. A broadcast without the extra gives null, which counts as a
    // change from any recorded state.
    if (lastKnownPhoneState != null && !lastKnownPhoneState.equalsIgnoreCase(stateExtra)) {
      try {
        Log.i(TAG, "Loading contacts container");
        SignatureContainer cont = IntelligenceService.getContainer(Constants.CONTACTS_CONTAINER);
        if (cont != null) {
          cont.load();
        }

      } catch (Exception e) {
        Log.e(TAG, "Error loading Contacts Container: " + e.getMessage());
      }

    }
    // Recorded even when the reload fails, so the next broadcast compares against this state.
    lastKnownPhoneState = stateExtra;
  }
}
