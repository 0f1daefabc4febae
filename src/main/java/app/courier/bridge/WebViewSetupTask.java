/*
 * Runs on the UI thread as the last step of a version check, and either blocks the app behind an
 * update dialog or builds the main screen. The main screen is a FrameLayout that hands its
 * original padding to an insets listener. It hosts a full-size WebView whose page reaches native
 * code through a WebBridge registered as KuryeAndroid. Page navigations go through
 * WebNavigationClient, and the permission check runs only after the bundled asset page has started
 * loading.
 */
package app.courier.bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bridetra.kurye.MainActivity;

import compat.Api26Helper;

public final class WebViewSetupTask implements Runnable {

    public final MainActivity activity;

    public final int currentVersion;

    public final int minVersion;

    public final int latestVersion;

    public final String updateUrl;

    public WebViewSetupTask(MainActivity activity, int currentVersion, int minVersion, int latestVersion, String updateUrl) {
        this.activity = activity;
        this.currentVersion = currentVersion;
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        this.updateUrl = updateUrl;
    }

    @Override
    public void run() {
        // Cleared before the branch, so the flag stops reporting a check in progress on both the
        // update path and the WebView path.
        activity.versionCheckStarted = false;
        // Sürüm asgari sürümün altındaysa güncelleme istenir, değilse WebView kurulur.
        if (currentVersion < minVersion) {
            Dialog updateDialog = new AlertDialog.Builder(activity)
                    .setTitle("Uygulama güncel değil")
                    .setMessage("Uygulamanız güncel değil lütfen güncelleyip tekrar deneyiniz")
                    .setPositiveButton("Güncelle", new UpdateLinkClickListener(activity, updateUrl))
                    .create();
            // Back-press cancel and outside-touch cancel are both turned off, so the update button
            // is the only way out of the dialog.
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
            return;
        }
        activity.active = true;
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.rgb(6, 21, 53));
        // The padding in place before any insets are applied is captured here and handed to the
        // listener as its base values.
        int left = content.getPaddingLeft();
        int top = content.getPaddingTop();
        int right = content.getPaddingRight();
        int bottom = content.getPaddingBottom();
        content.setOnApplyWindowInsetsListener(new InsetsPaddingListener(left, top, right, bottom));
        content.post(new DispatchRunnable(0, content));
        WebView webView = new WebView(activity);
        webView.setBackgroundColor(Color.rgb(6, 21, 53));
        webView.setWebViewClient(new WebNavigationClient(activity));
        webView.setWebChromeClient(new WebChromeClient());
        // Every @JavascriptInterface method of WebBridge can then be called from page script as
        // KuryeAndroid.<method>.
        webView.addJavascriptInterface(new WebBridge(activity), "KuryeAndroid");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setTextZoom(100);
        // The API 26 settings sit behind a helper, so those calls are reached only on devices that
        // have them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.configureWebSettings(settings);
        }
        content.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);
        webView.loadUrl("file:///android_asset/app.html");
        // Reached only on the non-update path, after the content view is in place and the page
        // load has started.
        activity.checkPermissionsOnResume();
    }
}
