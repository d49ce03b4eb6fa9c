package edu.berkeley.icsi.haystack.services;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import edu.berkeley.icsi.haystack.activities.MainActivity;
import edu.berkeley.icsi.haystack.api.HaystackCloudAsyncTask;
import edu.berkeley.icsi.haystack.api.HaystackCloudMethods;
import edu.berkeley.icsi.haystack.database.tlsErrors.TLSErrorDBUtils;
import edu.berkeley.icsi.haystack.database.tlsErrors.TLSErrorEntry;
import edu.berkeley.icsi.haystack.firewall.FirewallRules;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.tls.CaCertificate;
import edu.berkeley.icsi.haystack.tls.CaCertificateUtils;
import edu.berkeley.icsi.haystack.utils.ClientRecord;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.ProcNetParser;

import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * The local VPN: every IPv4 packet of the phone's apps comes in through the tun interface. TCP is
 * ended here (handshake, data with acks, FIN and RST, one ClientRecord a connection) and relayed
 * through a protected non-blocking socket; each UDP flow goes through its own protected datagram
 * channel; one selector serves them all, and replies go back to the tun as IP packets with correct
 * checksums. Every connection or UDP flow is a FlowEntry in GlobalState's active maps, moved to the
 * offline maps when it ends or the service stops. A connection to a domain or from an app that the
 * firewall blocks is refused with a reset; blocked UDP is dropped.
 */
public class LocalVpnService extends VpnService {
    private static final String TAG = "Haystack.VpnService";
    private static final String ADDRESS = "10.8.0.2";
    private static final int SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10, FIN = 0x01;
    private static final int MSS = 1360;

    private static volatile LocalVpnService instance;

    /** Server names whose interception failed once: their connections are relayed untouched. */
    private static final Set<String> NOT_INTERCEPTED = ConcurrentHashMap.newKeySet();

    /** The certificates shown to apps, by CA and server name: a key pair is made once a name. */
    private static final Map<String, KeyStore> SERVER_KEYS = new ConcurrentHashMap<>();

    private volatile Selector selector;
    private ParcelFileDescriptor tun;
    private FileOutputStream tunOut;
    private Thread worker;
    private final Map<String, DatagramChannel> udpChannels = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();

    /** One TCP connection: the app's side in its ClientRecord, the server's in the channel. */
    private static class Connection {
        final ClientRecord record;
        final FlowEntry flow;
        final String key;
        SocketChannel channel;
        TlsInterception tls;
        boolean appFinished;
        boolean serverFinished;

