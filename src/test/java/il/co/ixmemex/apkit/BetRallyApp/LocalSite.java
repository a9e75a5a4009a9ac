/*
 * Serves one request at a time on its own thread. Each connection has its request line parsed and
 * its headers skipped. The reply holds the stored page or an empty 404, every configured cookie,
 * and a closed connection. Tests may change pages and cookies while the server runs.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The brand's site in the tests: an HTTP server on 127.0.0.1 that answers each GET with the page
 * stored for its path (404 without one) and sends every cookie of {@link #cookies} in a header
 * spelled "Set-Cookie", as the site does.
 */
class LocalSite implements Closeable {
    /**
     * Concurrent collections, because tests write them on the test thread while serve() reads them
     * on the server thread.
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    final List<String> cookies = new CopyOnWriteArrayList<String>();
    private final ServerSocket server;

    LocalSite() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; the server listens on
        // loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "LocalSite");
        // A daemon thread, so a server left open cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    LocalSite page(String path, String body) {
        pages.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** An address on this machine where nothing answers. */
    static String deadUrl() throws IOException {
        // Binds a free port, closes it and returns its URL, so connections to that URL are
        // refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private void serve() {
        // close() makes accept() throw; the catch swallows the error and this check ends the loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // The request line "GET /?app=CricketApp HTTP/1.1" gives "/?app=CricketApp" and
                // then "/", so the query never affects which page is chosen.
                String path = in.readLine().split(" ")[1].split("\\?")[0];
                // Skips the request headers up to the blank line that ends them.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                byte[] body = pages.get(path);
                StringBuilder head = new StringBuilder(body == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
                for (String cookie : cookies) {
                    head.append("Set-Cookie: ").append(cookie).append("\r\n");
                }
                body = body == null ? new byte[0] : body;
                // Content-Length and Connection: close tell the client where the body ends.
                head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
