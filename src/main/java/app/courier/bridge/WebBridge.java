/*
 * Exposes native actions to the page in the WebView, and script invokes each @JavascriptInterface
 * method on a WebView background thread. Methods that touch activity UI or shift state post a task
 * through runOnUiThread. Token clearing, push registration and order alert syncing run directly on
 * the calling thread. All of them share the MainActivity given at construction.
 */
package app.courier.bridge;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.bridetra.kurye.MainActivity;
import com.bridetra.kurye.OrderAlertService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;

import callbacks.TaskCallback;
import push.TokenSync;

public final class WebBridge {

    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void toast(String message) {
        activity.runOnUiThread(new BridgeUiTask(this, message, 1));
    }

    @JavascriptInterface
    public void startShift(String authToken) {
        activity.runOnUiThread(new BridgeUiTask(this, authToken, 0));
    }

    @JavascriptInterface
    public void stopShift() {
        activity.runOnUiThread(new DispatchRunnable(1, this));
    }

    @JavascriptInterface
    public void clearAuthToken() {
        // The cleared token is stored as an empty string, not null.
        MainActivity.storeAuthToken(activity, "");
    }

    // FCM anahtarı istenir; Firebase hazır değilse token doğrudan kaydedilir.
    @JavascriptInterface
    public void registerPushToken(String authToken) {
        // The raw token is stored first, even when it is null or blank. Only a non-blank token
        // goes on to push registration.
        MainActivity.storeAuthToken(activity, authToken);
        if (authToken != null && !authToken.trim().isEmpty()) {
            // Trimmed, so whitespace around the value from the page does not reach the callback or
            // the saved token.
            String token = authToken.trim();
            try {
                d0.g_2.b();
                FirebaseMessaging instance;
                synchronized (FirebaseMessaging.class) {
                    instance = FirebaseMessaging.getInstance(d0.g_2.b());
                }
                c0.i_2 taskCompletionSource = new c0.i_2();
                instance.f.execute(new g0.g_2(5, instance, taskCompletionSource));
                // When the task completes, the TaskCallback receives the activity and the trimmed
                // auth token.
                taskCompletionSource.a.a(new TaskCallback(3, activity, token));
            } catch (IllegalStateException ignored) {
                TokenSync.saveToken(activity, token);
            }
        }
    }

    @JavascriptInterface
    public void syncCourierState(String shiftState, boolean active, String authToken) {
        activity.runOnUiThread(new CourierStateSyncTask(this, authToken, shiftState, active));
    }

    @JavascriptInterface
    public void syncShiftState(String shiftState, String authToken) {
        activity.runOnUiThread(new ApiTaskRunnable(this, authToken, shiftState, 1));
    }

    // Bekleyen sipariş uyarılarını servise iletir; liste boşsa ya da
    // okunamıyorsa kuyruk temizlenir ve servis durdurulur.
    @JavascriptInterface
    public void syncPendingOrderAlerts(String ordersJson) {
        if (ordersJson == null) {
            // A null payload is treated as an empty list, so it clears the queue.
            ordersJson = "[]";
        }
        boolean empty = true;
        try {
            // Unparseable input leaves empty at true. For example, "{}" or "abc" clears the queue
            // exactly like "[]".
            empty = new JSONArray(ordersJson).length() == 0;
        } catch (Exception ignored) {
        }
        if (empty) {
            // The queue is reset to an empty JSON array rather than removed.
            activity.getSharedPreferences("courier_order_alert_queue", Context.MODE_PRIVATE).edit().putString("pending_alerts", "[]").apply();
            activity.stopService(new Intent(activity, OrderAlertService.class));
            return;
        }
        // A non-empty list is passed unchanged as the alerts_json extra, under the sync action.
        Intent intent = new Intent(activity, OrderAlertService.class)
                .setAction("com.bridetra.kurye.action.SYNC_ORDER_ALERTS");
        intent.putExtra("alerts_json", ordersJson);
        OrderAlertService.startAlertSafely(activity, intent);
    }
}
