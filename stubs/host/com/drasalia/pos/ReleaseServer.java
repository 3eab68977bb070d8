/*
 * Stand-in for the restaurant server's release and till API, which can't be had here: an HTTPS
 * server on localhost with a self-signed certificate that the JDK's keytool makes when it first
 * starts and that this process then trusts, so the app's https-only rule stays as it is. It
 * answers /api/v1/app/android/latest from the release file it is given (hash and size taken when
 * it starts), serves that file, and answers /api/v1/till/beat for one till token. Used by the tests
 * and by the README's start command.
 */
package com.drasalia.pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ReleaseServer implements AutoCloseable {

    private static final char[] PASSWORD = "release-server".toCharArray();
    private static SSLContext ssl;

    private final HttpsServer server;
    /** The release file; changed after the start, it no longer matches the release data. */
    public final File release;
    /** Orders waiting for the till; the test or a person raises it. */
    public final AtomicInteger orders = new AtomicInteger();
    /** The till token the beat must carry; null refuses every beat. */
    public volatile String tillToken;
    public volatile String tillLanguage = "en";

    /** Serves release as versionName/versionCode; minSupportedCode may be null. */
    public ReleaseServer(File release, String versionName, int versionCode, Integer minSupportedCode)
            throws Exception {
        this.release = release;
        byte[] bytes = Files.readAllBytes(release.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha256.append(String.format("%02x", b));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trusted()));
        String latest = "{\"version\":\"" + versionName + "\",\"versionCode\":" + versionCode
                + ",\"url\":\"" + origin() + "/release.apk\",\"sha256\":\"" + sha256
                + "\",\"size\":" + bytes.length
                + (minSupportedCode != null ? ",\"min_supported_code\":" + minSupportedCode : "") + "}";
        server.createContext("/api/v1/app/android/latest", exchange -> send(exchange, 200, latest));
        // The file is read on each request, so a test may change it after the release data.
        server.createContext("/release.apk", exchange -> {
            byte[] body = Files.readAllBytes(release.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/api/v1/till/beat", exchange -> {
            String token = tillToken;
            boolean allowed = "POST".equals(exchange.getRequestMethod()) && token != null
                    && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            send(exchange, allowed ? 200 : 401, allowed
                    ? "{\"orders\":" + orders.get() + ",\"lang\":\"" + tillLanguage + "\"}" : "{}");
        });
        server.start();
    }

    /** https://localhost:port, the origin the app pairs with. */
    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A key pair for localhost made by keytool, served and trusted by HTTPS in this process. */
    private static synchronized SSLContext trusted() throws Exception {
        if (ssl == null) {
            File store = File.createTempFile("release-server", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }
}
