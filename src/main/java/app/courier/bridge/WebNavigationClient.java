/*
 * Every WebView navigation goes through MainActivity.openExternalLink. Its boolean result tells
 * the WebView whether the app handled the URL (true) or the WebView should load it itself (false).
 */
package app.courier.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridetra.kurye.MainActivity;

public final class WebNavigationClient extends WebViewClient {

    public final MainActivity activity;

    public WebNavigationClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL is left for the WebView to load normally.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        String url = request.getUrl().toString();
        return MainActivity.openExternalLink(activity, url);
    }

    /**
     * The String-based overload applies the same rule for platforms that still call it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.openExternalLink(activity, url);
    }
}
