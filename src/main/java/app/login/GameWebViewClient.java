/*
 * Keeps the WebView on the local game server and sends other web links to an external app. It also
 * recovers when the renderer process dies by removing the dead WebView and showing the
 * session-ended screen.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrovo.mobile.GameActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GameWebViewClient extends WebViewClient {
    public final int port;
    public final GameActivity activity;

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // didCrash tells a crash apart from the system killing the renderer, for example to
        // reclaim memory.
        Log.e("SolroVo", "WebView renderer gone crash=" + detail.didCrash());
        GameActivity gameActivity = this.activity;
        ViewGroup root = gameActivity.root;
        if (root != null) {
            // The dead WebView is detached, destroyed and cleared from web. Returning true tells
            // the framework the app has handled the loss, so the app process is not ended with the
            // renderer.
            root.removeView(view);
            view.destroy();
            gameActivity.web = null;
            GameActivity.showSessionEnded(gameActivity);
            return true;
        }
        // Reached only when root was never set, and then it throws.
        Intrinsics.throwUninitializedPropertyAccessException("root");
        throw null;
    }

    public GameWebViewClient(int port, GameActivity gameActivity) {
        this.port = port;
        this.activity = gameActivity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        String scheme = request.getUrl().getScheme();
        // The local game server stays inside the WebView
        if (Intrinsics.areEqual(scheme, "http") && Intrinsics.areEqual(request.getUrl().getHost(), "127.0.0.1") && request.getUrl().getPort() == this.port) {
            return false;
        }
        if (!CollectionsKt.listOf(new String[]{"https", "http"}).contains(request.getUrl().getScheme())) {
            // URLs with any other scheme, such as intent: or mailto:, are blocked and go nowhere.
            return true;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return true;
        }
    }
}
