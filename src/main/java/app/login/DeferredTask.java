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

    public DeferredTask(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Object obj = this.target;
                SecurityResult girInfo = (SecurityResult) this.payload;
                String reason = girInfo.detail;
                ((GameActivity) obj).showSecurityStop(reason, "หยุดเกมเพื่อความปลอดภัย");
                return;
            case 1:
                Object obj2 = this.target;
                UpdateInfo info = (UpdateInfo) this.payload;
                String message = info.message;
                // An empty message or title falls back to a fixed maintenance text.
                if (message.length() == 0) {
                    message = "ตอนนี้ปิดการเข้าเกมผ่านแอปชั่วคราว กรุณาลองใหม่ภายหลัง";
                }
                String title = info.title;
                if (title.length() == 0) {
                    title = "ปิดปรับปรุงชั่วคราว";
                }
                ((GameActivity) obj2).showSecurityStop(message, title);
                return;
            case 2:
                ProxyServer relay = (ProxyServer) this.target;
                // The loop ends only when relay.running turns false. An accept error while still
                // running is logged and the loop goes on.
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
                ProxyServer relay2 = (ProxyServer) this.target;
                Socket client2 = (Socket) this.payload;
                Semaphore slots = relay2.slots;
                CopyOnWriteArraySet<Socket> connections = relay2.connections;
                try {
                    relay2.handle(client2);
                    return;
                } finally {
                    connections.remove(client2);
                    slots.release();
                }
            default:
                MainActivity activity = (MainActivity) this.target;
                ServerInfo _srv = (ServerInfo) this.payload;
                LoginResult result;
                try {
                    String str = activity.sessionToken;
                    String str2 = activity.pendingServer;
                    int str3 = _srv.id;
                    result = UpdateInstaller.login(str, str2, str3);
                } catch (Exception e2) {
                    StringBuilder sb = new StringBuilder("ต่อเซิร์ฟเวอร์ไม่ได้: ");
                    String d = e2.getMessage();
                    if (d == null) {
                        d = e2.getClass().getSimpleName();
                    }
                    sb.append(d);
                    result = new LoginResult(false, null, null, null, null, sb.toString(), 30);
                }
                activity.mainHandler.post(new StartupTask(activity, result, _srv));
                return;
        }
    }
}
