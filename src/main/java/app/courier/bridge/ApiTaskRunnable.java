/*
 * Runs one of several background jobs picked by kind, with first, second and third holding that
 * job's arguments as plain Objects that each case casts back. Kind 0 polls active orders and
 * updates the location service's courier status and pickup visits. Kind 1 saves the auth token and
 * shift state through MainActivity and starts or stops tracking when the shift flips. Kind 2 posts
 * an order acceptance and reports the result on the UI thread, and kind 3 registers a push token
 * and saves it locally on success. Any other kind calls receiver.b(intent) and then always
 * task.a(null).
 */
package app.courier.bridge;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.bridetra.kurye.BackgroundLocationService;
import com.bridetra.kurye.MainActivity;
import com.bridetra.kurye.OrderAlertActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import push.TokenSync;
import c0.i_2;
import y0.h_2;

public final class ApiTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Shortcut for kind 3 that puts token in first, authToken in second and context in third, the
     * slots case 3 reads.
     */
    public ApiTaskRunnable(Context context, String token, String authToken) {
        this.kind = 3;
        this.first = token;
        this.second = authToken;
        this.third = context;
    }

    /**
     * Parameter order (second, first, third, kind) differs from the field order, so each caller
     * must pass every argument in the slot its case casts from, or run() fails with a
     * ClassCastException.
     */
    public ApiTaskRunnable(Object second, Object first, Object third, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BackgroundLocationService service = (BackgroundLocationService) second;
                String token = (String) first;
                Location location = (Location) third;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://courier-api.example/api/active_orders.php").openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("X-Courier-Token", token);
                    int statusCode = connection.getResponseCode();
                    // A non-2xx reply leaves courier status and pickup visits untouched; the
                    // finally block still runs and clears ordersRequestPending.
                    if (statusCode < 200 || statusCode >= 300) {
                        break;
                    }
                    JSONObject payload = new JSONObject(BackgroundLocationService.readResponse(connection));
                    JSONObject courier = payload.optJSONObject("courier");
                    // Falls back to the service's current courierStatus when either the courier
                    // object or its status key is missing.
                    String status = courier == null ? service.courierStatus : courier.optString("status", service.courierStatus);
                    boolean hasActiveOrder = payload.optBoolean("has_active_order", false);
                    JSONArray activeOrders = payload.optJSONArray("active_orders");
                    if (activeOrders != null) {
                        // A non-empty active_orders array forces hasActiveOrder to true even if
                        // the flag is false; for example flag false with two orders gives true,
                        // while a missing array keeps the flag as sent.
                        hasActiveOrder = hasActiveOrder || activeOrders.length() > 0;
                    }
                    service.setCourierStatus(status, hasActiveOrder);
                    service.markPickupVisits(token, activeOrders, location);
                    break;
                } catch (Exception ignored) {
                    break;
                } finally {
                    if (connection != null) connection.disconnect();
                    service.ordersRequestPending = false;
                }
            }
            case 1: {
                WebBridge bridge = (WebBridge) second;
                MainActivity activity = bridge.activity;
                MainActivity.storeAuthToken(activity, (String) first);
                boolean wasActive = activity.isShiftActive();
                // The stored has_active_order flag is read before the new state is saved and is
                // passed to saveShiftState together with the status string held in third.
                boolean hasActiveOrder = activity.prefs.getBoolean("has_active_order", false);
                // saveShiftState's return value decides whether the shift counts as active, and it
                // is mirrored into shift_active in preferences.
                boolean shiftActive = MainActivity.saveShiftState(activity, (String) third, hasActiveOrder);
                activity.prefs.edit().putBoolean("shift_active", shiftActive).apply();
                // Side effects fire only when the result differs from the state read before
                // saving: turning on requests startup permissions, turning off stops the location
                // service, and an unchanged state does nothing.
                if (shiftActive != wasActive) {
                    if (shiftActive) {
                        MainActivity.requestStartupPermissions(activity);
                    } else {
                        MainActivity.stopLocationService(activity);
                    }
                }
                break;
            }
            case 2: {
                String orderId = (String) first;
                String token = (String) third;
                OrderAlertActivity activity = (OrderAlertActivity) second;
                HttpURLConnection connection = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("order_id", orderId);
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL("https://courier-api.example/api/accept_order.php").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Only the Authorization header is sent here, and the token is trimmed first.
                    connection.setRequestProperty("Authorization", "Bearer " + token.trim());
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(payload);
                    }
                    // Any status, 2xx or not, goes to OrderAcceptResultTask on the UI thread; only
                    // an exception leads to OrderAlertRetryTask.
                    int statusCode = connection.getResponseCode();
                    activity.runOnUiThread(new OrderAcceptResultTask(activity, statusCode, orderId));
                } catch (Exception ignored) {
                    activity.runOnUiThread(new OrderAlertRetryTask(activity, 1));
                } finally {
                    if (connection != null) connection.disconnect();
                }
                break;
            }
            case 3: {
                String token = (String) first;
                String authToken = (String) second;
                Context context = (Context) third;
                HttpURLConnection connection = null;
                try {
                    JSONObject body = new JSONObject();
                    // The push token is trimmed both in the body and when saved, so the stored
                    // value matches the one registered.
                    body.put("token", token.trim());
                    body.put("auth_token", authToken);
                    body.put("platform", "android");
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL("https://courier-api.example/api/register_push_token.php").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                    connection.setRequestProperty("X-Courier-Token", authToken);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(payload);
                    outputStream.flush();
                    outputStream.close();
                    int statusCode = connection.getResponseCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        // The saved token is updated only after a 2xx reply; failures of either
                        // kind are just logged.
                        TokenSync.saveToken(context, token.trim());
                    } else {
                        Log.w("PushTokenRegistrar", "Push token register failed. HTTP " + statusCode);
                    }
                } catch (Exception error) {
                    Log.w("PushTokenRegistrar", "Push token register failed.", error);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                break;
            }
            default: {
                Intent intent = (Intent) first;
                i_2 task = (i_2) third;
                h_2 receiver = (h_2) second;
                try {
                    // The return inside try still runs finally, so task.a(null) is called whether
                    // receiver.b returns or throws, and a throw then propagates out of run.
                    receiver.b(intent);
                    return;
                } finally {
                    task.a(null);
                }
            }
        }
    }
}
