/*
 * Stand-in for a DNS server, on this machine's loopback at port 53: answers A queries for the
 * names it is given with real DNS responses (the answer's name points back at the question) and
 * NXDOMAIN for others. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDnsServer implements AutoCloseable {
    public final Map<String, String> names = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public LocalDnsServer(String address) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(address, 53));
        Thread t = new Thread(this::serve, "LocalDnsServer");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket q = new DatagramPacket(buf, buf.length);
                socket.receive(q);
                byte[] reply = answer(ByteBuffer.wrap(q.getData(), 0, q.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, q.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a malformed query: ignore it
            }
        }
    }

    private byte[] answer(ByteBuffer q) throws Exception {
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (q.get(pos) != 0) {
            int len = q.get(pos);
            name.append(name.length() > 0 ? "." : "").append(new String(q.array(), pos + 1, len, "US-ASCII"));
            pos += len + 1;
        }
        int questionEnd = pos + 5;
        int qtype = q.getShort(pos + 1);
        String ip = names.get(name.toString());
        boolean found = ip != null && qtype == 1;
        ByteBuffer r = ByteBuffer.allocate(questionEnd + (found ? 16 : 0));
        r.put(q.array(), 0, questionEnd);
        r.putShort(2, (short) (found || ip != null ? 0x8180 : 0x8183));
        r.putShort(6, (short) (found ? 1 : 0));
        r.putShort(8, (short) 0).putShort(10, (short) 0);
        if (found) {
            r.position(questionEnd);
            r.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(300).putShort((short) 4)
                    .put(InetAddress.getByName(ip).getAddress());
        }
        return r.array();
    }

    @Override
    public void close() {
        socket.close();
    }
}
