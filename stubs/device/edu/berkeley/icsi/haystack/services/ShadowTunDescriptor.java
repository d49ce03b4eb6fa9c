/*
 * Stand-in for the tun interface's descriptor under Robolectric, whose descriptors are backed by
 * files: a descriptor that VpnDevice hands out answers with the real descriptor of a connected
 * local socket. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    static final Map<ParcelFileDescriptor, FileDescriptor> SOCKETS =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ParcelFileDescriptor self;

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        FileDescriptor socket = SOCKETS.get(self);
        return socket != null ? socket : super.getFileDescriptor();
    }
}
