// Stand-in for the maker's release server: serves a folder over HTTPS on 127.0.0.1 by path (the query string is
// ignored), for the host names the updaters hard-code, with a self-signed certificate made with the JDK's keytool.
// The JVM reaches it through jdk.net.hosts.file (see hostsFile()) and trusts it through its trust store.
package standin.release;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ReleaseServer implements AutoCloseable {
    public static final List<String> HOSTS = List.of("releases.example", "updates.example", "plugins.updates.example");
    private static final String PASSWORD = "stand-in";

    private final HttpsServer server;

    private ReleaseServer(HttpsServer server) { this.server = server; }

    /**
     * Serves the folder on port 443 and makes this JVM trust the server's certificate. The JVM must have been
     * started with -Djdk.net.hosts.file=<file>; a missing file is written here, mapping the host names to 127.0.0.1.
     */
    public static ReleaseServer start(Path folder) throws Exception {
        Path hosts = Path.of(System.getProperty("jdk.net.hosts.file"));
        if (!Files.exists(hosts)) Files.writeString(hosts, "127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");
        Path keys = Files.createTempDirectory("release-keys");
        keytool(keys, "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keys, "-exportcert", "-alias", "release", "-keystore", "server.p12", "-storepass", PASSWORD, "-file", "release.cer");
        keytool(keys, "-importcert", "-noprompt", "-alias", "release", "-file", "release.cer",
                "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(keys.resolve("server.p12")), PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("Not found: " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        System.setProperty("javax.net.ssl.trustStore", keys.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(keys.resolve("trust.p12")));
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        return new ReleaseServer(server);
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void keytool(Path folder, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    @Override
    public void close() { server.stop(0); }
}
