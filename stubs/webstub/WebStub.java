// Stands in for the web services the app calls (the Omaps map archive API at api.omaps.net, ip-api.com's
// country lookup, Google's elevation API at maps.googleapis.com, Strava's OAuth and API at www.strava.com):
// one HTTP server on 127.0.0.1 that computes its answers from the data folder (system property
// webstub.data, default stubs/webstub/data) and keeps what it is sent under webstub.store (default a
// temp folder). start() routes the app's URLs, as written, to it: URL.setURLStreamHandlerFactory sends
// http and https URLs of those hosts to the server as plain http (path /<host>/...); other hosts keep the
// JDK's own handlers. OkHttp, which opens its own sockets, goes there through ProxySelector.setDefault:
// the server answers CONNECT with TLS under its own key (data/tls), which start() adds to the trust store.
package webstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class WebStub {
    static final List<String> HOSTS = Arrays.asList("api.omaps.net", "ip-api.com", "maps.googleapis.com", "www.strava.com");
    private static final char[] PASSWORD = "webstub".toCharArray();
    /** The server's TLS under its own key, for the CONNECT tunnels; made once by start(). */
    private static SSLContext tunnelTls;

    private WebStub() {
    }

    /**
     * Starts the server and the routing once per JVM and returns the server's port. The port is kept
     * in the system property webstub.port, so that Robolectric's sandboxes, each with its own copy of
     * this class, share the one server and the one URL factory that a JVM allows.
     */
    public static int start() {
        synchronized (ProxySelector.class) {
            String started = System.getProperty("webstub.port");
            if (started != null)
                return Integer.parseInt(started);
            try {
                if (System.getProperty("webstub.store") == null)
                    System.setProperty("webstub.store", Files.createTempDirectory("webstub").toString());
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                int port = server.getLocalPort();
                URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
                try {
                    URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Handler(http, http, port)
                            : protocol.equals("https") ? new Handler(https, http, port) : null);
                } catch (Error e) {
                    server.close();
                    throw new IllegalStateException("another URL stream handler factory is set", e);
                }
                ProxySelector.setDefault(new Proxies(ProxySelector.getDefault(), port));
                KeyStore keys = keys();
                trust(keys);
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, PASSWORD);
                tunnelTls = SSLContext.getInstance("TLS");
                tunnelTls.init(factory.getKeyManagers(), null, null);
                Thread thread = new Thread(() -> accept(server), "webstub");
                thread.setDaemon(true);
                thread.start();
                System.setProperty("webstub.port", Integer.toString(port));
                return port;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The folder where the server keeps what it was sent (Strava uploads under strava/uploads/<athlete id>/). */
    public static File store() {
        start();
        return new File(System.getProperty("webstub.store"));
    }

    static File data(String name) {
        return new File(System.getProperty("webstub.data", "stubs/webstub/data"), name);
    }

    /** The distance in metres between two positions, on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Sends URLs of the served hosts to the server; others through the JDK handler kept in context. */
    private static final class Handler extends URLStreamHandler {
        private final URL context, plain;
        private final int port;

        Handler(URL context, URL plain, int port) {
            this.context = context;
            this.plain = plain;
            this.port = port;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // A spec of the context's protocol takes the context's handler, that is the JDK's.
            if (!HOSTS.contains(u.getHost()))
                return new URL(context, u.toExternalForm()).openConnection();
            return new URL(plain, "http://127.0.0.1:" + port + "/" + u.getHost() + u.getFile()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return context.getDefaultPort();
        }
    }

    /** Names the server as the HTTP proxy for the served hosts. */
    private static final class Proxies extends ProxySelector {
        private final ProxySelector fallback;
        private final int port;

        Proxies(ProxySelector fallback, int port) {
            this.fallback = fallback;
            this.port = port;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (HOSTS.contains(uri.getHost()))
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            return fallback != null ? fallback.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            if (fallback != null)
                fallback.connectFailed(uri, address, e);
        }
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data("tls/webstub.p12"))) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** Makes the JVM's trust store the current one plus the server's certificate. */
    private static void trust(KeyStore keys) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        String current = System.getProperty("javax.net.ssl.trustStore",
                System.getProperty("java.home") + "/lib/security/cacerts");
        try (InputStream in = new FileInputStream(current)) {
            trusted.load(in, null);
        } catch (IOException e) {
            trusted.load(null, null);
        }
        trusted.setCertificateEntry("webstub", keys.getCertificate("webstub"));
        File file = new File(System.getProperty("webstub.store"), "truststore.p12");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket, null), "webstub-request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one request on the socket; a CONNECT goes on with the request inside the TLS tunnel. */
    private static void serve(Socket s, String tunnelHost) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (request[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                SSLSocket secure = (SSLSocket) tunnelTls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                secure.setUseClientMode(false);
                serve(secure, request[1].substring(0, request[1].lastIndexOf(':')));
                return;
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = request[1], host;
            if (tunnelHost != null) {
                host = tunnelHost;
            } else if (target.startsWith("http")) {
                // A request to a proxy names the whole URL.
                URI uri = URI.create(target);
                host = uri.getHost();
                target = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            } else {
                int slash = target.indexOf('/', 1);
                host = target.substring(1, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            Exchange x = new Exchange(request[0], target, headers, body, socket.getInetAddress().getHostAddress());
            try {
                if (host.equals("api.omaps.net"))
                    OmapsApi.handle(x);
                else if (host.equals("ip-api.com"))
                    IpApi.handle(x);
                else if (host.equals("maps.googleapis.com"))
                    ElevationApi.handle(x);
                else if (host.equals("www.strava.com"))
                    StravaApi.handle(x);
                else
                    x.text(404, "Not Found");
            } catch (Exception e) {
                x.text(400, "Bad Request: " + e);
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + x.status + (x.status < 400 ? " OK" : " Error") + "\r\nContent-Type: " + x.type
                    + "\r\nContent-Length: " + x.out.length + "\r\nConnection: close\r\n"
                    + (x.location != null ? "Location: " + x.location + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(x.out);
            out.flush();
        } catch (Exception e) {
            // The client went away or sent no request: nothing to answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("end of stream");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
