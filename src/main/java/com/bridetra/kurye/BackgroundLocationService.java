/*
 * Runs a foreground service that gathers device location from the platform GPS and network
 * providers and from locationClient's fused callbacks. It keeps the best recent fix in
 * lastLocation and mirrors it to the "kurye_state" preferences, so a restart within 90 seconds can
 * reuse it. onStartCommand registers everything once per locationStarted cycle, onLocationUpdate
 * filters and stores fixes, and stopTracking undoes the registrations, the wake lock and the
 * foreground state. The stored courier status and "shift_active" flag decide whether the service
 * is restarted after task removal or boot. markPickupVisits flags assigned orders near their
 * restaurant and reports them once the courier moves away.
 */
package com.bridetra.kurye;

import app.courier.bridge.FusedLocationCallback;
import app.courier.bridge.InactiveStopTask;
import app.courier.bridge.LocationCallbacks;
import app.courier.bridge.LocationListenerAdapter;
import app.courier.bridge.NotificationChannels;
import app.location.service.LocationTask;

import compat.OsCompat;

import H.i_2;

import J.p_2;

import K.x;

import V.b_2;

import Y.a_2;
import Y.h_2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.WorkSource;

import c0.j_2;
import c0.n_2;

import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundLocationService extends Service {
    public static final int INIT_MARKER;

    /**
     * Holds the trimmed, lower-cased status; any value other than "pasif" counts as an active
     * shift in onTaskRemoved and setCourierStatus.
     */
    public volatile String courierStatus = "pasif";
    /**
     * Last text posted to the notification; updateNotification compares against it so identical
     * text is not posted again.
     */
    public String notificationText = "GPS konumu bekleniyor.";
    /**
     * Created lazily by acquireWakeLock and not reference counted, so a single release in
     * stopTracking frees it however many times it was acquired.
     */
    public PowerManager.WakeLock wakeLock;
    public b_2 locationClient;
    public LocationManager locationManager;

    /**
     * Best usable fix so far, taken from last-known providers, the stored pending fix, or a copy
     * made in onLocationUpdate.
     */
    public Location lastLocation;
    /**
     * Written only by handleServerReason for a "same_coordinate" reply, which also resets
     * retryAfterElapsedMs to 0.
     */
    public Location lastSentLocation;
    public volatile long retryAfterElapsedMs;
    public volatile boolean locationPending;
    /**
     * Blocks overlapping requestFreshLocation calls; in this class it is cleared again only when
     * the request throws SecurityException.
     */
    public volatile boolean requestPending;
    /**
     * Set once listeners are registered so repeated start commands do not register them twice;
     * stopTracking clears it so the next start registers again.
     */
    public volatile boolean locationStarted;
    public volatile boolean ordersRequestPending;
    public volatile long ordersRequestedAt;
    /**
     * The "kurye_state" file, also read by BootReceiver; it holds shift_active, courier_status,
     * has_active_order and the four pending_location_* keys.
     */
    public SharedPreferences prefs;
    public Handler handler;

    /**
     * The listener instances are kept in fields so stopTracking can unregister the exact same
     * objects that onStartCommand registered.
     */
    public final LocationListenerAdapter locationListener = new LocationListenerAdapter(this);
    public final FusedLocationCallback fusedCallback = new FusedLocationCallback(this);
    public final LocationTask locationTick = new LocationTask(7, this);

    static {
        INIT_MARKER = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationClient = new b_2(this, b_2.j, I.b_2.a, I.f_2.b);
        prefs = getSharedPreferences("kurye_state", MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
        // Must run after prefs is assigned, because restoreState returns at once while prefs is
        // null.
        restoreState();
        // From API 26 a notification needs a channel, so the channel is created before
        // startForeground posts anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OsCompat.prepareChannelApi();
            NotificationChannel channel = NotificationChannels.createOrderAlertChannel(getString(R.string.notification_channel_name));
            OsCompat.silenceChannel(channel);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service that the system recreates receives a null intent, so a null
        // intent is treated as a start request.
        String action = intent == null ? "com.bridetra.kurye.action.START_LOCATION" : intent.getAction();
        // The stop action tears tracking down and returns START_NOT_STICKY so the system does not
        // recreate the service.
        if ("com.bridetra.kurye.action.STOP_LOCATION".equals(action)) {
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Called on every start command with id 42, the same id updateNotification uses, so later
        // text updates replace this foreground notification.
        startForeground(42, buildNotification(notificationText));
        // Runs on every start, which renews the wake lock's 10-minute timeout.
        acquireWakeLock();
        if (!locationStarted) {
            if (!hasLocationPermission()) {
                updateNotification("Konum izni yok; uygulama ayarlar\u0131n\u0131 kontrol edin.");
            } else {
                locationStarted = true;

                if (hasLocationPermission() && locationManager != null) {
                    Location best = null;
                    try {
                        best = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (IllegalArgumentException | SecurityException ignored) {
                    }
                    // With a null current value this returns a copy of the GPS fix only if it is
                    // usable, otherwise null; the network fix then competes with that result.
                    best = pickBetterLocation(null, best);
                    try {
                        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        best = pickBetterLocation(best, networkLocation);
                    } catch (IllegalArgumentException | SecurityException ignored) {
                    }
                    lastLocation = best;
                } else {
                    lastLocation = null;
                }
                // Fall back to the stored fix when it is recent enough.
                if (lastLocation == null && prefs != null) {
                    long pendingAt = prefs.getLong("pending_location_time", 0);
                    // The stored fix is measured in wall-clock time: stored 60 s ago it is kept,
                    // stored 100 s ago (over 90000 ms) or with no time stored it is cleared.
                    if (pendingAt <= 0 || System.currentTimeMillis() - pendingAt > 90000) {
                        clearPendingLocation();
                    } else {
                        try {
                            Location pendingLocation = new Location("pending");
                            // A missing or malformed coordinate makes parseDouble throw, which the
                            // RuntimeException handler below turns into clearing the stored entry.
                            pendingLocation.setLatitude(Double.parseDouble(prefs.getString("pending_location_lat", "")));
                            pendingLocation.setLongitude(Double.parseDouble(prefs.getString("pending_location_lng", "")));
                            pendingLocation.setAccuracy(prefs.getFloat("pending_location_accuracy", 0));
                            pendingLocation.setTime(pendingAt);
                            // Stamping the fix with the current elapsed time makes
                            // isUsableLocation's 60-second age check pass; freshness is already
                            // limited by the 90-second wall-clock check above.
                            pendingLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                            if (isUsableLocation(pendingLocation)) {
                                lastLocation = pendingLocation;
                            }
                        } catch (RuntimeException ignored) {
                            clearPendingLocation();
                        }
                    }
                }
                if (locationClient != null && hasLocationPermission()) {
                    x.a("intervalMillis must be greater than or equal to 0", 8000L >= 0L);
                    h_2.a(100);
                    x.a("minUpdateIntervalMillis must be greater than or equal to 0, or IMPLICIT_MIN_UPDATE_INTERVAL",
                            5000L == -1L || 5000L >= 0L);
                    // The minimum update interval resolves to min(5000, 8000) = 5000 ms, and the
                    // argument guarded by -1L == -1L always resolves to 8000 ms.
                    LocationRequest request = new LocationRequest(100, 8000L,
                            5000L == -1L ? 8000L : Math.min(5000L, 8000L),
                            Math.max(0L, 8000L), Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0F, false,
                            -1L == -1L ? 8000L : -1L, 0, 0, false, new WorkSource(null), null);
                    try {
                        locationClient.e(request, fusedCallback, Looper.getMainLooper());
                        // One-off read of the last known fused location.
                        J.i_2 lastLocationCall = new J.i_2();
                        lastLocationCall.b = true;
                        lastLocationCall.d = q0.e_2.c;
                        lastLocationCall.c = 2414;
                        n_2 lastLocationTask = locationClient.c(0, lastLocationCall.a());
                        lastLocationTask.d(j_2.a, new LocationCallbacks(this, 0));
                        requestFreshLocation();
                    } catch (SecurityException ignored) {
                        updateNotification("Konum izni yok; uygulama ayarlar\u0131n\u0131 kontrol edin.");
                    }
                }
                // Platform GPS and network updates are requested in addition to the fused updates,
                // every 8000 ms with no minimum distance, each in its own try so a missing
                // provider does not block the other.
                if (locationManager != null) {
                    try {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                8000L,
                                0,
                                locationListener,
                                Looper.getMainLooper());
                    } catch (IllegalArgumentException | SecurityException ignored) {
                    }
                    try {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                8000L,
                                0,
                                locationListener,
                                Looper.getMainLooper());
                    } catch (IllegalArgumentException | SecurityException ignored) {
                    }
                }
            }
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing first ensures that repeated start commands leave only one pending run of
        // locationTick.
        handler.removeCallbacks(locationTick);
        handler.post(locationTick);
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Reloads courierStatus from prefs before deciding on a restart.
        restoreState();
        String status = courierStatus;
        // A restart is scheduled when shift_active is true, or prefs is absent, and the status is
        // not "pasif"; for example, shift_active true with status " Aktif " normalizes to "aktif"
        // and schedules it.
        boolean shiftActive = (prefs == null || prefs.getBoolean("shift_active", false))
                && !"pasif".equals(status == null ? "" : status.trim().toLowerCase(Locale.ROOT));
        if (shiftActive) {
            Intent restart = new Intent(getApplicationContext(), BackgroundLocationService.class);
            restart.setAction("com.bridetra.kurye.action.START_LOCATION");
            // FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT
            // reuses any matching PendingIntent with this request code.
            PendingIntent pending = PendingIntent.getService(
                    getApplicationContext(),
                    43,
                    restart,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                // The wake-up alarm fires about one second later in elapsed time and, through
                // setAndAllowWhileIdle, may fire even in Doze, restarting the service with the
                // start action.
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000L,
                        pending);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        // Destruction runs the same teardown as the stop action, so listeners and the wake lock do
        // not outlive the service.
        stopTracking();
        super.onDestroy();
    }

    /**
     * Returns early while a request is in flight, without a location client, or without
     * permission; otherwise it marks the request pending and posts InactiveStopTask with selector
     * 1 to run 8000 ms later.
     */
    public final void requestFreshLocation() {
        if (locationClient == null || requestPending || !hasLocationPermission()) {
            return;
        }
        requestPending = true;
        if (handler != null) {
            handler.postDelayed(new InactiveStopTask(this, 1), 8000L);
        }
        updateNotification("Telefondan g\u00fcncel konum isteniyor.");
        h_2.a(100);
        a_2 request = new a_2(0L, 2, 100, 7000L, false, 0, new WorkSource(null), null);
        A0.c_2 token = new A0.c_2(12);
        try {
            n_2 task = locationClient.d(request, token);
            p_2 mainExecutor = j_2.a;
            // Three LocationCallbacks instances with selectors 1, 2 and 3 are attached to the same
            // task; the catch below resets requestPending so a later call can retry.
            task.d(mainExecutor, new LocationCallbacks(this, 1));
            task.c(mainExecutor, new LocationCallbacks(this, 2));
            task.a(new LocationCallbacks(this, 3));
        } catch (SecurityException ignored) {
            requestPending = false;
            updateNotification("Konum izni yok; uygulama ayarlar\u0131n\u0131 kontrol edin.");
        }
    }

    public final void stopTracking() {
        // Cleared first so a following start command registers every listener again.
        locationStarted = false;
        try {
            // Releasing a lock that is not held throws, hence the isHeld check; any other runtime
            // failure is ignored so teardown continues.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException ignored) {
        }
        if (locationClient != null) {
            // Unregister the fused callback by its listener key.
            String listenerType = Y.c_2.class.getSimpleName();
            x.f(fusedCallback, "Listener must not be null");
            x.d(listenerType, "Listener type must not be empty");
            // Unregistration is keyed by fusedCallback together with the simple class name of
            // Y.c_2.
            locationClient.b(new J.f_2(fusedCallback, listenerType), 2418).e(V.e_2.c, i_2.d);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (handler != null) {
            handler.removeCallbacks(locationTick);
        }
        // Passing true also removes the notification with id 42.
        stopForeground(true);
    }

    /**
     * Unusable fixes are dropped; if they carry an accuracy, the rounded value is shown, for
     * example 150.4 m appears as 150 m.
     */
    public final void onLocationUpdate(Location location) {
        if (!isUsableLocation(location)) {
            if (location != null && location.hasAccuracy()) {
                updateNotification("GPS do\u011frulu\u011fu bekleniyor: " + Math.round(location.getAccuracy()) + " m");
            }
            return;
        }
        // The copy keeps lastLocation independent of the caller's object.
        location = new Location(location);
        lastLocation = location;
        if (prefs != null && isUsableLocation(location)) {
            // The time is stored as wall-clock getTime, which onStartCommand later compares with
            // currentTimeMillis against the 90-second limit; apply writes asynchronously.
            prefs.edit()
                    .putString("pending_location_lat", Double.toString(location.getLatitude()))
                    .putString("pending_location_lng", Double.toString(location.getLongitude()))
                    .putFloat("pending_location_accuracy", location.getAccuracy())
                    .putLong("pending_location_time", location.getTime())
                    .apply();
        }
        updateNotification("Konum al\u0131nd\u0131: " + Math.round(location.getAccuracy()) + " m");
    }

    /**
     * An unusable candidate always loses, and a usable one beats a null or unusable current fix;
     * otherwise a fix more than 10 s newer wins, one more than 10 s older loses, and within that
     * window the more accurate fix wins or a newer one at most 10 m worse. Example: current 20 m,
     * candidate 28 m and 3 s newer gives 8 ≤ 10, so the candidate wins; at 35 m the gap is 15 and
     * current stays. A chosen candidate is always returned as a copy.
     */
    public static Location pickBetterLocation(Location current, Location candidate) {
        if (isUsableLocation(candidate)) {
            if (current == null || !isUsableLocation(current)) {
                return new Location(candidate);
            }
            long deltaNanos = candidate.getElapsedRealtimeNanos() - current.getElapsedRealtimeNanos();
            long tenSeconds = 10L * 1000000000L;
            if (deltaNanos > tenSeconds) {
                return new Location(candidate);
            }
            if (deltaNanos < -tenSeconds) {
                return current;
            }
            float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
            if (accuracyDelta < 0) {
                return new Location(candidate);
            }
            if (deltaNanos > 0 && accuracyDelta <= 10f) {
                return new Location(candidate);
            }
        }
        return current;
    }

    /**
     * A fix is usable only when its accuracy lies in (0, 100] metres, so 100.0 passes and 100.1
     * fails; it must also be at most 60 s old by elapsed realtime and have finite coordinates
     * within ±90 and ±180. A negative age from a future timestamp is clamped to 0 and counts as
     * fresh.
     */
    public static boolean isUsableLocation(Location location) {
        if (location == null || !location.hasAccuracy() || location.getAccuracy() <= 0f || location.getAccuracy() > 100f) {
            return false;
        }
        long ageMs = Math.max(0L, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L);
        if (ageMs > 60000L) {
            return false;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        return !Double.isInfinite(lat) && !Double.isNaN(lat)
                && !Double.isInfinite(lng) && !Double.isNaN(lng)
                && lat >= -90 && lat <= 90
                && lng >= -180 && lng <= 180;
    }

    /**
     * Either fine or coarse permission is enough to start tracking.
     */
    public final boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null or blank status keeps the previous status; the result is persisted for restarts and
     * BootReceiver. Example: "  PASIF " becomes "pasif", shift_active is stored as false and
     * InactiveStopTask with selector 0 is posted.
     */
    public final void setCourierStatus(String status, boolean hasOrder) {
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            normalized = courierStatus;
        }
        courierStatus = normalized;
        boolean shiftActive = !"pasif".equals(normalized);
        if (prefs != null) {
            prefs.edit()
                    .putBoolean("shift_active", shiftActive)
                    .putString("courier_status", normalized)
                    .putBoolean("has_active_order", hasOrder)
                    .apply();
        }
        if (!shiftActive && handler != null) {
            handler.post(new InactiveStopTask(this, 0));
        }
    }

    public final void restoreState() {
        if (prefs == null) {
            return;
        }
        // When courier_status was never stored, the default follows shift_active: "aktif" if it is
        // true, otherwise "pasif".
        String status = prefs.getString("courier_status",
                prefs.getBoolean("shift_active", false) ? "aktif" : "pasif");
        courierStatus = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        prefs.getBoolean("has_active_order", false);
    }

    /**
     * A "courier_passive" reply switches to "pasif" and returns before anything else; every other
     * reason clears the stored pending fix, and "same_coordinate" also records sentLocation under
     * the instance lock.
     */
    public final void handleServerReason(JSONObject response, Location sentLocation) {
        String reason = response.optString("reason", "");
        if ("courier_passive".equals(reason)) {
            setCourierStatus("pasif", false);
            return;
        }
        clearPendingLocation();
        if ("same_coordinate".equals(reason)) {
            synchronized (this) {
                lastSentLocation = sentLocation;
                SystemClock.elapsedRealtime();
            }
            retryAfterElapsedMs = 0L;
            updateNotification("Ayn\u0131 koordinat tekrar g\u00f6nderilmedi.");
        }
    }

    /**
     * For each ASSIGNED order with an id and finite restaurant coordinates, a position within 100
     * m sets pickup_visited_<id>. At 250 m or more with that flag set, a two-step POST runs: the
     * courier token is exchanged for a token, which then authorizes sending restaurant_id,
     * platform and order_id. Between 100 and 250 m nothing changes. Example: 80 m flags the order,
     * and a later call at 300 m reports it. The network calls block the calling thread.
     */
    public final void markPickupVisits(String token, JSONArray orders, Location location) {
        if (orders == null || prefs == null) {
            return;
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null || !"ASSIGNED".equalsIgnoreCase(order.optString("status"))) {
                continue;
            }
            String id = order.optString("id").trim();
            JSONObject restaurant = order.optJSONObject("restaurant_location");
            if (id.isEmpty() || restaurant == null) {
                continue;
            }
            double lat = restaurant.optDouble("lat", Double.NaN);
            double lng = restaurant.optDouble("lng", Double.NaN);
            if (Double.isInfinite(lat) || Double.isNaN(lat) || Double.isInfinite(lng) || Double.isNaN(lng)) {
                continue;
            }
            float[] result = new float[1];
            // location must not be null; distanceBetween writes the distance in metres into
            // result[0].
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, result);
            String key = "pickup_visited_" + id;
            if (result[0] <= 100f) {
                prefs.edit().putBoolean(key, true).apply();
                continue;
            }
            if (result[0] >= 250f && prefs.getBoolean(key, false)) {
                // Report the order as on the way once the courier has left the pickup point.
                boolean sent = false;
                HttpURLConnection auth = null;
                HttpURLConnection send = null;
                try {
                    auth = (HttpURLConnection) new URL("https://courier.example/api/ws_auth_token.php").openConnection();
                    auth.setRequestMethod("POST");
                    auth.setConnectTimeout(10000);
                    auth.setReadTimeout(10000);
                    auth.setRequestProperty("Authorization", "Bearer " + token);
                    auth.setRequestProperty("X-Courier-Token", token);
                    if (auth.getResponseCode() >= 200 && auth.getResponseCode() < 300) {
                        JSONObject authResponse = new JSONObject(readResponse(auth));
                        String authToken = authResponse.optString("token").trim();
                        if (!authToken.isEmpty()) {
                            JSONObject body = new JSONObject();
                            body.put("restaurant_id", order.optString("restaurant_id"));
                            body.put("platform", order.optString("platform"));
                            body.put("order_id", order.optString("id"));
                            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

                            send = (HttpURLConnection) new URL("https://api.courier.example/app/onTheWay").openConnection();
                            send.setRequestMethod("POST");
                            send.setConnectTimeout(10000);
                            send.setReadTimeout(10000);
                            send.setDoOutput(true);
                            send.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            send.setRequestProperty("Authorization", "Bearer " + authToken);
                            try (OutputStream outputStream = send.getOutputStream()) {
                                outputStream.write(payload);
                            }
                            sent = send.getResponseCode() >= 200 && send.getResponseCode() < 300;
                        }
                    }
                } catch (Exception ignored) {
                    sent = false;
                } finally {
                    if (auth != null) {
                        auth.disconnect();
                    }
                    if (send != null) {
                        send.disconnect();
                    }
                }
                // The flag is removed only after a 2xx reply, so a successful report is not sent
                // again.
                if (sent) {
                    prefs.edit().remove(key).apply();
                }
            }
        }
    }

    /**
     * Reads the body as UTF-8 and joins lines without separators, which is enough for the JSON
     * parsed here; it is called only after a 2xx code.
     */
    public static String readResponse(HttpURLConnection connection) throws IOException {
        InputStream input = connection.getInputStream();
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * All four keys are removed in one edit so no partial stored fix is left for onStartCommand to
     * parse.
     */
    public final void clearPendingLocation() {
        if (prefs != null) {
            prefs.edit()
                    .remove("pending_location_lat")
                    .remove("pending_location_lng")
                    .remove("pending_location_accuracy")
                    .remove("pending_location_time")
                    .apply();
        }
    }

    /**
     * The lock is created once and each call re-acquires it with a 600000 ms timeout; because it
     * is not reference counted, acquires do not stack. Failures are ignored so a start command
     * does not fail.
     */
    public final void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            getPackageName() + ":courier-location");
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null) {
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent. Example:
     * level 37 with scale 50 gives round(74.0) = 74, clamped to 0..100; -1 means unavailable.
     */
    public final int getBatteryPercent() {
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return Math.max(0, Math.min(100, Math.round(level * 100f / scale)));
    }

    /**
     * Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent across rebuilds, and setOngoing keeps the notification from being swiped
     * away.
     */
    public final Notification buildNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = OsCompat.newForegroundBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_status_notification)
                .setContentTitle("Kurye konumu aktif")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        return builder.build();
    }

    /**
     * Skips null or unchanged text to avoid needless reposts, and uses id 42 so the foreground
     * notification is replaced rather than duplicated.
     */
    public final void updateNotification(String text) {
        if (text == null || text.equals(notificationText)) {
            return;
        }
        notificationText = text;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(42, buildNotification(text));
        }
    }
}
