/*
 * Stand-in for the phone's VPN device under Robolectric, which has no tun interface: with this
 * shadow, VpnService.Builder.establish() returns one end of a connected local socket pair and the
 * other end is VpnDevice, which plays the phone's apps. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;


@Implements(VpnService.Builder.class)
public class ShadowVpnDevice {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return VpnDevice.current().tunEnd();
    }
}