        Connection(ClientRecord record, FlowEntry flow, String key) {
            this.record = record;
            this.flow = flow;
            this.key = key;
        }
    }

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
        new HaystackCloudAsyncTask(getApplicationContext(), HaystackCloudMethods.GET_SESSION_METADATA,
                GlobalState.vpn_session_uuid.toString()).execute();
        report(MainActivity.START_OK);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                relay();
            }
        }, "VpnRelay");
        worker.start();
        return START_STICKY;
    }

    /** Wakes the relay so that it sees GlobalState.STOP and shuts down. */
    public void stopSelector() {
        Selector current = selector;
        if (current != null) {
            current.wakeup();
        }
    }

    private void writeTun(byte[] packet) throws IOException {
        synchronized (this) {
            tunOut.write(packet);
        }
    }

    private void relay() {
        boolean ok = true;
        final FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        tunOut = new FileOutputStream(tun.getFileDescriptor());
        try {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readTun(in);
                }
            }, "VpnTunReader");
            reader.start();
            ByteBuffer buf = ByteBuffer.allocate(65535);
            while (!GlobalState.STOP) {
                selector.select(500);
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.attachment() instanceof Connection) {
                        serve(key, (Connection) key.attachment(), buf);
                        continue;
                    }
                    FlowEntry flow = (FlowEntry) key.attachment();
                    buf.clear();
                    int n = ((DatagramChannel) key.channel()).read(buf);
                    if (n > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(buf.array(), 0, data, 0, n);
                        flow.addInPayload(data);
                        writeTun(udpPacket(addr(flow.destinationAddress), flow.destinationPort,
                                addr(ADDRESS), flow.sourcePort, data));
                    }
                }
                selector.selectedKeys().clear();
                retireIdleUdpFlows();
            }
            reader.interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Relay stopped", e);
            ok = false;
        } finally {
            try {
                in.close();
                tunOut.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing the tun: " + e.getMessage());
            }
        }
        shutdown(ok);
    }

    private static byte[] addr(String text) throws IOException {
        return InetAddress.getByName(text).getAddress();
    }

    /** The server side of a connection is ready: connected, readable or closed. */
    private void serve(SelectionKey key, Connection connection, ByteBuffer buf) throws IOException {
        synchronized (connection) {
            ClientRecord record = connection.record;
            try {
                if (key.isConnectable()) {
                    connection.channel.finishConnect();
                    key.interestOps(SelectionKey.OP_READ);
                    sendToApp(connection, SYN | ACK, new byte[0]);
                    record.currSeq++;
                    return;
                }
                buf.clear();
                buf.limit(MSS);
                int n = connection.channel.read(buf);
                if (n > 0) {
                    byte[] data = new byte[n];
                    System.arraycopy(buf.array(), 0, data, 0, n);
                    connection.flow.addInPayload(data);
                    if (connection.tls != null) {
                        connection.tls.fromServer(data);
                    } else {
                        sendData(connection, data);
                    }
                } else if (n < 0) {
                    key.cancel();
                    if (connection.tls != null && !record.tlsProxySuccess()) {
                        connection.tls.failed("The server closed before the TLS handshake ended",
                                new IOException("closed by " + record.remoteAddress));
                    }
                    connection.serverFinished = true;
                    sendToApp(connection, FIN | ACK, new byte[0]);
                    record.currSeq++;
                    closeIfDone(connection);
                }
            } catch (IOException e) {
                key.cancel();
                if (connection.tls != null) {
                    connection.tls.failed("The connection to the server failed during interception", e);
                }
                sendToApp(connection, RST | ACK, new byte[0]);
                end(connection);
            }
        }
    }

    /** Sends data to the app in segments of at most MSS bytes. */
    private void sendData(Connection connection, byte[] data) throws IOException {
        for (int pos = 0; pos < data.length; pos += MSS) {
            byte[] part = Arrays.copyOfRange(data, pos, Math.min(data.length, pos + MSS));
            sendToApp(connection, ACK | PSH, part);
            connection.record.currSeq += part.length;
            connection.record.updateBytesSentToClient(part.length);
        }
    }

    private void sendToApp(Connection connection, int flags, byte[] data) throws IOException {
        ClientRecord record = connection.record;
        writeTun(tcpPacket(addr(record.remoteAddress), record.remotePort, addr(ADDRESS), record.localPort,
                record.currSeq, record.currAck, flags, data));
    }

    /** The length of the IP packet that starts at pos, from its header. */
    private static int packetLength(byte[] buf, int pos) {
        int version = (buf[pos] >> 4) & 0xF;
        return version == 6 ? 40 + (((buf[pos + 4] & 0xff) << 8) | (buf[pos + 5] & 0xff))
                : ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
    }

    /**
     * Reads the phone's packets. A read from a tun interface holds one whole packet; the loop also
     * splits a read that holds several, or keeps a part until the rest arrives.
     */
    private void readTun(FileInputStream in) {
        byte[] buf = new byte[2 * 65536];
        int have = 0;
        while (!GlobalState.STOP) {
            try {
                int n = in.read(buf, have, buf.length - have);
                if (n < 0) {
                    return;
                }
                have += n;
                int pos = 0;
                while (have - pos >= 20) {
                    int len = packetLength(buf, pos);
                    if (len < 20 || have - pos < len) {
                        break;
                    }
                    byte[] packet = new byte[len];
                    System.arraycopy(buf, pos, packet, 0, len);
                    pos += len;
                    handlePacket(packet);
                }
                System.arraycopy(buf, pos, buf, 0, have - pos);
                have -= pos;
            } catch (IOException e) {
                if (!GlobalState.STOP) {
                    Log.e(TAG, "Reading the VPN interface failed", e);
                }
                return;
            }
        }
    }

    private void handlePacket(byte[] packet) {
        try {
            IPPacket ip = new IPPacket(packet);
            if (ip.getIPVersion() != 4) {
                return;
            }
            if (ip.getIPProtocol() == 17) {
                handleUdp(new UDPPacket(packet));
            } else if (ip.getIPProtocol() == 6) {
                handleTcp(new TCPPacket(packet));
            }
        } catch (Exception e) {
            Log.e(TAG, "A packet from the VPN interface could not be handled", e);
        }
    }

    /** Whether the firewall blocks this app, or the domain the address was resolved from. */
    private boolean blocked(String dst, String pkg) {
        if (FirewallRules.isAppBlocked(pkg)) {
            return true;
        }
        return GlobalState.dnsTrafficCache.containsKey(dst)
                && FirewallRules.isBlocked(GlobalState.dnsTrafficCache.get(dst).getFQDN(), pkg);
    }

    private void handleTcp(TCPPacket pkt) throws IOException {
        String key = pkt.getSourcePort() + "|" + pkt.getDestinationAddress() + "|" + pkt.getDestinationPort();
        Connection connection;
        synchronized (connections) {
            connection = connections.get(key);
        }
        if (connection == null) {
            if (!pkt.isSyn() || pkt.isAck()) {
                if (!pkt.isRst()) {
                    writeTun(tcpPacket(addr(pkt.getDestinationAddress()), pkt.getDestinationPort(), addr(ADDRESS), pkt.getSourcePort(),
                            pkt.getAcknowledgementNumber(), pkt.getSequenceNumber() + Math.max(1, pkt.getPayloadDataLength()), RST | ACK, new byte[0]));
                }
                return;
            }
            openTcp(pkt, key);
            return;
        }
        synchronized (connection) {
            ClientRecord record = connection.record;
            if (pkt.isRst()) {
                end(connection);
                return;
            }
            record.updateLastPkt(pkt);
            record.currAck = pkt.getSequenceNumber();
            byte[] data = pkt.getTCPData();
            if (data.length > 0 && connection.flow.getOutPayloadLength() == 0 && data[0] == 0x16) {
                record.setTls(true);
                record.sni = serverName(data);
                connection.flow.isTls = true;
                connection.flow.SNI = record.sni;
                if (interceptable(record.sni)) {
                    record.setTlsProxyAttempted(true);
                    connection.tls = new TlsInterception(connection);
                }
            }
            if (data.length > 0) {
                connection.flow.addOutPayload(data);
                record.currAck += data.length;
                if (connection.tls != null) {
                    sendToApp(connection, ACK, new byte[0]);
                    boolean ok;
                    try {
                        ok = connection.tls.fromApp(data);
                    } catch (IOException e) {
                        connection.tls.failed("The server could not be reached for interception", e);
                        ok = false;
                    }
                    if (!ok) {
                        sendToApp(connection, RST | ACK, new byte[0]);
                        end(connection);
                        return;
                    }
                } else {
                    writeServer(connection, data);
                }
            }
            if (pkt.isFin()) {
                record.currAck++;
                connection.appFinished = true;
                connection.channel.shutdownOutput();
            }
            if ((data.length > 0 && connection.tls == null) || pkt.isFin()) {
                sendToApp(connection, ACK, new byte[0]);
            }
            closeIfDone(connection);
        }
    }

    private static void writeServer(Connection connection, byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            connection.channel.write(buffer);
        }
    }

    /** Interception is on in the settings, the app's CA is installed and the name has not failed. */
    private boolean interceptable(String sni) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefTLSInterception", true)
                && GlobalState.ca != null && !sni.isEmpty() && !NOT_INTERCEPTED.contains(sni)
                && CaCertificateUtils.CaCertInstalled(GlobalState.ca.getCertificate());
    }

    private static KeyStore serverKeys(String sni) throws Exception {
        String key = System.identityHashCode(GlobalState.ca) + "|" + sni;
        KeyStore keys = SERVER_KEYS.get(key);
        if (keys == null) {
            keys = CaCertificateUtils.makeServerKeyStore(GlobalState.ca, sni);
            SERVER_KEYS.put(key, keys);
        }
        return keys;
    }

    /**
     * TLS interception of one connection: the app's TLS ends here, with a certificate for its
     * server name signed by the app's CA, and a TLS connection of our own goes to the server. The
     * plaintext of both directions is relayed and kept in the flow's decrypted streams.
     */
    private class TlsInterception {
        private final Connection connection;
        private final SSLEngine app;
        private final SSLEngine server;
        private final ByteBuffer fromAppNet = ByteBuffer.allocate(1 << 18);
        private final ByteBuffer fromServerNet = ByteBuffer.allocate(1 << 18);
        private final ByteBuffer toServerPlain = ByteBuffer.allocate(1 << 18);
        private final ByteBuffer toAppPlain = ByteBuffer.allocate(1 << 18);
        private final ByteBuffer out = ByteBuffer.allocate(1 << 18);
        private boolean failed;

        TlsInterception(Connection connection) throws IOException {
            this.connection = connection;
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(serverKeys(connection.record.sni), CaCertificate.PASSWORD);
                SSLContext ours = SSLContext.getInstance("TLS");
                ours.init(kmf.getKeyManagers(), null, null);
                app = ours.createSSLEngine();
                app.setUseClientMode(false);
                server = SSLContext.getDefault().createSSLEngine(connection.record.sni, connection.record.remotePort);
                server.setUseClientMode(true);
                SSLParameters params = server.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(connection.record.sni)));
                params.setEndpointIdentificationAlgorithm("HTTPS");
                server.setSSLParameters(params);
                app.beginHandshake();
                server.beginHandshake();
            } catch (Exception e) {
                throw new IOException("Interception could not start", e);
            }
        }

        boolean fromApp(byte[] data) throws IOException {
            if (connection.serverFinished && !connection.record.tlsProxySuccess()) {
                throw new IOException("The server closed the connection");
            }
            fromAppNet.put(data);
            return pump();
        }

        void fromServer(byte[] data) throws IOException {
            fromServerNet.put(data);
            if (!pump()) {
                throw new IOException("Interception failed");
            }
        }

        /** Drives both engines until neither moves; false once interception has failed. */
        private boolean pump() throws IOException {
            if (failed) {
                return false;
            }
            try {
                boolean moved = true;
                while (moved) {
                    moved = step(app, fromAppNet, toAppPlain, toServerPlain, true)
                            | step(server, fromServerNet, toServerPlain, toAppPlain, false);
                }
                if (app.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                        && server.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    connection.record.setTlsProxySuccess(true);
                }
                return true;
            } catch (SSLException e) {
                failed(e.getMessage(), e);
                return false;
            }
        }

        /**
         * One step of an engine: run its tasks, wrap what waits to go out (handshake or
         * plaintext), or unwrap what came in. The plaintext it yields waits for the other side.
         */
        private boolean step(SSLEngine engine, ByteBuffer netIn, ByteBuffer plainOut, ByteBuffer plainIn,
                             boolean appSide) throws IOException {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                return true;
            }
            boolean moved = false;
            if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP
                    || (hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && plainOut.position() > 0)) {
                plainOut.flip();
                out.clear();
                SSLEngineResult result = engine.wrap(plainOut, out);
                plainOut.compact();
                out.flip();
                byte[] bytes = new byte[out.remaining()];
                out.get(bytes);
                if (bytes.length > 0) {
                    if (appSide) {
                        sendData(connection, bytes);
                    } else {
                        writeServer(connection, bytes);
                    }
                }
                moved = result.bytesConsumed() > 0 || result.bytesProduced() > 0;
            }
            if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP && netIn.position() > 0) {
                netIn.flip();
                out.clear();
                SSLEngineResult result = engine.unwrap(netIn, out);
                netIn.compact();
                out.flip();
                byte[] plain = new byte[out.remaining()];
                out.get(plain);
                if (plain.length > 0) {
                    if (appSide) {
                        connection.flow.addDecryptedOut(plain, 0, plain.length);
                    } else {
                        connection.flow.addDecryptedIn(plain, 0, plain.length);
                    }
                    plainIn.put(plain);
                }
                moved |= result.bytesConsumed() > 0 || result.bytesProduced() > 0;
            }
            return moved;
        }

        /** Records the failure as a TLS error; later connections to the name are not intercepted. */
        void failed(String explanation, Exception e) {
            if (failed) {
                return;
            }
            failed = true;
            NOT_INTERCEPTED.add(connection.record.sni);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            String pkg = connection.flow.procName == null ? "Unknown" : connection.flow.procName;
            TLSErrorDBUtils.storeTLSError(LocalVpnService.this,
                    new TLSErrorEntry(LocalVpnService.this, pkg,
                            connection.record.sni, connection.record.remoteAddress, connection.record.remotePort, connection.record.localPort,
                            explanation, e.toString(), trace.toString()));
        }
    }

    private static int u16(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    /** The server name (SNI) of a TLS ClientHello record, or "" when it names none. */
    static String serverName(byte[] data) {
        try {
            if (data[5] != 1) {
                return "";
            }
            int pos = 5 + 4 + 2 + 32;
            pos += 1 + (data[pos] & 0xff);
            pos += 2 + u16(data, pos);
            pos += 1 + (data[pos] & 0xff);
            int end = pos + 2 + u16(data, pos);
            pos += 2;
            while (pos + 4 <= end) {
                if (u16(data, pos) == 0) {
                    return new String(data, pos + 9, u16(data, pos + 7), "US-ASCII");
                }
                pos += 4 + u16(data, pos + 2);
            }
        } catch (Exception e) {
            // a ClientHello cut short: no name
        }
        return "";
    }

    private void openTcp(TCPPacket syn, String key) throws IOException {
        String dst = syn.getDestinationAddress();
        String pkg = ProcNetParser.getTCPProcName(syn.getSourcePort(), dst, syn.getDestinationPort(), getPackageManager());
        ClientRecord record = new ClientRecord(syn, 4, true, System.currentTimeMillis());
        FlowEntry flow = new FlowEntry(6, syn.getSourcePort(), dst, syn.getDestinationPort(), record.startTime);
        flow.updateProcessInfo(pkg, this);
        flow.updateDNSInfo(GlobalState.dnsTrafficCache.get(dst));
        Connection connection = new Connection(record, flow, key);
        record.isBlocked = blocked(dst, pkg == null ? "Unknown" : pkg);
        if (record.isBlocked) {
            Log.i(TAG, "Blocked connection to " + dst + ":" + syn.getDestinationPort());
            sendToApp(connection, RST | ACK, new byte[0]);
            return;
        }
        connection.channel = SocketChannel.open();
        protect(connection.channel.socket());
        connection.channel.configureBlocking(false);
        connection.channel.connect(new InetSocketAddress(dst, syn.getDestinationPort()));
        synchronized (connections) {
            connections.put(key, connection);
        }
        GlobalState.activeTcpFlowMap.put(key, flow);
        selector.wakeup();
        connection.channel.register(selector, SelectionKey.OP_CONNECT, connection);
    }

    private void closeIfDone(Connection connection) {
        if (connection.appFinished && connection.serverFinished) {
            end(connection);
        }
    }

    /** Closes the connection and moves its flow to the offline map. */
    private void end(Connection connection) {
        try {
            connection.channel.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (connections) {
            connections.remove(connection.key);
        }
        if (GlobalState.activeTcpFlowMap.remove(connection.key) != null) {
            connection.flow.endTime = System.currentTimeMillis();
            GlobalState.offlineTcpFlowMap.put(connection.flow.getKey(), connection.flow);
        }
    }

    private void handleUdp(UDPPacket pkt) throws IOException {
        String dst = pkt.getDestinationAddress();
        String key = pkt.getSourcePort() + "|" + dst + "|" + pkt.getDestinationPort();
        DatagramChannel channel = udpChannels.get(key);
        FlowEntry flow;
        if (channel == null) {
            String pkg = ProcNetParser.getUDPProcName(pkt.getSourcePort(), dst, pkt.getDestinationPort(), getPackageManager());
            if (blocked(dst, pkg == null ? "Unknown" : pkg)) {
                return;
            }
            channel = DatagramChannel.open();
            protect(channel.socket());
            channel.connect(new InetSocketAddress(dst, pkt.getDestinationPort()));
            channel.configureBlocking(false);
            flow = new FlowEntry(17, pkt.getSourcePort(), dst, pkt.getDestinationPort(), System.currentTimeMillis());
            flow.updateProcessInfo(pkg, this);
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

    /** UDP flows idle for FLOW_INACTIVITY_TIMEOUT end: their channel closes and they go offline. */
    private void retireIdleUdpFlows() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, DatagramChannel>> it = udpChannels.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DatagramChannel> e = it.next();
            FlowEntry flow = GlobalState.activeUdpFlowMap.get(e.getKey());
            if (flow != null && now - flow.endTime > Constants.FLOW_INACTIVITY_TIMEOUT) {
                try {
                    e.getValue().close();
                } catch (IOException ex) {
                    // already closed
                }
                it.remove();
                GlobalState.activeUdpFlowMap.remove(e.getKey());
                GlobalState.offlineUdpFlowMap.put(flow.getKey(), flow);
            }
        }
    }

    private static ByteBuffer ipHeader(int len, int protocol, byte[] src, byte[] dst) {
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.put((byte) 0x45).put((byte) 0).putShort((short) len).putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst);
        buffer.putShort(10, checksum(buffer.array(), 0, 20, 0));
        return buffer;
    }

    /** An IPv4 UDP packet with correct header and UDP checksums. */
    static byte[] udpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] payload) {
        ByteBuffer buffer = ipHeader(28 + payload.length, 17, src, dst);
        buffer.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(payload);
        long pseudo = sum(src, 0, 4) + sum(dst, 0, 4) + 17 + 8 + payload.length;
        short udpSum = checksum(buffer.array(), 20, 8 + payload.length, pseudo);
        buffer.putShort(26, udpSum == 0 ? (short) 0xffff : udpSum);
        return buffer.array();
    }

    /** An IPv4 TCP packet with correct header and TCP checksums. */
    static byte[] tcpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, long seq, long ack, int flags, byte[] payload) {
        ByteBuffer buffer = ipHeader(40 + payload.length, 6, src, dst);
        buffer.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 0xffff).putShort((short) 0).putShort((short) 0)
                .put(payload);
        long pseudo = sum(src, 0, 4) + sum(dst, 0, 4) + 6 + 20 + payload.length;
        buffer.putShort(36, checksum(buffer.array(), 20, 20 + payload.length, pseudo));
        return buffer.array();
    }

    private static long sum(byte[] data, int off, int len) {
        long total = 0;
        for (int i = 0; i < len; i += 2) {
            total += ((data[off + i] & 0xff) << 8) | (i + 1 < len ? data[off + i + 1] & 0xff : 0);
        }
        return total;
    }

    private static short checksum(byte[] data, int off, int len, long initial) {
        long total = initial + sum(data, off, len);
        while ((total >> 16) != 0) {
            total = (total & 0xffff) + (total >> 16);
        }
        return (short) ~total;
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
        for (Connection connection : new ArrayList<>(connections.values())) {
            end(connection);
        }
        for (Map.Entry<String, FlowEntry> e : GlobalState.activeUdpFlowMap.entrySet()) {
            e.getValue().endTime = System.currentTimeMillis();
            GlobalState.offlineUdpFlowMap.put(e.getValue().getKey(), e.getValue());
        }
        GlobalState.activeUdpFlowMap.clear();
        try {
            tun.close();
            selector.close();
        } catch (IOException e) {
            ok = false;
        }
        stopService(new Intent(this, IntelligenceService.class));
        stopService(new Intent(this, TrafficAnalyzerService.class));
        GlobalState.VPN_ENABLED = false;
        instance = null;
        report(ok ? MainActivity.STOP_OK : MainActivity.STOP_ERROR);
        stopSelf();
    }
}
