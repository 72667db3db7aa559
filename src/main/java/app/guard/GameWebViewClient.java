/*
 * Keeps navigation inside the game's base URL and handles loss of the renderer for a GameActivity.
 * Links under baseUrl load in the WebView itself, and any other URL is handed to the system as a
 * VIEW intent. When the renderer process dies, the WebView is detached and destroyed, the
 * activity's webView reference is cleared, a long toast is shown and the activity finishes.
 */
package app.guard;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.checks.KotlinChecks;
import app.text.UrlUtils;
import com.solrovo.mobile.GameActivity;

public final class GameWebViewClient extends WebViewClient {
    public final GameActivity activity;
    public final String baseUrl;

    public GameWebViewClient(String str, GameActivity gameActivity) {
        super();
        this.baseUrl = str;
        this.activity = gameActivity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        KotlinChecks.checkNotNullParameter(webView, "view");
        KotlinChecks.checkNotNullParameter(detail, "detail");
        Log.e("SolroVo", "WebView renderer gone crash=" + detail.didCrash());
        GameActivity gameActivity = this.activity;
        ViewGroup viewGroup = gameActivity.rootLayout;
        if (viewGroup == null) {
            KotlinChecks.throwUninitializedProperty("root");
            throw null;
        }
        // The dead WebView is removed and destroyed here, and returning true tells the system the
        // app handled the loss, so the app process is not killed along with the renderer.
        viewGroup.removeView(webView);
        webView.destroy();
        gameActivity.webView = null;
        Toast.makeText(gameActivity, "ตัวเล่นเกมปิดตัวลง (หน่วยความจำไม่พอ) กรุณาเข้าใหม่", 1).show();
        gameActivity.finish();
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        KotlinChecks.checkNotNullParameter(webView, "view");
        KotlinChecks.checkNotNullParameter(webResourceRequest, "request");
        String uri = webResourceRequest.getUrl().toString();
        KotlinChecks.checkNotNullExpressionValue(uri, "toString(...)");
        // Returning false lets the WebView load the URL itself.
        if (UrlUtils.startsWithBase(uri, this.baseUrl)) {
            return false;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
            return true;
        } catch (Exception unused) {
            return true;
        }
    }
}
