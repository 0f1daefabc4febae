package com.bridetra.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import app.courier.bridge.LocationUploader;

import courier.api.CourierApiServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class BackgroundLocationServiceTest extends KuryeTestBase {

    /**
     * Action used by the start intent here and expected back from the restart alarm and the boot
     * receiver.
     */
    private static final String START = "com.bridetra.kurye.action.START_LOCATION";

    /**
     * Set by created() and used later by startCommand, withIntent and destroy, so each test must
     * build its service through created() or tracking().
     */
    private ServiceController<BackgroundLocationService> controller;

    private SharedPreferences state() {
        // The same preferences file the service and activity read; mode 0 is the private mode.
        return app.getSharedPreferences("kurye_state", 0);
    }

    /**
     * Writes the three keys the tick filters check; commit() rather than apply() so the service
     * sees them at once.
     */
    private void signIn(String status) {
        state().edit().putString("auth_token", courier.token).putBoolean("shift_active", true)
                .putString("courier_status", status).commit();
    }

    private BackgroundLocationService created() {
        // Only onCreate runs here, so no foreground notification or location listener exists until
        // startCommand is called.
        controller = Robolectric.buildService(BackgroundLocationService.class, new Intent(START)).create();
        return controller.get();
    }

    private BackgroundLocationService tracking() {
        signIn("aktif");
        grantLocation();
        created();
        // Flags 0 and start id 1; start id 2 is used later for the stop command so the two calls
        // stay distinct.
        return controller.startCommand(0, 1).get();
    }

    /**
     * Time and elapsed-realtime are stamped with now so the fix counts as fresh;
     * usableAndBetterLocationBounds shows a fix goes stale after 60 s.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void deliver(Location location) {
        // Hands the fix to every listener registered with the shadow LocationManager, as the
        // platform would.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private static void tick(long seconds) {
        // Advances the main looper's fake clock, running every task that falls due in that span,
        // such as the service's repeating tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String notificationText() {
        // Notification id 42 is the one the service posts; "android.text" is the key Notification
        // uses for its body text.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42)
                .extras.getCharSequence("android.text").toString();
    }

    @Test
    public void trackingUploadsFixesWithBatterySpeedAndBearing() throws Exception {
        // Sticky so the service can read it later: level 37 over scale 50 is reported as 37 * 100
        // / 50 = 74 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        BackgroundLocationService service = tracking();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Location location = fix(41.0082, 28.9784, 10f);
        location.setSpeed(5.5f);
        location.setBearing(90f);
        deliver(location);
        // Eight seconds is enough for the next location tick to run and start an upload on a
        // background thread.
        tick(8);
        // Waits for the server to record the fix and for the service to clear its in-flight flag,
        // so no upload is still running when the fields are read.
        await(() -> courier.fixes.size() == 1 && !service.locationPending);
        JSONObject sent = courier.fixes.get(0);
        assertEquals(41.0082, sent.getDouble("lat"), 1e-9);
        assertEquals(74, sent.getInt("battery_level"));
        assertEquals(5.5, sent.getDouble("speed"), 1e-6);
        assertEquals(90, sent.getDouble("bearing"), 1e-6);
        assertTrue(sent.getBoolean("heartbeat"));
        assertEquals("Konum gönderildi: 10 m", notificationText());

        LocationManager manager = app.getSystemService(LocationManager.class);
        // With both providers off, the service reports that it asks for the current fix directly
        // instead of waiting for updates.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Güncel konum doğrudan isteniyor.", notificationText());
    }

    @Test
    public void skippedRepliesTakeTheirBranches() {
        // The first upload makes the fix the last sent one, which the next tick compares against.
        BackgroundLocationService service = tracking();
        deliver(fix(41.0082, 28.9784, 10f));
        tick(8);
        await(() -> courier.fixes.size() == 1 && !service.locationPending);
        // The same coordinate again is skipped by the server and remembered as sent.
        tick(8);
        await(() -> "Aynı koordinat tekrar gönderilmedi.".equals(service.notificationText));
        // A skipped coordinate is not an error, so no retry delay is set.
        assertEquals(0L, service.retryAfterElapsedMs);
        // A passive courier is switched off and the service stops.
        courier.status = "pasif";
        // The server status changes first; tick(1) plus tick(7) keeps the 8 s spacing while the
        // new fix is delivered between them.
        tick(1);
        deliver(fix(41.0086, 28.9784, 10f));
        tick(7);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("pasif", service.courierStatus);
        // Passive status also clears the shift flag, so a reboot or task removal will not restart
        // tracking.
        assertFalse(state().getBoolean("shift_active", true));
    }

    @Test
    public void rejectedOrFailedUploadWaitsEightSeconds() throws Exception {
        signIn("aktif");
        BackgroundLocationService service = created();
        // Latitude 95 is out of range, so the API answers 422 and nothing is stored; the uploader
        // is run inline, on the test thread.
        new LocationUploader(service, 95.0, 28.9784, fix(41.0082, 28.9784, 10f), courier.token).run();
        assertEquals("Sunucu konumu reddetti: HTTP 422", service.notificationText);
        // Both a rejection and a failed connection push the next attempt 8000 ms past the current
        // elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 8000L, service.retryAfterElapsedMs);
        assertTrue(courier.fixes.isEmpty());

        service.retryAfterElapsedMs = 0L;
        // Set by hand to show that a failed upload clears the in-flight flag too.
        service.locationPending = true;
        whileApiDown(new LocationUploader(service, 41.0, 29.0, fix(41.0, 29.0, 10f), courier.token));
        assertEquals("Sunucu bağlantısı kurulamadı.", service.notificationText);
        assertEquals(SystemClock.elapsedRealtime() + 8000L, service.retryAfterElapsedMs);
        assertFalse(service.locationPending);
    }

    @Test
    public void stopActionAndDestroyTearTrackingDown() {
        BackgroundLocationService service = tracking();
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertTrue(service.wakeLock.isHeld());
        // STOP_LOCATION as a start command removes the update listeners, releases the wake lock
        // and stops the service.
        controller.withIntent(new Intent("com.bridetra.kurye.action.STOP_LOCATION")).startCommand(0, 2);
        assertOnlyCurrentFixRequestsLeft(manager);
        assertFalse(service.wakeLock.isHeld());
        assertFalse(service.locationStarted);
        assertTrue(shadowOf(service).isStoppedBySelf());

        BackgroundLocationService second = tracking();
        // Destroying without a stop command must release the same resources.
        controller.destroy();
        assertOnlyCurrentFixRequestsLeft(manager);
        assertFalse(second.wakeLock.isHeld());
    }

    /** The one-shot current-fix requests are the platform's own and end by themselves. */
    private static void assertOnlyCurrentFixRequestsLeft(LocationManager manager) {
        for (Object listener : shadowOf(manager).getLocationUpdateListeners())
            assertEquals("CurrentLocationTransport", listener.getClass().getSimpleName());
    }

    @Test
    public void ordersFromTickMarkPickupAndReportLeavingIt() {
        // Restaurant 0.0004 degrees of latitude north of the first fix, about 44 m, so the first
        // tick marks the pickup as visited.
        CourierApiServer.Order order = api.addOrder(courier, "55", "ASSIGNED", "r-9", "yemeksepeti", 41.0086, 28.9784);
        BackgroundLocationService service = tracking();
        deliver(fix(41.0082, 28.9784, 10f));
        tick(8);
        await(() -> state().getBoolean("pickup_visited_55", false) && !service.ordersRequestPending);
        assertTrue(state().getBoolean("has_active_order", false));
        // 0.003 degrees north of the restaurant, about 330 m, past the 250 m leave distance.
        deliver(fix(41.0112, 28.9784, 10f));
        // Orders are asked for again 30 s after the last time.
        for (int i = 0; i < 4; i++) {
            tick(8);
            await(() -> !service.locationPending && !service.ordersRequestPending);
        }
        // Leaving the pickup both tells the API the order is on the way and removes the visited
        // flag.
        await(() -> order.onTheWay && !state().contains("pickup_visited_55"));
    }

    @Test
    public void passiveStatusFromOrdersStopsTheService() {
        // The orders reply carries this status, which alone is enough to stop the service.
        courier.status = "pasif";
        BackgroundLocationService service = tracking();
        deliver(fix(41.0082, 28.9784, 10f));
        tick(8);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(state().getBoolean("shift_active", true));
    }

    @Test
    public void restartsAfterTaskRemovalAndBootOnlyDuringShift() {
        signIn("aktif");
        BackgroundLocationService service = created();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        service.onTaskRemoved(new Intent());
        // The alarm's PendingIntent keeps the intent it fires, which must be the start action.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(START, restart.getAction());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver starts the service directly rather than through an alarm.
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());

        state().edit().putBoolean("shift_active", false).commit();
        service.onTaskRemoved(new Intent());
        // With the shift off, neither path schedules or starts anything; the queues are read and
        // emptied by each call, so null means nothing new.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tickFiltersBlockUploads() {
        BackgroundLocationService service = created();
        // A whitespace-only token counts as missing.
        state().edit().putString("auth_token", "  ").commit();
        service.locationTick.run();
        assertEquals("Oturum anahtarı yok; tekrar giriş yapın.", service.notificationText);

        // Status is trimmed and compared without case, so " Pasif " is passive.
        signIn(" Pasif ");
        service.locationTick.run();
        assertEquals("Kurye pasif; konum gönderilmiyor.", service.notificationText);

        signIn("aktif");
        service.lastLocation = fix(41.0, 29.0, 153.6f);
        service.locationTick.run();
        // Accuracy 153.6 m is over the 100 m limit and is shown rounded, as 154 m.
        assertEquals("Konum henüz uygun değil: 154 m", service.notificationText);
        service.lastLocation = fix(95.0, 29.0, 10f);
        service.locationTick.run();
        // Latitude 95 fails the range check although accuracy is fine.
        assertEquals("Konum henüz uygun değil: 10 m", service.notificationText);
        assertFalse(service.locationPending);

        // A kilometre in one second after the last sent fix is not plausible.
        Location sent = fix(41.0, 29.0, 10f);
        // 0.009 degrees of latitude is about 1000 m, covered in 1 s since the last sent fix, so
        // the fix is dropped.
        sent.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 1_000_000_000L);
        service.lastSentLocation = sent;
        service.lastLocation = fix(41.009, 29.0, 10f);
        service.locationTick.run();
        assertFalse(service.locationPending);

        service.lastSentLocation = null;
        // A retry deadline one millisecond ahead still blocks; a deadline equal to now lets the
        // upload start.
        service.retryAfterElapsedMs = SystemClock.elapsedRealtime() + 1;
        service.locationTick.run();
        assertFalse(service.locationPending);
        service.retryAfterElapsedMs = SystemClock.elapsedRealtime();
        service.locationTick.run();
        assertTrue(service.locationPending);
    }

    @Test
    public void usableAndBetterLocationBounds() {
        // Bounds are inclusive: latitude 90, longitude 180 and accuracy exactly 100 m pass.
        assertTrue(BackgroundLocationService.isUsableLocation(fix(90, 180, 100f)));
        assertFalse(BackgroundLocationService.isUsableLocation(fix(41, 29, 100.1f)));
        // Zero accuracy is treated as unknown and rejected.
        assertFalse(BackgroundLocationService.isUsableLocation(fix(41, 29, 0f)));
        assertFalse(BackgroundLocationService.isUsableLocation(fix(41, 180.001, 10f)));
        assertFalse(BackgroundLocationService.isUsableLocation(fix(Double.NaN, 29, 10f)));
        assertFalse(BackgroundLocationService.isUsableLocation(null));
        Location old = fix(41, 29, 10f);
        tick(60);
        // A fix exactly 60 s old is still usable; one millisecond more makes it stale.
        assertTrue(BackgroundLocationService.isUsableLocation(old));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(BackgroundLocationService.isUsableLocation(old));

        Location current = fix(41, 29, 20f);
        Location newer = fix(41, 29, 30f);
        newer.setElapsedRealtimeNanos(current.getElapsedRealtimeNanos() + 3_000_000_000L);
        // Three seconds newer and 10 m less accurate (30 against 20) still wins; at 30.5 m the
        // current fix is kept.
        assertEquals(30f, BackgroundLocationService.pickBetterLocation(current, newer).getAccuracy(), 0f);
        newer.setAccuracy(30.5f);
        assertSame(current, BackgroundLocationService.pickBetterLocation(current, newer));
        newer.setElapsedRealtimeNanos(current.getElapsedRealtimeNanos() + 10_000_000_001L);
        newer.setAccuracy(90f);
        // More than 10 s newer wins even at 90 m.
        assertEquals(90f, BackgroundLocationService.pickBetterLocation(current, newer).getAccuracy(), 0f);
        Location older = fix(41, 29, 5f);
        older.setElapsedRealtimeNanos(current.getElapsedRealtimeNanos() - 10_000_000_001L);
        // More than 10 s older loses even when more accurate; 1 ns older at 5 m wins on accuracy.
        assertSame(current, BackgroundLocationService.pickBetterLocation(current, older));
        older.setElapsedRealtimeNanos(current.getElapsedRealtimeNanos() - 1);
        assertEquals(5f, BackgroundLocationService.pickBetterLocation(current, older).getAccuracy(), 0f);
        // A candidate over 100 m never replaces the current fix.
        assertSame(current, BackgroundLocationService.pickBetterLocation(current, fix(41, 29, 101f)));
        Location copy = BackgroundLocationService.pickBetterLocation(null, current);
        assertEquals(current.getAccuracy(), copy.getAccuracy(), 0f);
        // With no current fix the candidate is returned as a copy, not the same object.
        assertFalse(copy == current);
    }

    @Test
    public void courierStatusAndRestoredStateAreNormalised() {
        BackgroundLocationService service = created();
        // Trimmed and lower-cased; the second argument is stored as has_active_order.
        service.setCourierStatus("  PASIF ", true);
        assertEquals("pasif", service.courierStatus);
        assertFalse(state().getBoolean("shift_active", true));
        assertTrue(state().getBoolean("has_active_order", false));
        // The stop is posted to the main looper, so it happens only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.setCourierStatus(" Aktif ", false);
        // A blank status keeps the previous one instead of overwriting it.
        service.setCourierStatus("   ", false);
        assertEquals("aktif", service.courierStatus);
        assertTrue(state().getBoolean("shift_active", false));

        state().edit().clear().putBoolean("shift_active", true).commit();
        // With no stored status, an active shift restores "aktif" and no shift restores "pasif".
        service.restoreState();
        assertEquals("aktif", service.courierStatus);
        state().edit().clear().commit();
        service.restoreState();
        assertEquals("pasif", service.courierStatus);
        state().edit().putString("courier_status", " MOLA ").commit();
        service.restoreState();
        // A stored status is trimmed and lower-cased on restore.
        assertEquals("mola", service.courierStatus);
    }

    @Test
    public void pickupVisitsAtHundredAndTwoHundredFiftyMetres() throws Exception {
        CourierApiServer.Order order = api.addOrder(courier, "77", "assigned", "r-1", "getir", 41.0, 29.0);
        BackgroundLocationService service = created();
        // Order 78 is delivered and has no restaurant id, so it must never be marked.
        JSONArray orders = new JSONArray().put(new JSONObject().put("id", "77").put("status", "assigned")
                .put("restaurant_id", "r-1").put("platform", "getir")
                .put("restaurant_location", new JSONObject().put("lat", 41.0).put("lng", 29.0)))
                .put(new JSONObject().put("id", "78").put("status", "DELIVERED")
                        .put("restaurant_location", new JSONObject().put("lat", 41.0).put("lng", 29.0)));
        // Degrees of latitude from the restaurant: 0.0009 is about 100 m, 0.00225 about 250 m.
        service.markPickupVisits(courier.token, orders, fix(41.00092, 29.0, 10f));
        // 0.00092 degrees is about 102 m, just outside the 100 m visit radius; 0.00088, about 98
        // m, is inside.
        assertFalse(state().contains("pickup_visited_77"));
        service.markPickupVisits(courier.token, orders, fix(41.00088, 29.0, 10f));
        assertTrue(state().getBoolean("pickup_visited_77", false));
        assertFalse(state().contains("pickup_visited_78"));
        // About 249 m keeps the visit; about 252 m, past 250 m, reports the order on the way and
        // clears the flag.
        service.markPickupVisits(courier.token, orders, fix(41.00224, 29.0, 10f));
        assertTrue(state().getBoolean("pickup_visited_77", false));
        assertFalse(order.onTheWay);
        service.markPickupVisits(courier.token, orders, fix(41.00227, 29.0, 10f));
        assertTrue(order.onTheWay);
        assertFalse(state().contains("pickup_visited_77"));
    }

    @Test
    public void batteryPercentFromStickyBroadcast() {
        BackgroundLocationService service = created();
        // No battery broadcast yet gives -1.
        assertEquals(-1, service.getBatteryPercent());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(74, service.getBatteryPercent());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 0));
        // A zero scale also gives -1 instead of dividing by zero.
        assertEquals(-1, service.getBatteryPercent());
    }
}
