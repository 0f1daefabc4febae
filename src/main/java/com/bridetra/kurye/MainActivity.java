/*
 * The launcher screen. onCreate takes the "kurye_state" preferences and starts the version check;
 * VersionChecker and WebViewSetupTask then show the update or error dialog, or build the WebView
 * whose page drives the shift through WebBridge. While the shift is active, each resume tells the
 * courier what keeps tracking from running, one dialog at a time. The statics are what the bridge
 * tasks call to keep the token and shift state and to start or stop BackgroundLocationService.
 */
package com.bridetra.kurye;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import app.courier.bridge.DialogClickListener;
import app.courier.bridge.VersionChecker;

import compat.OsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * The "kurye_state" file that BackgroundLocationService and BootReceiver share.
     */
    public SharedPreferences prefs;
    /**
     * Set by WebViewSetupTask once the main screen is up; from then on each resume checks
     * permissions.
     */
    public boolean active;
    /**
     * True while a version check runs, so a second one is not started beside it.
     */
    public volatile boolean versionCheckStarted;
    /**
     * The permission dialog on screen, if any; a new one waits until it is gone.
     */
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("kurye_state", MODE_PRIVATE);
        startVersionCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (active) {
            checkPermissionsOnResume();
        }
    }

    public final void startVersionCheck() {
        if (versionCheckStarted) {
            return;
        }
        versionCheckStarted = true;
        new Thread(new VersionChecker(this, 1)).start();
    }

    /**
     * Only while the shift is active: a missing location permission comes first, then battery
     * optimisation, then (API 34+) full-screen intents, each dialog's button handled by
     * DialogClickListener 2, 1 and 3.
     */
    public final void checkPermissionsOnResume() {
        if (!isShiftActive() || (permissionDialog != null && permissionDialog.isShowing())) {
            return;
        }
        if (!hasLocationPermission(this)) {
            showPermissionDialog("Konum izni gerekli",
                    "Vardiya sırasında konumunuzun gönderilebilmesi için uygulama ayarlarından konum iznini verin.", 2);
            return;
        }
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            showPermissionDialog("Pil optimizasyonu açık",
                    "Konum takibinin arka planda durmaması için pil optimizasyonundan bu uygulamayı çıkarın.", 1);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null && !notificationManager.canUseFullScreenIntent()) {
                showPermissionDialog("Tam ekran bildirim izni gerekli",
                        "Sipariş uyarılarının kilit ekranında açılabilmesi için tam ekran bildirim iznini verin.", 3);
            }
        }
    }

    private void showPermissionDialog(String title, String message, int which) {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ayarları Aç", new DialogClickListener(this, which))
                .create();
        permissionDialog.show();
    }

    public final void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    public final boolean isShiftActive() {
        return prefs.getBoolean("shift_active", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isShiftActive() && hasLocationPermission(this)) {
            startLocationService(this);
        }
    }

    /**
     * A null token is kept as "", so SessionStore.getSessionKey never reads null.
     */
    public static void storeAuthToken(MainActivity activity, String token) {
        activity.prefs.edit().putString("auth_token", token == null ? "" : token).apply();
    }

    /**
     * Normalised as BackgroundLocationService.setCourierStatus does: trimmed and lower-cased, a
     * null or blank status keeps the stored one, and every status but "pasif" is an active shift.
     */
    public static boolean saveShiftState(MainActivity activity, String status, boolean hasActiveOrder) {
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            normalized = activity.prefs.getString("courier_status", activity.isShiftActive() ? "aktif" : "pasif");
        }
        boolean shiftActive = !"pasif".equals(normalized);
        activity.prefs.edit()
                .putString("courier_status", normalized)
                .putBoolean("has_active_order", hasActiveOrder)
                .putBoolean("shift_active", shiftActive)
                .apply();
        return shiftActive;
    }

    /**
     * Asks for what is missing of location (and notifications from API 33); with location already
     * granted, tracking starts at once, else onRequestPermissionsResult starts it.
     */
    public static void requestStartupPermissions(MainActivity activity) {
        boolean location = hasLocationPermission(activity);
        List<String> missing = new ArrayList<>();
        if (!location) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
        if (location) {
            startLocationService(activity);
        }
    }

    public static void stopLocationService(MainActivity activity) {
        activity.startService(new Intent(activity, BackgroundLocationService.class)
                .setAction("com.bridetra.kurye.action.STOP_LOCATION"));
    }

    /**
     * The bundled page stays in the WebView (false); any other URL goes to another app (true), or
     * back to the WebView when no app can open it.
     */
    public static boolean openExternalLink(MainActivity activity, String url) {
        if (url == null || url.startsWith("file:///android_asset/")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException noApp) {
            return false;
        }
    }

    private static boolean hasLocationPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void startLocationService(Activity activity) {
        Intent intent = new Intent(activity, BackgroundLocationService.class)
                .setAction("com.bridetra.kurye.action.START_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OsCompat.startForegroundService(activity, intent);
        } else {
            activity.startService(intent);
        }
    }
}
