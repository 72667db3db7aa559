/*
 * A single Runnable that dispatches on kind to one of five jobs, casting owner and payload to the
 * types each job expects. Kinds 0 and 1 stop the GameActivity with a message, taken either from a
 * SecurityFinding or from UpdateInfo with fallback texts. Kind 2 runs a LocalServer accept loop on
 * a ServerSocket and starts a kind 3 task for each loopback connection, and kind 3 reads one
 * request head and routes it to HTTP or WebSocket handling. Any other kind logs in for a
 * MainActivity with a Server and posts the result to that activity's mainHandler.
 */
package app.guard;

import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public final class WorkerTask implements Runnable {
    /**
     * Selects the job in run. The constructor takes owner first, payload second and kind last, and
     * a mismatched owner or payload type fails with a ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public WorkerTask(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = GameActivity.INITIAL_STATE;
                SecurityFinding securityFinding = (SecurityFinding) this.payload;
                ((GameActivity) this.owner).securityStop(securityFinding.detail, "หยุดเกมเพื่อความปลอดภัย");
                return;
            case 1:
                int i2 = GameActivity.INITIAL_STATE;
                UpdateInfo updateInfo = (UpdateInfo) this.payload;
                String str = updateInfo.message;
                // An empty message or title from UpdateInfo is replaced with a default Thai text,
                // so securityStop never receives an empty string from this path.
                if (str.length() == 0) {
                    str = "ตอนนี้ปิดการเข้าเกมผ่านแอปชั่วคราว กรุณาลองใหม่ภายหลัง";
                }
                String str2 = updateInfo.title;
                if (str2.length() == 0) {
                    str2 = "ปิดปรับปรุงชั่วคราว";
                }
                ((GameActivity) this.owner).securityStop(str, str2);
                return;
            case 2:
                // Accept loop: only loopback clients are served, each on its own thread
                LocalServer localServer = (LocalServer) this.owner;
                ServerSocket serverSocket = (ServerSocket) this.payload;
                // The loop ends only when running is cleared. An IOException while still running
                // is logged and accepting resumes, while one after shutdown is ignored silently.
                while (localServer.running) {
                    try {
                        Socket accept = serverSocket.accept();
                        if (accept.getInetAddress().isLoopbackAddress()) {
                            Thread thread = new Thread(new WorkerTask(localServer, accept, 3), "nu-gw-conn");
                            // Daemon threads do not keep the process alive once the non-daemon
                            // threads have ended.
                            thread.setDaemon(true);
                            thread.start();
                        } else {
                            // Connections from non-loopback addresses are closed without reading
                            // anything.
                            accept.close();
                        }
                    } catch (IOException e) {
                        if (localServer.running) {
                            localServer.log("accept error " + e);
                        }
                    }
                }
                return;
            case 3:
                // Parses the request head, then hands off to the HTTP or WebSocket handler
                Socket socket = (Socket) this.payload;
                LocalServer localServer2 = (LocalServer) this.owner;
                localServer2.getClass();
                try {
                    try {
                        socket.setTcpNoDelay(true);
                        // A 120 s read timeout limits how long a silent client can hold this
                        // thread; WebSocket connections clear it so they can stay open
                        // indefinitely.
                        socket.setSoTimeout(120000);
                        String readHead = LocalServer.readHead(socket.getInputStream());
                        // A null head means no usable request was read, so the socket is closed.
                        if (readHead == null) {
                            socket.close();
                        } else {
                            String[] split = readHead.split("\r\n");
                            // A request line such as GET /path HTTP/1.1 is split on spaces; a
                            // missing method or path defaults to GET or /.
                            String[] split2 = split[0].split(" ");
                            String str3 = split2.length > 0 ? split2[0] : "GET";
                            String str4 = split2.length > 1 ? split2[1] : "/";
                            ArrayList arrayList = new ArrayList();
                            for (int i3 = 1; i3 < split.length; i3++) {
                                // Each header line is split at its first colon, and both parts are
                                // trimmed; lines with no colon, or that start with one, are
                                // skipped.
                                int indexOf = split[i3].indexOf(58);
                                if (indexOf > 0) {
                                    arrayList.add(new String[]{split[i3].substring(0, indexOf).trim(), split[i3].substring(indexOf + 1).trim()});
                                }
                            }
                            String header = LocalServer.header(arrayList, "Upgrade");
                            // Only an Upgrade header equal to websocket, ignoring case, selects
                            // the WebSocket path; every other request is handled as HTTP.
                            if (header == null || !header.equalsIgnoreCase("websocket")) {
                                localServer2.handleHttp(socket, str3, str4, arrayList);
                            } else {
                                socket.setSoTimeout(0);
                                localServer2.handleWebSocket(socket, str4, arrayList);
                            }
                        }
                        return;
                    } catch (Exception e2) {
                        localServer2.log("conn error " + e2);
                        return;
                    }
                } finally {
                    // The socket is closed on every exit path, including after either handler
                    // returns.
                    LocalServer.closeQuietly(socket);
                }
            default:
                int i4 = MainActivity.colorRed;
                MainActivity mainActivity = (MainActivity) this.owner;
                Server server = (Server) this.payload;
                LoginResult login;
                try {
                    // The blocking login runs on this worker thread, and the result is posted
                    // through mainActivity.mainHandler for LoginTask to handle.
                    login = UpdaterKt.login(mainActivity.savedPass, mainActivity.pendingPass, server.serverId);
                } catch (Exception e3) {
                    String message = e3.getMessage();
                    if (message == null) {
                        message = e3.getClass().getSimpleName();
                    }
                    // Any exception becomes a failed LoginResult whose message carries the
                    // exception message, or the class name if that message is null, so LoginTask
                    // always receives a result.
                    login = new LoginResult(false, null, null, null, null, "ต่อเซิร์ฟเวอร์ไม่ได้: " + message, 30);
                }
                mainActivity.mainHandler.post(new LoginTask(mainActivity, login, server));
                return;
        }
    }
}
