/*
 * Robolectric runs of a GameActivity started with login extras and pointed at 127.0.0.1. They
 * cover the startup security stop, the timed checks, ProxyServer's HTTP and WebSocket routing,
 * JsBridge calls, WebView events and the lifecycle. Most tests first call behindCheck to reach the
 * state a passed check leaves. Each one then drives a component directly and idles the main looper
 * so that posted dialogs appear. Every test builds its own activity after StandIn.reset.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static com.solrovo.mobile.StandIn.dialog;
import static com.solrovo.mobile.StandIn.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.login.Attempts;
import app.login.GameChromeClient;
import app.login.GameWebViewClient;
import app.login.HeartbeatTask;
import app.login.InsetsPaddingListener;
import app.login.JsBridge;
import app.login.KeyboardPaddingListener;
import app.login.ProxyServer;
import app.login.ReasonDialogTask;
import app.login.SessionCallback;
import app.login.UpdateInstaller;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameScreenJobsTest {
    ActivityController<GameActivity> controller;
    GameActivity g;
    JSONObject s1;

    @Before
    public void start() throws Exception {
        // Reset comes before anything reads StandIn, so the server fetch and the activity see the
        // same starting state in each test.
        StandIn.reset();
        // The first listed server supplies the ports used in the extras, the allow list and the
        // proxy route.
        s1 = UpdateInstaller.fetchJson("/api/servers.php").getJSONArray("servers").getJSONObject(0);
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("serverId", 1).putExtra("serverHost", "127.0.0.1")
                .putExtra("loginPort", s1.getInt("loginPort")).putExtra("gamePort", s1.getInt("gamePort"))
                .putExtra("allow", "127.0.0.1:" + s1.getInt("loginPort") + ",127.0.0.1:" + s1.getInt("gamePort"))
                .putExtra("userId", "100014").putExtra("userName", "tester").putExtra("sign", "s").putExtra("time", "1");
        // setup takes the activity to resumed. The controller is kept so lifecycle can pause,
        // resume and destroy it later.
        controller = Robolectric.buildActivity(GameActivity.class, extras).setup();
        g = controller.get();
    }

    /** Behind the environment check: its dialog closed and the stop flag cleared, as a passed check leaves them. */
    void behindCheck() {
        dialog().dismiss();
        g.stopped = false;
    }

    /** On this build GameActivity stops at the environment check and leaves no proxy or timer running. */
    @Test
    public void startShowsTheSecurityStopWithNoProxyLeftRunning() {
        AlertDialog stop = dialog();
        assertEquals("หยุดเกมเพื่อความปลอดภัย", title(stop));
        assertTrue(String.valueOf(shadowOf(stop).getMessage()).contains("ลายเซ็นไม่ตรง"));
        assertTrue(g.stopped);
        assertNull(g.proxy);
        assertNull(g.web);
        // The accept thread is found by its name. None alive shows that no proxy was left
        // listening.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("nu-gw-accept") && t.isAlive()));
        // While stopped, back closes the activity at once. In lifecycle, where the activity is not
        // stopped, back only asks.
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }

    /** The 20-second check and the 60-second maintenance check, run as the timer would. */
    @Test
    public void heartbeatAndMaintenanceChecksStopTheGame() throws Exception {
        behindCheck();
        // The task runs directly instead of after 20 s, and idling the main looper then delivers
        // whatever it posted.
        new HeartbeatTask(0, g).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("หยุดเกมเพื่อความปลอดภัย", title(dialog()));
        behindCheck();
        // While the version reply is enabled, the maintenance check raises nothing.
        new ReasonDialogTask("tester", g).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("enabled: nothing", dialog());
        // Switches the version reply to disabled with a message, and the dialog must show that
        // message unchanged.
        StandIn.version("\"enabled\": false, \"message\": \"กลับมา 18:00\"");
        new ReasonDialogTask("tester", g).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ปิดปรับปรุงชั่วคราว", title(dialog()));
        assertEquals("กลับมา 18:00", String.valueOf(shadowOf(dialog()).getMessage()));
    }

    /** Loader from assets, game files from the server, a WebSocket relayed to TCP, refusal, stop. */
    @Test
    public void proxyServesTheLoaderPassesFilesOnAndRelaysWebSockets() throws Exception {
        behindCheck();
        // Only the game port is routed, so a connection to the login port further down is refused.
        ProxyServer proxy = new ProxyServer(new Attempts(1), new SessionCallback(g));
        int gamePort = s1.getInt("gamePort");
        proxy.addRoute("127.0.0.1", gamePort);
        // start returns the port actually bound, which every following URL uses.
        int port = proxy.start();
        String base = "http://127.0.0.1:" + port;
        // Loader pages under the /__nu_mobile__/ prefix come from the app's assets, and a name
        // with no asset gets 404.
        assertTrue(get(base + "/__nu_mobile__/index.html").contains("NUApp.config()"));
        assertTrue(get(base + "/ruffle/ruffle.js").contains("player stand-in"));
        assertEquals(404, ((HttpURLConnection) new URL(base + "/__nu_mobile__/none.js").openConnection()).getResponseCode());

        LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // The target host and port travel as the h and p query parameters of the /__ws path.
        WebSocket ws = connect(port, gamePort, got).join();
        ws.sendBinary(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)), true).join();
        assertEquals("hello", got.poll(5, TimeUnit.SECONDS));
        // 70000 bytes is above 65535, so the frame needs the eight-byte length. Replies may arrive
        // split over several messages, so their lengths are summed until all have come.
        byte[] big = new byte[70000];
        ws.sendBinary(ByteBuffer.wrap(big), true).join();
        int total = 0;
        while (total < big.length) total += ((String) got.poll(5, TimeUnit.SECONDS)).length();
        assertEquals(big.length, total);
        ws.sendPing(ByteBuffer.wrap(new byte[]{7})).join();
        assertEquals("pong", got.poll(5, TimeUnit.SECONDS));

        try {
            // The login port was never added with addRoute, so the connection fails and the
            // activity shows a refusal dialog.
            connect(port, s1.getInt("loginPort"), got).join();
            fail("a route that was not added");
        } catch (Exception refused) {
            // The refusal dialog is raised outside this thread, so await waits for it rather than
            // checking once.
            await(() -> dialog() != null);
            assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("การเชื่อมต่อไม่ได้รับอนุญาต"));
        }

        // Stopping ends the open WebSocket, which the listener records as closed, and leaves
        // connections empty.
        proxy.stop();
        assertEquals("closed", got.poll(5, TimeUnit.SECONDS));
        assertTrue(proxy.connections.isEmpty());
        try {
            // After stop nothing listens on the port, so opening the URL must throw.
            new URL(base + "/__nu_mobile__/index.html").openStream();
            fail("stopped");
        } catch (java.io.IOException expected) {
        }
    }

    /**
     * Opens a client WebSocket through the proxy and turns each event into a string in got. The
     * test can then poll events in order with a timeout.
     */
    static CompletableFuture<WebSocket> connect(int port, int target, LinkedBlockingQueue<Object> got) {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/__ws?h=127.0.0.1&p=" + target), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                // ISO-8859-1 maps each byte to one char, so string length equals byte count, and
                // zero bytes show as dots.
                got.add(new String(bytes, StandardCharsets.ISO_8859_1).replace('\0', '.'));
                // The JDK WebSocket delivers one further message per request, so without this call
                // the listener would stop after the first message.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
                got.add("pong");
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                // onClose and onError record the same word, so the poll after proxy.stop passes
                // whichever way the socket ends.
                got.add("closed");
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                got.add("closed");
            }
        });
    }

    static String get(String url) throws Exception {
        // Reads the whole body as UTF-8 and closes the stream. An error status makes openStream
        // throw instead.
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Config, saved settings, the display mode, the keyboard, and the speed check stopping the game once. */
    @Test
    public void bridgeConfigSettingsRefreshRateKeyboardAndTick() throws Exception {
        behindCheck();
        // configJson is set by hand, and config() returns it as it stands while no settings are
        // saved.
        g.configJson = new JSONObject().put("base", "http://127.0.0.1:1/").toString();
        JsBridge bridge = new JsBridge(g);
        assertEquals(g.configJson, bridge.config());
        bridge.saveSettings("{\"volume\":3}");
        // Saved settings go under game_settings in the nu_mobile preferences. From then on
        // config() carries them as a settings string.
        assertEquals("{\"volume\":3}", g.getSharedPreferences("nu_mobile", Context.MODE_PRIVATE).getString("game_settings", null));
        assertEquals("{\"volume\":3}", new JSONObject(bridge.config()).getString("settings"));
        // A value of 65536 characters is refused, and the earlier settings stay.
        bridge.saveSettings(String.join("", Collections.nCopies(65536, "x")));
        assertEquals("{\"volume\":3}", new JSONObject(bridge.config()).getString("settings"));

        Display.Mode current = g.getDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Mode 4 offers 90 Hz only at another width, so a 90 Hz request must pick mode 2 at the
        // current resolution.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, w, h, 60), mode(2, w, h, 90), mode(3, w, h, 120), mode(4, w + 1, h, 90));
        bridge.setRefreshRate(90);
        // setRefreshRate posts its work, so the looper is idled before the window attributes are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, g.getWindow().getAttributes().preferredDisplayModeId);

        // A WebView is put in the layout before showKeyboard, whose soft input is then expected to
        // be visible.
        g.web = new WebView(g);
        g.root.addView(g.web);
        bridge.showKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((InputMethodManager) g.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // At speed 2, the ticks at 25, 26 and 27 s are three out-of-range rates in a row, enough
        // to stop the game. The message reports the rate as x2.00.
        for (int t : new int[]{0, 10, 20, 25, 26, 27}) tickAt(bridge, t, 2.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ความเร็วเวลาในเกมผิดปกติ (x2.00) - พบโปรแกรมเร่ง/ชะลอความเร็ว", String.valueOf(shadowOf(dialog()).getMessage()));
        assertTrue(g.speedCheck.reported);
        dialog().dismiss();
        g.stopped = false;
        // Another out-of-range tick after the stop is cleared raises no second dialog, because
        // reported stays set.
        tickAt(bridge, 28, 2.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("reported once", dialog());
    }

    /**
     * -1 means no tick has run yet, and the first tickAt takes the current uptime as second 0.
     */
    long clockStart = -1;

    /** Ticks at second t of this test with a game clock running at the given speed. */
    void tickAt(JsBridge bridge, int t, double speed) {
        if (clockStart < 0) clockStart = android.os.SystemClock.uptimeMillis();
        long target = clockStart + t * 1000L;
        ShadowSystemClock.advanceBy(Duration.ofMillis(target - android.os.SystemClock.uptimeMillis()));
        // Game time is t seconds scaled by speed, so t 25 at speed 2 sends 50000.0.
        bridge.tick(String.valueOf(t * 1000.0 * speed));
    }

    static Display.Mode mode(int id, int w, int h, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(w).setHeight(h).setRefreshRate(hz).build();
    }

    /** Console logging, the player's crash, and where links go. */
    @Test
    public void webViewEvents() {
        behindCheck();
        GameChromeClient chrome = new GameChromeClient(g);
        // 2500 characters, longer than the 2000 kept in each log line.
        String longText = String.join("", Collections.nCopies(2500, "a"));
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage(longText, "loader", 1, ConsoleMessage.MessageLevel.LOG)));
        long logged = g.lastLogTime;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        chrome.onConsoleMessage(new ConsoleMessage(longText, "loader", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("same message within 5 s: not logged again", logged, g.lastLogTime);
        // Six seconds after the first log, the same text passes the 5 s window. Both entries carry
        // the js LOG prefix and only the first 2000 characters.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        chrome.onConsoleMessage(new ConsoleMessage(longText, "loader", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(g.lastLogTime > logged);
        assertEquals(2, ShadowLog.getLogsForTag("SolroVo").stream().filter(l -> l.msg.equals("js LOG " + longText.substring(0, 2000))).count());

        WebView web = new WebView(g);
        g.web = web;
        g.root.addView(web);
        // 4321 stands for the proxy port. URLs on it stay in the WebView, https links open an
        // outside activity, and intent: links are consumed without starting anything.
        GameWebViewClient client = new GameWebViewClient(4321, g);
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:4321/game.swf")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/page")));
        assertEquals("https://example.org/page", shadowOf(g).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x")));
        assertNull(shadowOf(g).getNextStartedActivity());

        // This console error counts as the player crashing. The WebView is dropped, the timer shut
        // down and an end dialog shown whose positive button finishes the activity.
        chrome.onConsoleMessage(new ConsoleMessage("panicked: Unable to lock Ruffle core", "ruffle", 1, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ended = dialog();
        assertEquals("ตัวเล่นเกมหยุดทำงาน", title(ended));
        assertNull(g.web);
        assertTrue(g.timer.isShutdown());
        StandIn.click(ended, AlertDialog.BUTTON_POSITIVE);
        assertTrue(g.isFinishing());
    }

    @Test
    public void aGoneRendererEndsTheSession() {
        behindCheck();
        WebView web = new WebView(g);
        g.web = web;
        g.root.addView(web);
        // Returning true tells WebView the app handled the lost renderer, so the app process is
        // not ended with it.
        assertTrue(new GameWebViewClient(1, g).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(g.web);
        assertEquals(0, g.root.getChildCount());
        assertTrue(((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).wasDestroyCalled());
        assertEquals("ตัวเล่นเกมหยุดทำงาน", title(dialog()));
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture and no headers, enough for
        // shouldOverrideUrlLoading to read the URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Back asks, pause releases inputs, focus hides the bars, keyboard padding, destroy stops all. */
    @Test
    public void lifecycle() throws Exception {
        behindCheck();
        // The activity is not stopped here, so back shows a leave prompt instead of finishing.
        g.onBackPressed();
        AlertDialog leave = dialog();
        assertEquals("ออกจากเกม?", String.valueOf(shadowOf(leave).getMessage()));
        assertFalse(g.isFinishing());

        g.web = new WebView(g);
        g.root.addView(g.web);
        // Pausing runs the release call. The script guards it so pages without NUReleaseInputs
        // raise no error.
        controller.pause();
        assertEquals("window.NUReleaseInputs && window.NUReleaseInputs()", shadowOf(g.web).getLastEvaluatedJavascript());
        controller.resume();

        WindowInsetsController bars = g.getWindow().getInsetsController();
        // The behaviour is reset first so the assertion proves that gaining focus set the swipe
        // behaviour.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        g.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // InsetsPaddingListener pads root's bottom by the IME inset, here 300.
        new InsetsPaddingListener().onApplyWindowInsets(g.root, new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(300, g.root.getPaddingBottom());
        int[] visibleBottom = {1200};
        FrameLayout root = new FrameLayout(g) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect out) {
                out.set(0, 0, 1000, visibleBottom[0]);
            }
        };
        root.layout(0, 0, 1000, 2000);
        FrameLayout shown = g.root;
        g.root = root;
        new KeyboardPaddingListener(g).onGlobalLayout();
        // A layout bottom of 2000 minus a visible bottom of 1200 gives 800 of padding. At 1900,
        // the 100 gap leaves the padding at 0.
        assertEquals(800, root.getPaddingBottom());
        visibleBottom[0] = 1900;
        new KeyboardPaddingListener(g).onGlobalLayout();
        assertEquals(0, root.getPaddingBottom());
        // The real root is put back so destroy works on the activity's own layout.
        g.root = shown;

        ProxyServer proxy = new ProxyServer(new Attempts(1), new SessionCallback(g));
        proxy.start();
        g.proxy = proxy;
        // The proxy is attached by hand so destroy has a running one to stop and close.
        controller.destroy();
        assertFalse(proxy.running);
        assertTrue(proxy.server.isClosed());
        assertTrue(g.timer.isShutdown());
        assertNull(g.web);
    }
}
