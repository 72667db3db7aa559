/*
 * Runs one of several deferred jobs, chosen by kind, on whatever thread or handler it is given.
 * Kinds 0 and 1 open a stop dialog on a GameActivity. Kind 2 accepts sockets for a ProxyServer and
 * starts a kind 3 thread for each admitted client, and the default kind logs in and posts a
 * StartupTask. Kinds 2 and 3 share the relay's slots semaphore. A permit taken in the accept loop
 * is released right there when admit refuses, or else by the connection thread when handle ends.
 */
package app.login;

import app.UpdateInfo;

import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * Kind selects what run does and how target and payload are cast. 0 is a security stop from a
 * SecurityResult, 1 an update notice from UpdateInfo, 2 the accept loop of a ProxyServer, 3 one
 * relay connection, and any other kind is a login for MainActivity.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The argument order is target, payload, kind, which differs from DialogClickHandler's (kind,
     * target).
     */
    public DeferredTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                GameActivity stoppedActivity = (GameActivity) this.target;
                SecurityResult finding = (SecurityResult) this.payload;
                String reason = finding.detail;
                stoppedActivity.showSecurityStop(reason, "หยุดเกมเพื่อความปลอดภัย");
                return;
            case 1:
                GameActivity noticeActivity = (GameActivity) this.target;
                UpdateInfo info = (UpdateInfo) this.payload;
                String message = info.message;
                // An empty message or title is replaced by a fixed default text. Both fields are
                // read through length(), so they must be non-null.
                if (message.length() == 0) {
                    message = "ตอนนี้ปิดการเข้าเกมผ่านแอปชั่วคราว กรุณาลองใหม่ภายหลัง";
                }
                String title = info.title;
                if (title.length() == 0) {
                    title = "ปิดปรับปรุงชั่วคราว";
                }
                noticeActivity.showSecurityStop(message, title);
                return;
            case 2:
                ProxyServer relay = (ProxyServer) this.target;
                // The loop ends only when running turns false. An IOException thrown while running
                // is logged and accepting goes on. Once running is false, the error ends the loop
                // without a log entry.
                while (relay.running) {
                    try {
                        ServerSocket server = (ServerSocket) this.payload;
                        Socket client = server.accept();
                        // Only local connections are served, within the free slots
                        if (!client.getInetAddress().isLoopbackAddress()) {
                            client.close();
                        } else if (!relay.slots.tryAcquire()) {
                            client.close();
                        } else if (relay.admit(client)) {
                            Thread t = new Thread(new DeferredTask(relay, client, 3), "nu-gw-conn");
                            // As a daemon, the connection thread does not keep the process alive
                            // by itself.
                            t.setDaemon(true);
                            t.start();
                        } else {
                            relay.slots.release();
                        }
                    } catch (IOException e) {
                        if (relay.running) {
                            relay.log("accept error " + e);
                        }
                    }
                }
                return;
            case 3:
                ProxyServer connectionRelay = (ProxyServer) this.target;
                Socket connection = (Socket) this.payload;
                Semaphore slots = connectionRelay.slots;
                CopyOnWriteArraySet<Socket> connections = connectionRelay.connections;
                try {
                    connectionRelay.handle(connection);
                    return;
                } finally {
                    connections.remove(connection);
                    slots.release();
                }
            default:
                MainActivity activity = (MainActivity) this.target;
                ServerInfo server = (ServerInfo) this.payload;
                LoginResult result;
                try {
                    String user = activity.accountName;
                    String password = activity.accountPassword;
                    int serverId = server.id;
                    // The login call runs on the thread running this task. Any exception is turned
                    // into a failed LoginResult instead of escaping.
                    result = UpdateInstaller.login(user, password, serverId);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder("ต่อเซิร์ฟเวอร์ไม่ได้: ");
                    String detail = e.getMessage();
                    if (detail == null) {
                        // When an exception carries no message, its simple class name is used, for
                        // example "SocketTimeoutException".
                        detail = e.getClass().getSimpleName();
                    }
                    sb.append(detail);
                    result = new LoginResult(false, null, null, null, null, sb.toString(), 30);
                }
                // Success and failure both go through mainHandler, so StartupTask always runs on
                // that handler's thread.
                activity.mainHandler.post(new StartupTask(activity, result, server));
                return;
        }
    }
}
