/*
 * Runs one of four deferred actions chosen by kind, each casting the four untyped fields back to
 * the types its branch expects. Kind 0 copies bytes from a client socket to a backend socket as
 * framed chunks, then sends a closing frame. Kind 1 dismisses a dialog and installs an update
 * file. Kind 2 uses fetched update info to continue, show a maintenance dialog or offer an update.
 * Any other kind, including the 3 set by the four-argument constructor, applies a login result to
 * the activity's views and queues a StartupTask.
 */
package app.login;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.UpdateInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import com.solrovo.mobile.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class LoginTask2 implements Runnable {
    /**
     * Picks the branch in run; 0, 1 and 2 have their own cases and every other value falls to the
     * login-result branch.
     */
    public final int kind;
    /**
     * The next four fields mean different things per kind; for example kind 0 expects the
     * ProxyServer, client socket, backend socket and stream id in target, payload, extra and
     * label.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final Object label;

    /**
     * The password goes to label and the user name to extra, the reverse of the parameter order.
     */
    public LoginTask2(MainActivity activity, LoginResult payload, String password, String user) {
        this.kind = 3;
        this.target = activity;
        this.payload = payload;
        this.label = password;
        this.extra = user;
    }

    /**
     * Callers must place each object where the chosen kind casts it from, or run fails with
     * ClassCastException.
     */
    public LoginTask2(Object target, Object payload, Object extra, Object label, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProxyServer owner = (ProxyServer) this.target;
                Socket clientSocket = (Socket) this.payload;
                Socket backend = (Socket) this.extra;
                String streamId = (String) this.label;
                long copied = 0;
                try {
                    InputStream in = clientSocket.getInputStream();
                    OutputStream out = backend.getOutputStream();
                    // The buffer is reused for every read, so each read is copied into a fresh
                    // array of exactly that many bytes before framing.
                    byte[] buffer = new byte[32 * 1024];
                    while (true) {
                        int read = in.read(buffer);
                        // End of stream (-1) ends the loop, and a zero count is treated the same
                        // way.
                        if (read <= 0) break;

                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, read);
                        // Locking the backend stream keeps each whole frame together if other
                        // threads write to the same socket.
                        synchronized (out) {
                            ProxyServer.writeFrame(out, 2, chunk);
                        }
                        // Only payload bytes are counted, not frame overhead; reads of 100 and 50
                        // bytes log bytes=150.
                        copied = copied + read;
                    }
                } catch (IOException ignored) {
                } finally {
                    // The finally block runs on a normal end of stream and on an I/O error alike.
                    owner.log("close down " + streamId + " bytes=" + copied);
                    try {
                        OutputStream backendOut = backend.getOutputStream();
                        synchronized (backendOut) {
                            ProxyServer.writeFrame(backendOut, 8, new byte[0]);
                        }
                    } catch (Exception ignored) {
                    }
                    // The backend is closed even if sending the empty type-8 frame failed.
                    ProxyServer.closeQuietly(backend);
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.payload;
                File file = (File) this.extra;
                ((AlertDialog) this.target).dismiss();
                try {
                    // Any exception from the install is reported through showUpdateError with the
                    // UpdateInfo held in label.
                    UpdateInstaller.install(activity, file);
                } catch (Exception e) {
                    activity.showUpdateError((UpdateInfo) this.label, "ติดตั้งไม่สำเร็จ: " + e.getMessage());
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                // Loading is cleared before the finishing check, so the flag resets even when no
                // dialog is shown.
                activity.loading = false;
                if (!activity.isFinishing()) {
                    Function0 proceed = (Function0) this.extra;
                    UpdateInfo info = (UpdateInfo) this.payload;
                    if (info == null) {
                        proceed.invoke();
                    } else if (!info.enabled) {
                        // This flag is not cleared here, so a later disabled result neither shows
                        // a dialog nor proceeds.
                        if (!activity.maintenanceShown) {
                            activity.maintenanceShown = true;
                            // Empty title or message fall back to fixed texts; the dialog cannot
                            // be cancelled, so the user must choose retry or close.
                            new AlertDialog.Builder(activity)
                                    .setTitle(info.title.length() == 0 ? "ปิดปรับปรุงชั่วคราว" : info.title)
                                    .setMessage(info.message.length() == 0 ? "ตอนนี้ปิดการเข้าเกมผ่านแอปชั่วคราว กรุณาลองใหม่ภายหลัง" : info.message)
                                    .setCancelable(false)
                                    .setPositiveButton("ลองใหม่", new RetryListener(activity, proceed, (String) this.label))
                                    .setNegativeButton("ปิด", new DialogAction(activity, 2))
                                    .show();
                        }
                    } else if (info.isUpdatable()) {
                        // The updatable case is checked before the optional-offer case and passes
                        // true to the dialog.
                        activity.showUpdateDialog(info, true, proceed);
                    } else if (info.latestCode <= 14 || info.apkUrl.length() <= 0 || activity.updateOffered) {
                        // Reached when latestCode is 14 or lower, the APK URL is empty, or an
                        // update was already offered; latestCode 15 with a URL on the first offer
                        // takes the else branch instead.
                        proceed.invoke();
                    } else {
                        // Setting the flag first means the optional dialog appears once, and later
                        // matching results proceed directly.
                        activity.updateOffered = true;
                        activity.showUpdateDialog(info, false, proceed);
                    }
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                View loginButton = activity.loginBtn;
                // A null view throws the Kotlin uninitialized-property exception naming that
                // field, so these views must be bound before this task runs.
                if (loginButton != null) {
                    loginButton.setEnabled(true);
                    View spinner = activity.loginSpin;
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                        LoginResult result = (LoginResult) this.payload;
                        // On failure only the error text is shown; the button is already
                        // re-enabled so the user can try again.
                        if (!result.success) {
                            TextView statusLabel = activity.loginStatus;
                            if (statusLabel != null) {
                                statusLabel.setText(result.error);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("loginStatus");
                            throw null;
                        }
                        String account = result.userName;
                        // An empty account from the result falls back to the typed user name.
                        if (account.length() == 0) {
                            account = (String) this.extra;
                        }
                        // The resolved account is stored in accountName and is what StartupTask
                        // receives below.
                        activity.accountName = account;
                        // The password from label is stored next to the resolved account name.
                        activity.accountPassword = (String) this.label;
                        TextView accountLabel = activity.accountLabel;
                        if (accountLabel != null) {
                            accountLabel.setText("\u0e1a\u0e31\u0e0d\u0e0a\u0e35: " + account);
                            String user = activity.accountName;
                            LazyFactory dialogFactory = new LazyFactory(activity, 0);
                            // The task is queued on the activity's worker executor with a
                            // LazyFactory of kind 0 and the stored account name.
                            StartupTask task = new StartupTask(activity, dialogFactory, user);
                            activity.worker.execute(task);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("accountLabel");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("loginSpin");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("loginBtn");
                throw null;
            }
        }
    }
}
