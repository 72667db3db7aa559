/*
 * Runs a loopback HTTP and WebSocket gateway. start binds the socket and spawns the accept thread;
 * each accepted socket is registered through admit and then passed to handle, which parses the
 * request head and branches to handleHttp or handleWebSocket. Shared state is the running flag,
 * the route set and the set of open sockets, which stop clears and closes. A host and port must be
 * added with addRoute before the page asks for them, or the upgrade is refused and stopGame is
 * invoked. Writes to the page's stream are synchronized on that stream, so control replies do not
 * interleave with frames from another writer.
 */
package app.login;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * The game page's local gateway on 127.0.0.1. It serves the loader from the app's assets under
 * /__nu_mobile__/, passes every other path on to the game's server, and relays a WebSocket on
 * /__ws?h=HOST&p=PORT to a TCP connection, for routes that were added only. DeferredTask kind 2
 * accepts and kind 3 runs handle; LoginTask2 kind 0 pumps the game server's bytes to the page.
 */
public final class ProxyServer {
    /**
     * Formats each random stream-id byte as two hex digits; its type decides upper or lower case.
     */
    public final Attempts hex;
    /**
     * Invoked with a message when a WebSocket request is refused; handleHttp also casts its owner
     * to Context to read assets, so the owner must be a Context.
     */
    public final SessionCallback stopGame;
    /**
     * Keys have exactly the "host:port" form that addRoute builds and handleWebSocket looks up.
     */
    public final Set<String> routes = new CopyOnWriteArraySet<>();
    public final Semaphore slots = new Semaphore(32);
    /**
     * Holds accepted page sockets and live game sockets, so stop can close them mid-transfer.
     */
    public final CopyOnWriteArraySet<Socket> connections = new CopyOnWriteArraySet<>();
    /**
     * Volatile so the accept thread and admit see stop's write without locking.
     */
    public volatile boolean running;
    public ServerSocket server;

    public ProxyServer(Attempts hex, SessionCallback stopGame) {
        this.hex = hex;
        this.stopGame = stopGame;
    }

    public void addRoute(String host, int port) {
        routes.add(host + ":" + port);
    }

