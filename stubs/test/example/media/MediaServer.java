/*
 * Replacement for the media server the app downloads level audio from (https://media.example/batex/
 * <Level>/<nn>%20BATEX%20...m4a, named in PurchaseLevelFragment): a small HTTPS file server on this
 * machine. It serves the files under a folder by the URL-decoded request path (/batex/Club/01 BATEX
 * Club Stage 1.m4a is <folder>/batex/Club/01 BATEX Club Stage 1.m4a) with their length, and answers
 * 404 where no file is. Test source: only the host's part (a test) runs it, and:
 * - stubs/hosts sends media.example to this machine (-Djdk.net.hosts.file in surefire's argLine);
 * - the build makes target/tls/server.p12 (a self-signed key for media.example) and trust.p12 with
 *   its certificate (-Djavax.net.ssl.trustStore), so the app checks the server as it would the real
 *   one; no key file is kept in the project;
 * - it listens on port 443 of the loopback address, as root can.
 *   MediaServer server = new MediaServer(folder, new File("target/tls/server.p12"), password);
 *   ... the app downloads; server.requestedPaths() lists what it asked for, in order ...
 *   server.stop();
 */
package example.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MediaServer {

    private final File mFolder;
    private final HttpsServer mServer;
    private final List<String> mRequested = new ArrayList<>();

    /**
     * Starts serving folder over HTTPS with the key in keyStore (PKCS12).
     */
    public MediaServer(File folder, File keyStore, char[] password) throws IOException, GeneralSecurityException {
        mFolder = folder;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /**
     * The server side of TLS with the key in keyStore (PKCS12), for this server or a test's own.
     */
    public static SSLContext tls(File keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * The decoded paths asked for so far, in the order they came.
     */
    public synchronized List<String> requestedPaths() {
        return new ArrayList<>(mRequested);
    }

    /**
     * Closes the port and every open connection.
     */
    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            mRequested.add(path);
        }
        File file = new File(mFolder, path);
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
