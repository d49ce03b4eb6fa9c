/*
 * Stand-in for the system's socket protection under Robolectric: every socket counts as
 * protected, since no VPN routes this machine's own traffic. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Override
    @Implementation
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