    /** Binds a free loopback port, starts the accept loop and returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Set before the accept thread starts so that admit accepts the first connections.
        running = true;
        Thread accept = new Thread(new DeferredTask(this, server, 2), "nu-gw-accept");
        // A daemon thread does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() {
        // Clearing the flag first makes admit refuse sockets accepted during shutdown, and closing
        // the server socket makes a blocked accept throw.
        running = false;
        closeQuietly(server);
        for (Socket s : connections) closeQuietly(s);
        connections.clear();
    }

    public void log(String message) {
        Log.d("SolroVo", "gw " + message);
    }

    public boolean admit(Socket client) {
        if (!running) return false;
        connections.add(client);
        return true;
    }

    public void handle(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            // The 120 s read timeout covers the request head and request bodies; the WebSocket
            // branch clears it because relays can stay idle.
            socket.setSoTimeout(120000);
            String head = readHead(socket.getInputStream());
            if (head == null) return;
            String[] lines = head.split("\r\n");
            // Example: "POST /api HTTP/1.1" gives method POST and path /api; missing parts fall
            // back to GET and /.
            String[] first = lines[0].split(" ");
            String method = first.length > 0 ? first[0] : "GET";
            String path = first.length > 1 ? first[1] : "/";
            List<String[]> headers = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // colon > 0 skips lines with no header name; repeated names are all kept, but
                // header returns the first.
                if (colon > 0) headers.add(new String[]{lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
            String upgrade = header(headers, "Upgrade");
            if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
                socket.setSoTimeout(0);
                handleWebSocket(socket, path, headers);
            } else {
                handleHttp(socket, method, path, headers);
            }
        } catch (Exception e) {
            log("conn error " + e);
        } finally {
            // Runs after both branches, so each connection carries exactly one request or one
            // WebSocket session.
            closeQuietly(socket);
        }
    }

    public void handleHttp(Socket socket, String method, String path, List<String[]> headers) throws IOException {
        OutputStream out = socket.getOutputStream();
        if (path.startsWith("/__nu_mobile__/")) {
            // Example: "/__nu_mobile__/app.js?v=2" gives "app.js"; the query is dropped before the
            // asset lookup.
            String file = path.substring("/__nu_mobile__/".length());
            int query = file.indexOf('?');
            if (query >= 0) file = file.substring(0, query);
            byte[] body;
            try (InputStream in = ((Context) stopGame.owner).getAssets().open("__nu_mobile__/" + file)) {
                body = readAll(in);
            } catch (IOException e) {
                // Any failure opening or reading the asset answers 404 with an empty body.
                respond(out, 404, "Not Found", "text/plain", new byte[0]);
                return;
            }
            respond(out, 200, "OK", contentType(file), body);
            return;
        }
        // The game's own files and requests go to its server; the answer is passed back as is.
        HttpURLConnection c = (HttpURLConnection) new URL(UpdateInstaller.serverOrigin + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            String type = header(headers, "Content-Type");
            if (type != null) c.setRequestProperty("Content-Type", type);
            String length = header(headers, "Content-Length");
            // Only Content-Type and a positive Content-Length are forwarded. A non-numeric length
            // throws NumberFormatException, which passes the IOException catch, so handle logs it
            // and closes without a response.
            if (length != null && Integer.parseInt(length) > 0) {
                c.setDoOutput(true);
                byte[] body = readFully(socket.getInputStream(), Integer.parseInt(length));
                try (OutputStream up = c.getOutputStream()) {
                    up.write(body);
                }
            }
            int status = c.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null and then
            // gives an empty body.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            String contentType = c.getContentType();
            // When the server names no content type, the type is guessed from the request path's
            // extension.
            respond(out, status, c.getResponseMessage() == null ? "" : c.getResponseMessage(), contentType == null ? contentType(path) : contentType, body);
        } catch (IOException e) {
            log("fetch " + path + " " + e);
            // A failed connect, upload or read answers 502.
            respond(out, 502, "Bad Gateway", "text/plain", new byte[0]);
        } finally {
            c.disconnect();
        }
    }

    public void handleWebSocket(Socket socket, String path, List<String[]> headers) throws Exception {
        OutputStream out = socket.getOutputStream();
        String key = header(headers, "Sec-WebSocket-Key");
        String host = null;
        int port = -1;
        // Example: "/__ws?h=a&p=7000" gives host "a" and port 7000, looked up as "a:7000". A later
        // duplicate parameter wins, and a non-numeric p throws, so handle closes the socket
        // without a reply.
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String part : path.substring(query + 1).split("&")) {
                if (part.startsWith("h=")) host = part.substring(2);
                if (part.startsWith("p=")) port = Integer.parseInt(part.substring(2));
            }
        }
        // Without p= the port stays -1, and without h= the host stays null, which is refused.
        if (!path.startsWith("/__ws?") || key == null || host == null || !routes.contains(host + ":" + port)) {
            log("refused " + path);
            respond(out, 403, "Forbidden", "text/plain", new byte[0]);
            // A page that asks for a connection the game was not given is not the game's loader.
            stopGame.invoke("การเชื่อมต่อไม่ได้รับอนุญาต (" + host + ":" + port + ")");
            return;
        }
        Socket game = new Socket();
        try {
            // Connecting before the handshake means a failure can still answer with a plain 502
            // instead of a 101.
            game.connect(new InetSocketAddress(host, port), 10000);
            game.setTcpNoDelay(true);
        } catch (IOException e) {
            log("connect " + host + ":" + port + " " + e);
            respond(out, 502, "Bad Gateway", "text/plain", new byte[0]);
            closeQuietly(game);
            return;
        }
        // Registered only after a successful connect and removed in the finally block.
        connections.add(game);
        try {
            // The accept value is the Base64 of SHA-1 over the client key plus the fixed WebSocket
            // handshake GUID.
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            synchronized (out) {
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            // Four random bytes give an eight-character id for the log lines and the down thread.
            byte[] id = new byte[4];
            new SecureRandom().nextBytes(id);
            StringBuilder streamId = new StringBuilder();
            for (byte b : id) streamId.append(hex.invoke(b));
            log("open " + streamId + " " + host + ":" + port);
            // Started only after the 101 reply has been flushed, so the page receives frames only
            // after the handshake.
            Thread down = new Thread(new LoginTask2(this, game, socket, streamId.toString(), 0), "nu-gw-down");
            down.setDaemon(true);
            down.start();
            InputStream in = socket.getInputStream();
            OutputStream up = game.getOutputStream();
            while (true) {
                // The FIN bit is ignored, so continuation frames (opcode 0) are forwarded like
                // text and binary frames.
                int b0 = in.read();
                if (b0 < 0) break;
                int opcode = b0 & 0x0F;
                byte[] payload = readFrame(in);
                // Close is echoed with its payload and ends the relay; ping gets a pong with the
                // same payload; any other opcode above 2 is read and dropped.
                if (opcode == 8) {
                    synchronized (out) {
                        writeFrame(out, 8, payload);
                    }
                    break;
                } else if (opcode == 9) {
                    synchronized (out) {
                        writeFrame(out, 10, payload);
                    }
                } else if (opcode <= 2) {
                    up.write(payload);
                    up.flush();
                }
            }
        } finally {
            // Closing the game socket ends the relay, and handle's finally then closes the page
            // socket.
            closeQuietly(game);
            connections.remove(game);
        }
    }

    /** Reads the rest of a frame after its first byte: length, mask and the unmasked payload. */
    static byte[] readFrame(InputStream in) throws IOException {
        // Example: second byte 0xFE has the mask bit set and length code 126, so the real length
        // comes from the next two bytes.
        int b1 = readFully(in, 1)[0] & 0xFF;
        long length = b1 & 0x7F;
        if (length == 126) {
            byte[] l = readFully(in, 2);
            length = ((l[0] & 0xFF) << 8) | (l[1] & 0xFF);
        } else if (length == 127) {
            byte[] l = readFully(in, 8);
            length = 0;
            for (byte b : l) length = (length << 8) | (b & 0xFF);
        }
        byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
        byte[] payload = readFully(in, (int) length);
        // The four-byte mask repeats, so i & 3 picks mask byte 0 for payload bytes 0, 4, 8 and so
        // on.
        if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
        return payload;
    }

