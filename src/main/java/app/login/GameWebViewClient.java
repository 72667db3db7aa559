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

import collections.Lists;
import runtime.Guards;

public final class GameWebViewClient extends WebViewClient {
    public final int port;
    public final GameActivity activity;

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        Guards.checkParameter(view, "view");
        Guards.checkParameter(detail, "detail");
        Log.e("SolroVo", "WebView renderer gone crash=" + detail.didCrash());
        GameActivity gameActivity = this.activity;
        ViewGroup view2 = gameActivity.rootLayout;
        if (view2 != null) {
            view2.removeView(view);
            view.destroy();
            gameActivity.webView = null;
            GameActivity.shutdownGame(gameActivity);
            return true;
        }
        Guards.fail("root");
        throw null;
    }

    public GameWebViewClient(int i, GameActivity gameActivity) {
        this.port = i;
        this.activity = gameActivity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Guards.checkParameter(view, "view");
        Guards.checkParameter(request, "request");
        String url = request.getUrl().toString();
        Guards.checkExpression(url, "toString(...)");
        Object string = request.getUrl().getScheme();
        // The local game server stays inside the WebView
        if (Guards.areEqual(string, "http") && Guards.areEqual(request.getUrl().getHost(), "127.0.0.1") && request.getUrl().getPort() == this.port) {
            return false;
        }
        // Schemes other than http and https are blocked. External links open in another app, and a
        // missing handler is ignored.
        if (!Lists.listOf(new String[]{"https", "http"}).contains(request.getUrl().getScheme())) {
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
