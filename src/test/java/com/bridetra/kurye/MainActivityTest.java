package com.bridetra.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.courier.bridge.ApiTaskRunnable;
import app.courier.bridge.WebBridge;
import app.util.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends KuryeTestBase {

    private MainActivity activity;

    /**
     * setup() runs create, start and resume, so the version check begins on launch.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return activity;
    }

    private WebView mainScreen() {
        launch();
        // The activity turns active only after the version check passes; the WebView is the first
        // child of the content view's first child.
        await(() -> activity.active);
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private WebBridge bridge() {
        // Launches the activity and returns the object the page calls, so each test acts as the
        // page would.
        return (WebBridge) shadowOf(mainScreen()).getJavascriptInterface("KuryeAndroid");
    }

    private SharedPreferences state() {
        return app.getSharedPreferences("kurye_state", 0);
    }

    private static AlertDialog awaitDialog(String title) {
        // Matches on title so that an earlier dialog still showing does not satisfy the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as starting an activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherReachesMainScreenWithPageAndBridgeThenChecksPermissions() {
        // An active shift without location permission leads to the location permission dialog
        // right after the main screen.
        state().edit().putBoolean("shift_active", true).commit();
        WebView page = mainScreen();
        assertEquals("file:///android_asset/app.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("KuryeAndroid") instanceof WebBridge);
        assertEquals("Konum izni gerekli", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void oldVersionGetsBlockingUpdateDialogWhoseButtonOpensUpdateUrl() {
        // A minimum above the app's version code blocks the app: the main screen never becomes
        // active.
        api.minimumVersionCode = 13;
        launch();
        AlertDialog dialog = awaitDialog("Uygulama güncel değil");
        assertFalse(activity.active);
        press(dialog);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(api.updateUrl, view.getDataString());
    }

    @Test
    public void latestVersionAboveAppStillOpensMainScreen() {
        // Only the minimum blocks; a newer latest version alone shows no dialog.
        api.latestVersionCode = 13;
        mainScreen();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedVersionCheckShowsErrorDialogWhoseButtonChecksAgain() throws Exception {
        String served = System.getProperty("kurye.api");
        whileApiDown(() -> {
            launch();
            AlertDialog down = awaitDialog("Sürüm kontrolü yapılamadı");
            // A failed check clears the started flag so the dialog button can run it again.
            assertFalse(activity.versionCheckStarted);
            // A reply that is not 2xx takes the same branch.
            System.setProperty("kurye.api", served + "/yok");
            // Cleared so awaitDialog waits for the new dialog, not the one already showing.
            ShadowAlertDialog.reset();
            press(down);
            awaitDialog("Sürüm kontrolü yapılamadı");
            // Back at the working API, the next press passes the check and opens the main screen.
            System.setProperty("kurye.api", served);
            press(ShadowAlertDialog.getLatestAlertDialog());
            await(() -> activity.active);
        });
    }

    @Test
    public void bundledPageStaysInWebViewAndOtherLinksOpenElsewhere() {
        WebView page = mainScreen();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false keeps the bundled page inside the WebView; true means the activity handled the
        // link by starting a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/app.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://harita.example/yol"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://harita.example/yol", view.getDataString());
    }

    @Test
    public void shiftFromPageStoresStateAndStartsThenStopsTracking() {
        grantLocation();
        WebBridge bridge = bridge();
        // Stores the token as the session key, marks the shift active with status "aktif" and
        // starts tracking.
        bridge.startShift(courier.token);
        await(() -> state().getBoolean("shift_active", false));
        assertEquals(courier.token, SessionStore.getSessionKey(app));
        assertEquals("aktif", state().getString("courier_status", ""));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.bridetra.kurye.action.START_LOCATION", start.getAction());

        // Clears the shift flag and sends the stop action to the same service.
        bridge.stopShift();
        await(() -> !state().getBoolean("shift_active", true));
        assertEquals("com.bridetra.kurye.action.STOP_LOCATION", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void stateSyncActsOnlyWhenTheShiftFlips() {
        grantLocation();
        WebBridge bridge = bridge();
        // Status is trimmed and lower-cased; true is stored as has_active_order.
        bridge.syncCourierState(" AKTIF ", true, courier.token);
        await(() -> activity.isShiftActive());
        assertTrue(state().getBoolean("has_active_order", false));
        assertEquals("com.bridetra.kurye.action.START_LOCATION", shadowOf(app).getNextStartedService().getAction());
        // Same state again, and a blank status that keeps the stored one: nothing starts.
        bridge.syncCourierState("aktif", false, courier.token);
        bridge.syncShiftState("  ", courier.token);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("aktif", state().getString("courier_status", ""));

        // A passive status ends the shift and stores the new key.
        bridge.syncShiftState("pasif", "yeni-anahtar");
        await(() -> !activity.isShiftActive());
        assertEquals("yeni-anahtar", SessionStore.getSessionKey(app));
        assertEquals("com.bridetra.kurye.action.STOP_LOCATION", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void startShiftWithoutLocationAsksForPermissionsAndStartsOnGrant() {
        WebBridge bridge = bridge();
        bridge.startShift(courier.token);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The permissions the activity asked for in a single request, including notifications
        // alongside location.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNull(shadowOf(app).getNextStartedService());
        grantLocation();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so each asked permission
        // counts as granted and tracking starts.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertEquals("com.bridetra.kurye.action.START_LOCATION", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pageHelpersShowToastAndClearToken() {
        WebBridge bridge = bridge();
        MainActivity.storeAuthToken(activity, courier.token);
        // The toast is posted to the main looper, hence the idle before reading it.
        bridge.toast("Merhaba");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());
        // Clearing leaves an empty session key rather than removing it.
        bridge.clearAuthToken();
        assertEquals("", SessionStore.getSessionKey(app));
    }

    @Test
    public void pushRegistrationPostsMessagingTokenAndKeepsIt() {
        WebBridge bridge = bridge();
        // The padded courier token authorises the request; the value kept locally must match what
        // the API recorded for the courier.
        bridge.registerPushToken(" " + courier.token + " ");
        await(() -> state().getString("push_token", null) != null);
        assertEquals(courier.pushToken, state().getString("push_token", null));
        assertFalse(courier.pushToken.isEmpty());
    }

    @Test
    public void blankOrRefusedPushTokenIsNotKept() {
        WebBridge bridge = bridge();
        bridge.registerPushToken("   ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The argument is kept as the session key as given, blanks included, but no push token is
        // stored.
        assertEquals("   ", SessionStore.getSessionKey(app));
        assertNull(state().getString("push_token", null));
        // An unknown courier token gets 401, so nothing is kept.
        new ApiTaskRunnable(app, "push-anahtari", "bilinmeyen").run();
        assertNull(state().getString("push_token", null));
    }

    @Test
    public void pendingOrderAlertsGoToServiceOrClearTheQueue() {
        WebBridge bridge = bridge();
        String orders = "[{\"id\":\"7\",\"title\":\"Yeni paket\"}]";
        // Valid JSON goes to the order-alert service unchanged, under the sync action.
        bridge.syncPendingOrderAlerts(orders);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.bridetra.kurye.action.SYNC_ORDER_ALERTS", sync.getAction());
        assertEquals(orders, sync.getStringExtra("alerts_json"));

        // Input that does not parse stops the service and empties the stored queue to "[]".
        bridge.syncPendingOrderAlerts("bozuk");
        assertEquals(OrderAlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("[]", app.getSharedPreferences("courier_order_alert_queue", 0).getString("pending_alerts", null));
    }

    @Test
    public void permissionDialogsOpenTheirSettingsOneAtATime() {
        state().edit().putBoolean("shift_active", true).commit();
        mainScreen();
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        // A check while the location dialog is still up must not stack a second dialog.
        activity.checkPermissionsOnResume();
        assertEquals(location, ShadowAlertDialog.getLatestAlertDialog());
        press(location);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The location dialog's button opens this app's details screen in system settings.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        grantLocation();
        location.dismiss();
        // With location granted, the next check moves on to battery optimisation.
        activity.checkPermissionsOnResume();
        AlertDialog battery = awaitDialog("Pil optimizasyonu açık");
        press(battery);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        battery.dismiss();
        // With optimisation ignored, the last check asks for the full-screen notification
        // permission.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowAlertDialog.reset();
        activity.checkPermissionsOnResume();
        press(awaitDialog("Tam ekran bildirim izni gerekli"));
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
