/*
 * Answers HTTPS requests on this machine for the CDN names. serve registers a path with its body,
 * request counter and optional gate, then calls start, which sets the default socket factory on
 * every call but creates and starts the server only once. The handler looks up the route by path,
 * counts the request, waits for the gate and then writes the body.
 */
package com.valmelor.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The CDN hosts, answered on this machine: a local HTTPS server on port 443 whose certificate names
 * them; the surefire hosts file points their names at 127.0.0.1, and the JVM trusts the certificate.
 * The server and its routes live in system properties, so every Robolectric sandbox shares them.
 */
final class CdnServer {
    /**
     * Used both for the key store and for the key inside it.
     */
    private static final String PASSWORD = "cdn-test";

    private CdnServer() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> routes() {
        // A ConcurrentHashMap because server threads read routes while tests add them.
        return (Map<String, Object[]>) System.getProperties().computeIfAbsent("valmelor.cdn.routes", key -> new ConcurrentHashMap<String, Object[]>());
    }

    /** Serves the body at the path once the gate opens (null: at once); returns the count of requests for it. */
    static synchronized AtomicInteger serve(String path, byte[] body, CountDownLatch gate) throws Exception {
        // Runs on every serve, so the trust settings are present even if an earlier call set up
        // the server.
        start();
        AtomicInteger hits = new AtomicInteger();
        routes().put(path, new Object[] {body, hits, gate});
        return hits;
    }

    private static void start() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyStore keys = keyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Set before the early return, so every start makes HttpsURLConnection trust the generated
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        if (System.getProperties().containsKey("valmelor.cdn.server")) return;
        // Port 443 lets plain https URLs with no port reach this server; the backlog is 16.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        Map<String, Object[]> routes = routes();
        server.createContext("/", exchange -> {
            // Routes match on path alone, so the same path answers under each name in the
            // certificate.
            Object[] route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                // Length -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            ((AtomicInteger) route[1]).incrementAndGet();
            try {
                // The gate is waited on for up to 30 seconds; after that the body is sent anyway.
                if (route[2] != null) ((CountDownLatch) route[2]).await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            byte[] body = (byte[]) route[0];
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } catch (Exception ignored) {
                // The client hung up, as a cancelled download does.
            }
        });
        // A cached pool, so one gated request does not hold up requests for other paths.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put("valmelor.cdn.server", server);
    }

    private static KeyStore keyStore() throws Exception {
        // Generated once into target and reused on later runs.
        File file = new File("target/cdn-test.p12");
        if (!file.exists()) {
            // An EC key whose certificate lists the CDN names as subject alternative names, valid
            // for 3650 days.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "cdn", "-keyalg", "EC", "-validity", "3650",
                "-dname", "CN=cdn.example", "-ext", "SAN=dns:assets.cdn.example,dns:cdn2.cdn.example,dns:cdn-primary.example,dns:cdn-secondary.example")
                .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }
}
