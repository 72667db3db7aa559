/*
 * Runs one game session in a full-screen WebView whose network traffic goes through a local
 * ProxyServer on 127.0.0.1. onCreate first runs a security check, then reads the server and route
 * extras from the intent and starts the proxy. Because the proxy's port is embedded in every URL,
 * the JSON config (stored in configJson), the loader page and the two timed tasks are all set up
 * only after the proxy starts. The web, proxy, destroyed and stopped fields are shared by three
 * teardown paths: showSessionEnded, showSecurityStop and onDestroy.
 */
package com.solrovo.mobile;

import app.login.Attempts;
import app.login.DialogClickHandler;
import app.login.DisplayCutoutHelper;
import app.login.ErrorChecker;
import app.login.GameChromeClient;
import app.login.GameWebViewClient;
import app.login.HeartbeatTask;
import app.login.InsetsPaddingListener;
import app.login.JsBridge;
import app.login.KeyboardPaddingListener;
import app.login.LazyHolder;
import app.login.ProxyServer;
import app.login.ReasonDialogTask;
import app.login.SecurityResult;
import app.login.ServerRegistry;
import app.login.SessionCallback;
import app.login.WindowStyler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.collections.CollectionHelpers;
import app.common.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends Activity {
    public WebView web;
    public FrameLayout root;
    public ProxyServer proxy;
    public String configJson = "{}";
    public boolean destroyed, stopped;
    public final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single-thread scheduled executor, so the heartbeat task and the reason task run one after
     * another and never at the same time.
     */
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    public long lastLogTime;
    public String lastLogMessage = "";
    public final LazyHolder speedCheck = new LazyHolder(new SessionCallback(this));
    public int appliedModeId = -1;

    // Tears down the game view and the local proxy, then offers to go back to server selection.
    public static final void showSessionEnded(GameActivity activity) {
        // The destroyed flag makes this a one-shot: a second call returns here, and so does any
        // call once the activity is finishing.
        if (activity.destroyed || activity.isFinishing() || activity.isDestroyed()) return;
        activity.destroyed = true;
        // Setting web to null makes onPause, onResume and onDestroy skip the view that was already
        // destroyed here.
        if (activity.web != null) { activity.root.removeView(activity.web); activity.web.stopLoading(); activity.web.destroy(); } activity.web = null;
        if (activity.proxy != null) activity.proxy.stop(); activity.proxy = null;
        // The dialog is not cancelable, so the user can only leave through the positive button.
        activity.timer.shutdownNow();
        new AlertDialog.Builder(activity).setTitle("ตัวเล่นเกมหยุดทำงาน")
            .setMessage("กลับไปเลือกเซิร์ฟเวอร์เพื่อเข้าเกมใหม่ การเชื่อมต่อเดิมถูกปิดแล้ว")
            .setCancelable(false)
            .setPositiveButton("กลับไปเลือกเซิร์ฟเวอร์", new DialogClickHandler(2, activity)).show();
    }

    /**
     * JSONObject.put declares the checked JSONException, so the whole setup is wrapped and
     * rethrown unchecked at the end.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 28) { WindowManager.LayoutParams attributes = getWindow().getAttributes(); DisplayCutoutHelper.enableCutoutMode(attributes); getWindow().setAttributes(attributes); }
            root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
            // On API 30 and up, padding comes from the insets listener; below that, adjust-resize
            // plus a global layout listener handles the keyboard instead.
            if (Build.VERSION.SDK_INT >= 30) { WindowStyler.applyEdgeToEdge(getWindow()); root.setOnApplyWindowInsetsListener(new InsetsPaddingListener()); }
            else { getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardPaddingListener(this)); }
            hideSystemBars();
            SecurityResult finding = ErrorChecker.check(this);
            // The check runs before any proxy or WebView exists, so on return only the black root
            // and the dialog remain.
            if (finding != null) { showSecurityStop(finding.detail, "หยุดเกมเพื่อความปลอดภัย"); return; }
            String host = getIntent().getStringExtra("serverHost"); if (host == null) host = ServerRegistry.servers.get(0).host;
            // The default argument is evaluated even when the extra is present, so the registry's
            // first entry is read either way.
            int loginPort = getIntent().getIntExtra("loginPort", ServerRegistry.servers.get(0).loginPort);
            int gamePort = getIntent().getIntExtra("gamePort", ServerRegistry.servers.get(0).gamePort);
            int serverId = getIntent().getIntExtra("serverId", 1);
            Attempts hexFormatter = new Attempts(1);
            ProxyServer newProxy = new ProxyServer(hexFormatter, new SessionCallback(this));
            newProxy.addRoute(host, loginPort); newProxy.addRoute(host, gamePort);
            String extra = getIntent().getStringExtra("allow");
            // Each comma segment needs a colon after at least one character. For "h:7001,bad,:80",
            // only "h" gets port 7001; "bad" (no colon) and ":80" (colon at index 0) are skipped.
            // A non-numeric port is added here as 0.
            for (String seg : StringsKt.split(extra == null ? "" : extra, new char[]{','}, false, 0)) {
                int c = seg.indexOf(':');
                if (c > 0) { Integer routePort = StringsKt.toIntOrNull(seg.substring(c + 1)); newProxy.addRoute(seg.substring(0, c), routePort != null ? routePort : 0); }
            }
            int proxyPort;
            // If start throws, the proxy field stays null, so onDestroy has nothing to stop.
            try { proxyPort = newProxy.start(); } catch (Exception e) { Toast.makeText(this, "เปิดตัวเชื่อมต่อในเครื่องไม่ได้: "+e.getMessage(), Toast.LENGTH_LONG).show(); finish(); return; }
            proxy = newProxy;
            String base = "http://127.0.0.1:" + proxyPort + "/";
            String userName = getIntent().getStringExtra("userName"); if (userName == null) userName = "";
            // The "port" and "loginPort" keys both carry the login port as a string.
            JSONObject params = new JSONObject()
                .put("mainVersion", "mobile236").put("pk", "1").put("cz", "1").put("isAdult", "1")
                .put("forbidXiaoFei","0").put("hideXianFa","0").put("fightNotice","0")
                .put("partner", "funnel").put("useParnterLogo", "1").put("baseUrl", base)
                .put("errorUrl", "http://203.0.113.10/").put("homepageUrl", "http://203.0.113.10/")
                .put("bbsUrl", "http://203.0.113.10/").put("favUrl", "http://203.0.113.10/")
                .put("chargeUrl", "http://203.0.113.10/").put("favTitleUrl", "Ninja Ultimate")
                .put("server", host).put("ip", host).put("port", String.valueOf(loginPort))
                .put("loginPort", String.valueOf(loginPort)).put("gamePort", String.valueOf(gamePort)).put("serverId", String.valueOf(serverId));
            String uid = getIntent().getStringExtra("userId"); if (uid == null) uid = "";
            params.put("userId", uid).put("userName", userName).put("username", userName);
            String sign = getIntent().getStringExtra("sign"); if (sign == null) sign = ""; params.put("sign", sign);
            String time = getIntent().getStringExtra("time"); if (time == null) time = ""; params.put("time", time);
            LinkedHashSet<Pair> routes = new LinkedHashSet<>();
            routes.add(new Pair(host, loginPort)); routes.add(new Pair(host, gamePort));
            String extraRoutes = getIntent().getStringExtra("allow");
            for (String seg : StringsKt.split(extraRoutes == null ? "" : extraRoutes, new char[]{','}, false, 0)) {
                int c = seg.indexOf(':');
                // Unlike the proxy routes above, a segment whose port does not parse is left out
                // of this list.
                if (c > 0) { Integer extraPort = StringsKt.toIntOrNull(seg.substring(c + 1)); if (extraPort != null) routes.add(new Pair(seg.substring(0, c), extraPort)); }
            }
            JSONArray proxyList = new JSONArray();
            List<Integer> allPorts = new ArrayList<>(CollectionHelpers.sizeOrDefault(routes));
            for (Pair r : routes) allPorts.add(((Number) r.second).intValue());
            // Duplicate ports collapse here. With host A, login port 7000, game port 7001 and
            // allow "B:7000", the set is {7000, 7001}.
            Set<Integer> ports = CollectionsKt.toSet(allPorts);
            // Each route's entry tunnels to its own host.
            for (Pair r : routes) proxyList.put(buildSocketProxyEntry((String) r.first, ((Number) r.second).intValue(), (String) r.first, proxyPort));
            for (Integer p : ports) { proxyList.put(buildSocketProxyEntry("127.0.0.1", p, host, proxyPort)); proxyList.put(buildSocketProxyEntry("localhost", p, host, proxyPort)); }
            String prefs = getSharedPreferences("nu_mobile", MODE_PRIVATE).getString("game_settings", null);
            JSONObject config = new JSONObject()
                .put("base", base).put("params", params).put("socketProxy", proxyList)
                .put("settings", prefs != null ? (Object) prefs : JSONObject.NULL)
                .put("loaderVersion", "236");
            // configJson starts as "{}", so anything reading it before this point gets an empty
            // object.
            configJson = config.toString();
            // Remote debugging of web contents is turned on only in builds flagged debuggable.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
            web = new WebView(this); web.setBackgroundColor(Color.BLACK); web.setFocusable(true); web.setFocusableInTouchMode(true);
            web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false); settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setSupportMultipleWindows(false);
            settings.setSupportZoom(false); settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false); settings.setTextZoom(100);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // The page sees the JsBridge object as window.NUApp.
            web.addJavascriptInterface(new JsBridge(this), "NUApp");
            web.setWebViewClient(new GameWebViewClient(proxyPort, this));
            web.setWebChromeClient(new GameChromeClient(this));
            root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // strip leading slashes from the loader path before appending it to the proxy base
            String loaderPath = "/__nu_mobile__/";
            int start = 0;
            while (start < loaderPath.length() && loaderPath.charAt(start) == '/') start++;
            web.loadUrl("http://127.0.0.1:" + proxyPort + "/" + loaderPath.substring(start) + "index.html");
            // The heartbeat first runs after 20 seconds and then 20 seconds after each run ends.
            // The reason task does the same every 60 seconds and gets the raw userName extra,
            // which may be null.
            timer.scheduleWithFixedDelay(new HeartbeatTask(0, this), 20, 20, TimeUnit.SECONDS);
            timer.scheduleWithFixedDelay(new ReasonDialogTask(getIntent().getStringExtra("userName"), this), 60, 60, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject buildSocketProxyEntry(String host, int port, String proxyHost, int proxyPort) throws JSONException {
        return new JSONObject().put("host", host).put("port", port)
                .put("proxyUrl", "ws://127.0.0.1:" + proxyPort + "/__ws?h=" + proxyHost + "&p=" + port);
    }

    public final void hideSystemBars() {
        // API 30 and up hides bars through the insets controller. Older versions use
        // immersive-sticky flags, which also lay the content out under the hidden bars.
        if (Build.VERSION.SDK_INT >= 30) { WindowInsetsController controller = getWindow().getInsetsController(); if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); WindowStyler.hideBars(controller); } }
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public final void showSecurityStop(String msg, String title) {
        // The stopped flag turns repeat calls into no-ops and also changes what onBackPressed
        // does.
        if (stopped || isFinishing()) return;
        stopped = true; Log.w("SolroVo", "security stop: " + msg);
        if (web != null) { root.removeView(web); web.destroy(); } web = null;
        if (proxy != null) proxy.stop();
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton("ปิด", new DialogClickHandler(1, this)).show();
    }

    @Override public final void onBackPressed() {
        // After a security stop, back closes the activity at once without asking to confirm.
        if (stopped) { finish(); return; }
        new AlertDialog.Builder(this).setMessage("ออกจากเกม?")
            .setPositiveButton("ออก", new DialogClickHandler(0, this)).setNegativeButton("เล่นต่อ", null).show();
    }

    @Override public final void onDestroy() {
        // Pending main-thread callbacks and timer tasks are cleared before the view and proxy are
        // torn down.
        ui.removeCallbacksAndMessages(null); timer.shutdownNow();
        if (web != null) { root.removeView(web); web.stopLoading(); web.destroy(); } web = null;
        if (proxy != null) proxy.stop(); proxy = null;
        super.onDestroy();
    }

    @Override public final void onPause() {
        // The page's input-release hook runs only if the page defined it, and it is sent before
        // the WebView is paused.
        if (web != null) web.evaluateJavascript("window.NUReleaseInputs && window.NUReleaseInputs()", null);
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-hides the system bars, since the system may show them while another
        // window has focus.
        if (hasFocus) hideSystemBars();
    }
}
