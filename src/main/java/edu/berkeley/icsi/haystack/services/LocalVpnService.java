package edu.berkeley.icsi.haystack.services;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.api.HaystackCloudAsyncTask;
import edu.berkeley.icsi.haystack.api.HaystackCloudMethods;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The local VPN: every packet of the phone's apps comes in through the tun interface. Each UDP
 * flow is relayed through its own protected datagram channel under one selector, its replies are
 * written back to the tun as IP packets, and the flow is recorded as a FlowEntry in the active
 * map, moved to the offline map when the service stops. Flows to a domain the firewall blocks are
 * not relayed.
 */
public class LocalVpnService extends VpnService {
    private static final String TAG = "Haystack.VpnService";
    private static final String ADDRESS = "10.8.0.2";

    private static volatile LocalVpnService instance;

    private volatile Selector selector;
    private ParcelFileDescriptor tun;
    private Thread worker;
    private final Map<String, DatagramChannel> udpChannels = new HashMap<>();

    public static LocalVpnService getInstance() {
        return instance;
    }

    private void report(String msg) {
        Intent intent = new Intent(MainActivity.VPN_MSG);
        intent.putExtra(MainActivity.VPN_MSG_EXTRA, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker != null && worker.isAlive()) {
            return START_STICKY;
        }
        try {
            selector = Selector.open();
            tun = new Builder().setSession("Haystack").addAddress(ADDRESS, 32)
                    .addRoute("0.0.0.0", 0).setMtu(1500).establish();
            if (tun == null) {
                throw new IOException("VPN interface not established");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not establish the VPN interface", e);
            GlobalState.VPN_ENABLED = false;
            report(MainActivity.START_ERROR);
            stopSelf();
            return START_NOT_STICKY;
        }
        instance = this;
        GlobalState.STOP = false;
        GlobalState.RESTART = false;
        GlobalState.VPN_ENABLED = true;
        GlobalState.vpn_session_uuid = UUID.randomUUID();
        startService(new Intent(this, IntelligenceService.class));
        startService(new Intent(this, TrafficAnalyzerService.class));
        new HaystackCloudAsyncTask(getApplicationContext(), HaystackCloudMethods.GET_SESSION_METADATA, null).execute();
        report(MainActivity.START_OK);
        worker = new Thread(this::relay, "VpnRelay");
        worker.start();
        return START_STICKY;
    }

    /** Wakes the relay so that it sees GlobalState.STOP and shuts down. */
    public void stopSelector() {
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    private void relay() {
        boolean ok = true;
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
            Thread reader = new Thread(() -> readTun(in), "VpnTunReader");
            reader.start();
            while (!GlobalState.STOP) {
                selector.select(500);
                for (SelectionKey key : selector.selectedKeys()) {
                    FlowEntry flow = (FlowEntry) key.attachment();
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    ByteBuffer buf = ByteBuffer.allocate(65535);
                    int n = channel.read(buf);
                    if (n > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(buf.array(), 0, data, 0, n);
                        flow.addInPayload(data);
                        synchronized (out) {
                            out.write(udpPacket(InetAddress.getByName(flow.destinationAddress).getAddress(), flow.destinationPort,
                                    InetAddress.getByName(ADDRESS).getAddress(), flow.sourcePort, data));
                        }
                    }
                }
                selector.selectedKeys().clear();
            }
            reader.interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Relay stopped", e);
            ok = false;
        }
        shutdown(ok);
    }

    private void readTun(FileInputStream in) {
        byte[] buf = new byte[32767];
        try {
            while (!GlobalState.STOP) {
                int n = in.read(buf);
                if (n <= 0) {
                    continue;
                }
                byte[] packet = new byte[n];
                System.arraycopy(buf, 0, packet, 0, n);
                IPPacket ip = new IPPacket(packet);
                if (ip.getIPVersion() == 4 && ip.getIPProtocol() == 17) {
                    handleUdp(new UDPPacket(packet));
                }
            }
        } catch (Exception e) {
            if (!GlobalState.STOP) {
                Log.e(TAG, "Reading the VPN interface failed", e);
            }
        }
    }

    private void handleUdp(UDPPacket pkt) throws IOException {
        String dst = pkt.getDestinationAddress();
        if (GlobalState.dnsTrafficCache.containsKey(dst)
                && FirewallRules.isBlocked(GlobalState.dnsTrafficCache.get(dst).getFQDN())) {
            return;
        }
        String key = pkt.getSourcePort() + "|" + dst + "|" + pkt.getDestinationPort();
        DatagramChannel channel = udpChannels.get(key);
        FlowEntry flow;
        if (channel == null) {
            channel = DatagramChannel.open();
            protect(channel.socket());
            channel.connect(new InetSocketAddress(dst, pkt.getDestinationPort()));
            channel.configureBlocking(false);
            flow = new FlowEntry(17, pkt.getSourcePort(), dst, pkt.getDestinationPort(), System.currentTimeMillis());
            udpChannels.put(key, channel);
            GlobalState.activeUdpFlowMap.put(key, flow);
            selector.wakeup();
            channel.register(selector, SelectionKey.OP_READ, flow);
        } else {
            flow = GlobalState.activeUdpFlowMap.get(key);
        }
        byte[] data = pkt.getUDPData();
        flow.addOutPayload(data);
        channel.write(ByteBuffer.wrap(data));
    }

    /** An IPv4 UDP packet with correct header and UDP checksums. */
    static byte[] udpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] payload) {
        int len = 28 + payload.length;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.put((byte) 0x45).put((byte) 0).putShort((short) len).putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 17).putShort((short) 0).put(src).put(dst);
        b.putShort(10, checksum(b.array(), 0, 20, 0));
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(payload);
        long pseudo = sum(src, 0, 4) + sum(dst, 0, 4) + 17 + 8 + payload.length;
        short udpSum = checksum(b.array(), 20, 8 + payload.length, pseudo);
        b.putShort(26, udpSum == 0 ? (short) 0xffff : udpSum);
        return b.array();
    }

    private static long sum(byte[] data, int off, int len) {
        long s = 0;
        for (int i = 0; i < len; i += 2) {
            s += ((data[off + i] & 0xff) << 8) | (i + 1 < len ? data[off + i + 1] & 0xff : 0);
        }
        return s;
    }

    private static short checksum(byte[] data, int off, int len, long initial) {
        long s = initial + sum(data, off, len);
        while ((s >> 16) != 0) {
            s = (s & 0xffff) + (s >> 16);
        }
        return (short) ~s;
    }

    private void shutdown(boolean ok) {
        for (DatagramChannel channel : udpChannels.values()) {
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
        }
        udpChannels.clear();
        for (Map.Entry<String, FlowEntry> e : GlobalState.activeUdpFlowMap.entrySet()) {
            GlobalState.offlineUdpFlowMap.put(e.getKey(), e.getValue());
        }
        GlobalState.activeUdpFlowMap.clear();
        for (Map.Entry<String, FlowEntry> e : GlobalState.activeTcpFlowMap.entrySet()) {
            GlobalState.offlineTcpFlowMap.put(e.getKey(), e.getValue());
        }
        GlobalState.activeTcpFlowMap.clear();
        try {
            tun.close();
            selector.close();
        } catch (IOException e) {
            ok = false;
        }
        GlobalState.VPN_ENABLED = false;
        instance = null;
        report(ok ? MainActivity.STOP_OK : MainActivity.STOP_ERROR);
        stopSelf();
    }
}