    /** Writes one final, unmasked server frame. */
    public static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
        // 0x80 sets FIN; example: opcode 10 gives first byte 0x8A.
        frame.write(0x80 | opcode);
        // Example: a 300-byte payload writes 126, then 0x01 and 0x2C.
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            // Lengths above 65535 are written as eight big-endian bytes.
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) (((long) payload.length >>> shift) & 0xFF));
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    /** The request head up to the blank line, or null when the client closes first. */
    public static String readHead(InputStream in) throws IOException {
        // last holds the four most recent bytes, so the loop stops right after "\r\n\r\n", which
        // stays in the returned head.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        while (last != 0x0D0A0D0A) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            last = (last << 8) | b;
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static String header(List<String[]> headers, String name) {
        // Names are matched ignoring case, and the first match wins.
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
        return null;
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Connection: close matches handle closing the socket after one response.
     */
    static void respond(OutputStream out, int status, String reason, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * The query is stripped before the extension check; an unknown extension gives
     * application/octet-stream.
     */
    static String contentType(String path) {
        int query = path.indexOf('?');
        String p = query >= 0 ? path.substring(0, query) : path;
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".swf")) return "application/x-shockwave-flash";
        if (p.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    /**
     * A read may return fewer bytes than asked, so this loops; end of stream before n bytes throws
     * EOFException, and n of 0 returns an empty array.
     */
    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buffer = new byte[n];
        int done = 0;
        while (done < n) {
            int read = in.read(buffer, done, n - done);
            if (read < 0) throw new EOFException();
            done += read;
        }
        return buffer;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        // Reads 16 KB chunks until end of stream; the whole body is held in memory.
        for (int read; (read = in.read(buffer)) >= 0; ) all.write(buffer, 0, read);
        return all.toByteArray();
    }
}
