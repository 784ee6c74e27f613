/*
 * Serves HTTP on a loopback port for the tests, from the JDK's built-in server running on a thread
 * pool. file serves a byte array with or without Range support and logs each Range header. gate
 * throttles those replies until it is counted down. reply sends a fixed body with a chosen status
 * and type. truncated opens a separate raw socket that promises more bytes than it sends. close
 * opens the gate before stopping, so throttled replies finish fast instead of trickling on.
 */
package com.jalleza;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A loopback HTTP server for the tests: files with or without byte ranges, and plain replies. */
class TestServer implements AutoCloseable {

    final HttpServer http;
    /** The Range header of every file request, in arrival order ("" when none). */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /** While closed, each file reply sends its first 64 KiB at once and then 1 KiB every 10 ms. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Raw sockets opened by truncated, kept so close can shut them and end their accept loops.
     */
    private final List<ServerSocket> sockets = new ArrayList<>();

    TestServer() throws IOException {
        // Port 0 takes a free port, which url reads back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets parallel segment requests and a throttled reply run at once instead
        // of queueing behind each other.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    void file(String path, final byte[] data, final boolean serveRanges) {
        http.createContext(path, ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            int from = 0, to = data.length - 1;
            if (serveRanges && range != null) {
                // Limit -1 keeps the empty string after a trailing dash, so "bytes=100-" gives
                // ends[1] = "" and the end stays at the last byte.
                String[] ends = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(ends[0]);
                // An end past the data is clamped to the last byte: for 300 bytes, "bytes=100-999"
                // serves 100-299, with Content-Range "bytes 100-299/300" and length 200.
                if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // When ranges are off, the Range header is logged but ignored, and the whole array is
            // sent with 200.
            ex.sendResponseHeaders(serveRanges && range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                // The first chunk is at most 64 KiB and is never throttled, so a client always
                // sees some progress quickly.
                int at = Math.min(to + 1, from + 64 * 1024);
                out.write(data, from, at - from);
                while (at <= to) {
                    // The gate is read again for each chunk, so counting it down mid-reply sends
                    // the rest in one write.
                    boolean slow = gate.getCount() > 0;
                    int n = slow ? Math.min(1024, to + 1 - at) : to + 1 - at;
                    out.write(data, at, n);
                    out.flush();
                    at += n;
                    if (slow) Thread.sleep(10);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
    }

    void reply(String path, final int code, final String type, final String body) {
        http.createContext(path, ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            } catch (IOException ignored) {
            }
        });
    }

    /** A server of its own that declares more bytes than it sends, then closes the connection. */
    String truncated(String path, String body, int declared) throws IOException {
        // Bound to loopback on a free port, separate from the HttpServer, so the raw reply can
        // break HTTP framing.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        sockets.add(socket);
        new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    // A single read of up to 8 KiB consumes the request without parsing it; any
                    // request gets the same reply.
                    s.getInputStream().read(new byte[8192]);
                    // Leaving the try block closes the socket after the short body, so the client
                    // reads fewer bytes than Content-Length declared.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + declared + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
        }).start();
        // The path only goes into the link; the raw server ignores it.
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    @Override public void close() {
        // Opened first, so handlers still throttling finish at full speed instead of keeping pool
        // threads busy.
        gate.countDown();
        http.stop(0);
        for (ServerSocket s : sockets) try { s.close(); } catch (IOException ignored) { }
    }
}
