/*
 * Stand-in for the app's outside servers, which cannot be had here: the data collector
 * (upload.php), the public-IP API (api.php?q=ip) and the app store's page with its privacy-policy
 * link, served over HTTPS on this machine's loopback with a certificate made for 127.0.0.1.
 * start() points Config's addresses at it and makes this process trust it. Not part of the app.
 */
package edu.berkeley.icsi.haystack.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import edu.berkeley.icsi.haystack.services.Config;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs an HTTPS server on a system-chosen loopback port with a freshly made self-signed RSA
 * certificate valid one day either side of now, sets a default client socket factory that trusts
 * just that certificate, and points Config's three addresses at it. Uploads are split as multipart
 * and kept per part name in uploads, or answered 503 while refuseUploads is set; api.php ignores
 * its query and answers with the caller's address, and the store page puts the id into a heading
 * and a privacy link on this same server. Config's addresses change only once start() has run, so
 * they must be read after it returns; close() stops the server at once.
 */
public class OutsideServers implements AutoCloseable {

    /** Every part the collector received, by part name, ungzipped. */
    public final Map<String, List<String>> uploads = new ConcurrentHashMap<>();
    /** When set, the collector refuses uploads with 503. */
    public volatile boolean refuseUploads;

    private final HttpsServer server;

    private OutsideServers(HttpsServer server) {
        this.server = server;
    }

    public static OutsideServers start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "pw".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        OutsideServers servers = new OutsideServers(https);
        https.createContext("/upload.php", servers::upload);
        https.createContext("/api.php", exchange ->
                reply(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress()));
        https.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String pkg = query.replaceAll(".*id=([^&]*).*", "$1");
            reply(exchange, 200, "<html><body><h1>" + pkg + "</h1><a href=\"https://127.0.0.1:"
                    + https.getAddress().getPort() + "/privacy/" + pkg + "\">Privacy Policy</a></body></html>");
        });
        https.start();
        String base = "https://127.0.0.1:" + https.getAddress().getPort();
        Config.UPLOAD_URL = base + "/upload.php";
        Config.CLOUD_API_URL = base + "/api.php?q=";
        Config.STORE_URL = base + "/store/apps/details?id=";
        return servers;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Keeps each multipart part before the closing delimiter (gunzipped when its file name ends
     * in .gz) and answers 200.
     */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (refuseUploads) {
            reply(exchange, 503, "refused");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headersStart = pos + boundary.length;
            if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                // the closing delimiter: what follows it is no part
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String partName = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains(".gz\"")) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
            uploads.computeIfAbsent(partName, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        reply(exchange, 200, "OK");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
