/*
 * Stand-in for the phone's apps behind the VPN under Robolectric: it holds one end of a connected
 * local socket pair whose other end establish() hands the service as the tun descriptor, sends
 * IPv4 UDP and TCP packets into it as an app would, and reads the replies, one IP packet at a
 * time by its header's length. It also keeps the kernel's socket tables (tcp, tcp6, udp, udp6 in
 * the /proc/net format) for the apps it plays, in a folder of its own that ProcNetParser reads,
 * and installs those apps in the PackageManager under their uids, each with a small APK in that
 * folder. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import edu.berkeley.icsi.haystack.utils.ProcNetParser;

import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VpnDevice {
    private static final int SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10, FIN = 0x01;
    private static final byte[] PHONE = {10, 8, 0, 2};
    private static VpnDevice current;
    private static Application servicesApp;
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static int startId;

    private final Path procNet;
    private int uid = -1;

    private final ParcelFileDescriptor tunEnd;
    private final SocketChannel appEnd;
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private VpnDevice() throws Exception {
        procNet = Files.createTempDirectory("proc-net");
        for (String table : new String[]{"tcp", "tcp6", "udp", "udp6"}) {
            Files.write(procNet.resolve(table), ("  sl  local_address rem_address   st tx_queue rx_queue tr tm->when"
                    + " retrnsmt   uid  timeout inode\n").getBytes());
        }
        ProcNetParser.procNetDir = procNet.toString();
        Path path = Files.createTempDirectory("vpn").resolve("tun");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
        SocketChannel serviceEnd = server.accept();
        server.close();
        Method getFD = serviceEnd.getClass().getDeclaredMethod("getFD");
        getFD.setAccessible(true);
        tunEnd = ParcelFileDescriptor.createPipe()[0];
        ShadowTunDescriptor.SOCKETS.put(tunEnd, (FileDescriptor) getFD.invoke(serviceEnd));
        keep = serviceEnd;
        Thread reader = new Thread(() -> {
            ByteBuffer header = ByteBuffer.allocate(4);
            try {
                while (true) {
                    header.clear();
                    readFully(header);
                    int len = header.getShort(2) & 0xffff;
                    ByteBuffer packet = ByteBuffer.allocate(len);
                    packet.put(header.array());
                    readFully(packet);
                    received.add(packet.array());
                }
            } catch (IOException e) {
                // the service closed its end
            }
        }, "VpnDeviceReader");
        reader.setDaemon(true);
        reader.start();
    }

    private final SocketChannel keep;

    private void readFully(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            if (appEnd.read(b) < 0) {
                throw new IOException("closed");
            }
        }
    }

    /** A new device; the next establish() returns its tun end. */
    public static synchronized VpnDevice attach() throws Exception {
        current = new VpnDevice();
        return current;
    }

    static synchronized VpnDevice current() throws Exception {
        return current != null ? current : attach();
    }

    /**
     * The app that opens the sockets from now on: installed in the PackageManager under its uid
     * and label with a small APK in the device's folder, as the system installs an app.
     */
    public VpnDevice app(String pkg, String label, int uid) throws IOException {
        Path apk = procNet.resolve(pkg + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(pkg.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.sourceDir = apk.toString();
        info.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        this.uid = uid;
        return this;
    }

    /** The kernel's row for a socket of the current app, little-endian addresses as in /proc/net. */
    private void socketRow(String table, int srcPort, byte[] dst, int dstPort) throws IOException {
        if (uid < 0) {
            return;
        }
        String row = String.format("%4d: %s:%04X %s:%04X 01 00000000:00000000 00:00000000 00000000 %5d        0 %d\n",
                srcPort % 1000, hex(PHONE), srcPort, hex(dst), dstPort, uid, 10000 + srcPort);
        Files.write(procNet.resolve(table), row.getBytes(), StandardOpenOption.APPEND);
    }

    private static String hex(byte[] address) {
        return String.format("%02X%02X%02X%02X", address[3], address[2], address[1], address[0]);
    }

    ParcelFileDescriptor tunEnd() {
        return tunEnd;
    }

    private void send(byte[] packet) throws IOException {
        synchronized (appEnd) {
            ByteBuffer b = ByteBuffer.wrap(packet);
            while (b.hasRemaining()) {
                appEnd.write(b);
            }
        }
    }

    private IPPacket next(int protocol, int localPort, long deadline) throws InterruptedException {
        while (System.currentTimeMillis() < deadline) {
            byte[] p = received.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (p == null) {
                break;
            }
            IPPacket ip = new IPPacket(p);
            if (ip.getIPProtocol() != protocol) {
                continue;
            }
            IPPacket typed = protocol == 6 ? new TCPPacket(p) : new UDPPacket(p);
            int port = protocol == 6 ? ((TCPPacket) typed).getDestinationPort() : ((UDPPacket) typed).getDestinationPort();
            if (port == localPort) {
                return typed;
            }
        }
        return null;
    }

    /** Sends one datagram from the app's port and returns the reply's payload, or null. */
    public byte[] udpExchange(int srcPort, String dstIp, int dstPort, byte[] payload, long timeoutMillis) throws Exception {
        socketRow("udp", srcPort, InetAddress.getByName(dstIp).getAddress(), dstPort);
        send(LocalVpnService.udpPacket(PHONE, srcPort, InetAddress.getByName(dstIp).getAddress(), dstPort, payload));
        UDPPacket reply = (UDPPacket) next(17, srcPort, System.currentTimeMillis() + timeoutMillis);
        return reply == null ? null : reply.getUDPData();
    }

    /** One TCP connection of an app, from the app's side. */
    public class TcpSession {
        private final int srcPort;
        private final int dstPort;
        private final byte[] dst;
        private long seq = 1000;
        private long ack;
        private boolean finished;

        private TcpSession(int srcPort, byte[] dst, int dstPort) {
            this.srcPort = srcPort;
            this.dst = dst;
            this.dstPort = dstPort;
        }

        public void send(byte[] data) throws IOException {
            VpnDevice.this.send(LocalVpnService.tcpPacket(PHONE, srcPort, dst, dstPort, seq, ack, ACK | PSH, data));
            seq += data.length;
        }

        /** The next data the server sent, acked; null once the server closed or reset. */
        public byte[] receive(long timeoutMillis) throws Exception {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (!finished) {
                TCPPacket p = (TCPPacket) next(6, srcPort, deadline);
                if (p == null) {
                    throw new IOException("no answer");
                }
                if (p.isRst()) {
                    finished = true;
                    return null;
                }
                byte[] data = p.getTCPData();
                boolean fresh = data.length > 0 && p.getSequenceNumber() == ack;
                if (fresh) {
                    ack += data.length;
                }
                if (p.isFin()) {
                    ack++;
                    finished = true;
                }
                if (fresh || p.isFin()) {
                    VpnDevice.this.send(LocalVpnService.tcpPacket(PHONE, srcPort, dst, dstPort, seq, ack, ACK, new byte[0]));
                }
                if (fresh) {
                    return data;
                }
            }
            return null;
        }

        public void close() throws IOException {
            VpnDevice.this.send(LocalVpnService.tcpPacket(PHONE, srcPort, dst, dstPort, seq, ack, FIN | ACK, new byte[0]));
            seq++;
        }
    }

    /** Opens a TCP connection from the app's port; null when it is refused or unanswered. */
    public TcpSession connect(int srcPort, String dstIp, int dstPort, long timeoutMillis) throws Exception {
        TcpSession s = new TcpSession(srcPort, InetAddress.getByName(dstIp).getAddress(), dstPort);
        socketRow("tcp", srcPort, s.dst, dstPort);
        send(LocalVpnService.tcpPacket(PHONE, srcPort, s.dst, dstPort, s.seq, 0, SYN, new byte[0]));
        TCPPacket synAck = (TCPPacket) next(6, srcPort, System.currentTimeMillis() + timeoutMillis);
        if (synAck == null || synAck.isRst() || !synAck.isSyn()) {
            return null;
        }
        s.seq++;
        s.ack = synAck.getSequenceNumber() + 1;
        send(LocalVpnService.tcpPacket(PHONE, srcPort, s.dst, dstPort, s.seq, s.ack, ACK, new byte[0]));
        return s;
    }

    /**
     * Sends the request on a new connection and reads until the server closes. Returns what the
     * server sent, or null when the connection is refused.
     */
    public byte[] tcpFetch(int srcPort, String dstIp, int dstPort, byte[] request, long timeoutMillis) throws Exception {
        TcpSession s = connect(srcPort, dstIp, dstPort, timeoutMillis);
        if (s == null) {
            return null;
        }
        s.send(request);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] data;
        while ((data = s.receive(timeoutMillis)) != null) {
            response.write(data);
        }
        s.close();
        return response.toByteArray();
    }

    /**
     * Speaks TLS over a new connection with the given server name, sends the request and returns
     * the decrypted answer up to the server's close.
     */
    public byte[] tlsFetch(int srcPort, String dstIp, int dstPort, String serverName, SSLContext context,
                           byte[] request, long timeoutMillis) throws Exception {
        TcpSession s = connect(srcPort, dstIp, dstPort, timeoutMillis);
        SSLEngine engine = context.createSSLEngine(serverName, dstPort);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setServerNames(java.util.Collections.singletonList(new SNIHostName(serverName)));
        engine.setSSLParameters(params);
        ByteBuffer netIn = ByteBuffer.allocate(1 << 17);
        ByteBuffer appIn = ByteBuffer.allocate(1 << 17);
        ByteBuffer netOut = ByteBuffer.allocate(1 << 17);
        ByteBuffer request_ = ByteBuffer.wrap(request);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        engine.beginHandshake();
        boolean open = true;
        while (open) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP || request_.hasRemaining()
                    && hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                netOut.clear();
                engine.wrap(request_, netOut);
                netOut.flip();
                byte[] out = new byte[netOut.remaining()];
                netOut.get(out);
                s.send(out);
            } else {
                netIn.flip();
                SSLEngineResult r = engine.unwrap(netIn, appIn);
                netIn.compact();
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || r.bytesProduced() == 0 && r.bytesConsumed() == 0) {
                    byte[] data = s.receive(timeoutMillis);
                    if (data == null) {
                        open = false;
                    } else {
                        netIn.put(data);
                    }
                } else if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    open = false;
                }
                appIn.flip();
                byte[] got = new byte[appIn.remaining()];
                appIn.get(got);
                response.write(got);
                appIn.clear();
            }
        }
        s.close();
        return response.toByteArray();
    }

    /**
     * Does the system's part for services: destroys each service stopped since the last call, by
     * stopService or stopSelf, then starts each service the app asked for. As on Android, a service
     * that is already running gets onStartCommand on the same instance.
     */
    public static void startRequestedServices(Application app) throws ClassNotFoundException {
        if (servicesApp != app) {
            RUNNING.clear();
            servicesApp = app;
        }
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = RUNNING.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = RUNNING.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> running = it.next();
            if (Shadows.shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                it.remove();
            }
        }
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = RUNNING.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                RUNNING.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Does the system's part for alarms: fires every alarm the app has set. */
    public static void fireAlarms(android.app.Application app) {
        org.robolectric.shadows.ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf(
                (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
    }

    /** A DNS query for an A record of name, as a resolver on the phone sends it. */
    public static byte[] dnsQuery(int id, String name) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + name.length() + 2 + 4);
        b.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            b.put((byte) label.length()).put(label.getBytes());
        }
        b.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return b.array();
    }
}
