/*
 * Robolectric tests for the order alert flow. OrderAlertService receives start intents with three
 * actions: add one order, replace the whole queue from a JSON sync, and accept by id. The tests
 * check the service's foreground notification, alarm player, vibration, launched screens and its
 * queue, which is persisted as a JSON array in shared preferences. Other tests cover the static
 * startAlertSafely fallback when a foreground start throws, and OrderAlertActivity accepting
 * orders against the test API server. Within one test, send reuses a single controller so
 * successive intents reach the same service instance.
 */
package com.bridetra.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import courier.api.CourierApiServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class OrderAlertTest extends KuryeTestBase {

    private static final String ADD = "com.bridetra.kurye.action.START_ORDER_ALERT";
    private static final String SYNC = "com.bridetra.kurye.action.SYNC_ORDER_ALERTS";
    private static final String ACCEPT = "com.bridetra.kurye.action.ACCEPT_ORDER_ALERT";

    private ServiceController<OrderAlertService> controller;

    /**
     * Every data source the alarm player sets is reported with a 400 ms duration and no
     * preparation delay, so the shadow player can start it.
     */
    @Before
    public void soundsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /**
     * The service is built and created only on the first call, with that call's intent. Later
     * calls only deliver a start command (flags 0, start id 1) and return that same instance.
     */
    private OrderAlertService send(Intent intent) {
        if (controller == null)
            controller = Robolectric.buildService(OrderAlertService.class, intent).create();
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /**
     * The title is always "Paket " plus the id (for example "Paket 7"), and the branch is fixed,
     * so assertions can predict both.
     */
    private static Intent order(String action, String id) {
        return new Intent(action).putExtra("order_id", id).putExtra("title", "Paket " + id).putExtra("branch", "Kadıköy");
    }

    /**
     * Reads the persisted queue, parsing "[]" when nothing is stored so an absent queue counts as
     * empty.
     */
    private JSONArray queue() throws Exception {
        return new JSONArray(app.getSharedPreferences("courier_order_alert_queue", 0).getString("pending_alerts", "[]"));
    }

    @Test
    public void serviceQueuesOrdersAndRingsTheHead() throws Exception {
        // The first add makes order 7 the head: the notification shows its title, its branch and
        // an accept action, the alarm rings, the device vibrates and the alert screen opens for id
        // 7.
        OrderAlertService service = send(order(ADD, "7"));
        Notification alert = shadowOf(service).getLastForegroundNotification();
        assertEquals("Paket 7", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kadıköy", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Kabul Et", alert.actions[0].title.toString());
        assertTrue(service.alarmPlayer.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderAlertActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("7", screen.getStringExtra("order_id"));

        // A second add appends rather than replacing, giving two queued entries.
        send(order(ADD, "8"));
        assertEquals(2, queue().length());
        // Accepting the head promotes order 8, which takes over the notification and reopens the
        // screen.
        send(new Intent(ACCEPT).putExtra("order_id", "7"));
        assertEquals("Paket 8", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("8", shadowOf(app).getNextStartedActivity().getStringExtra("order_id"));

        // A sync replaces the queue outright: order 8 is gone and only 9, with its JSON title,
        // remains.
        send(new Intent(SYNC).putExtra("alerts_json", "[{\"id\":\"9\",\"title\":\"Paket 9\"}]"));
        assertEquals("Paket 9", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Accepting the last order empties the queue, so the service stops itself, opens
        // MainActivity and drops its alarm player.
        send(new Intent(ACCEPT).putExtra("order_id", "9"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(service.alarmPlayer);
    }

    @Test
    public void failedServiceStartFallsBackToPlainNotification() {
        // Mimics the platform refusing a foreground service start by throwing
        // IllegalStateException.
        Context refusing = new ContextWrapper(app) {
            @Override
            public android.content.ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("arka planda başlatılamaz");
            }
        };
        // When the start of an add fails, a plain notification with id 84 carries the order title
        // and has no actions.
        OrderAlertService.startAlertSafely(refusing, order(ADD, "12").setClass(app, OrderAlertService.class));
        Notification plain = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(84);
        assertEquals("Paket 12", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, plain.actions == null ? 0 : plain.actions.length);

        // A sync whose start fails posts nothing further, so only the earlier notification
        // remains.
        OrderAlertService.startAlertSafely(refusing, new Intent(SYNC).setClass(app, OrderAlertService.class));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void queueRulesForDuplicatesSyncAndHeadChange() throws Exception {
        OrderAlertService service = send(order(ADD, "7"));
        send(order(ADD, "7"));
        assertEquals(1, queue().length());
        MediaPlayer ringing = service.alarmPlayer;

        // Ids come as "id" and are trimmed; blanks and repeats are dropped, first seen kept.
        send(new Intent(SYNC).putExtra("alerts_json", "[{\"id\":\" 7 \"},{\"id\":\"7\"},{\"id\":\"\"},{\"id\":\"3\"}]"));
        // Tracing the sync: " 7 " trims to 7 and is kept, the second 7 is a repeat, the blank id
        // is dropped and 3 is kept, giving [7, 3].
        assertEquals(2, queue().length());
        assertEquals("3", queue().getJSONObject(1).getString("order_id"));
        // The synced entry has no title, so the head takes the default text instead of the earlier
        // "Paket 7".
        assertEquals("Yeni paket atandı", queue().getJSONObject(0).getString("title"));
        // Orders added behind the same head keep the same alarm ringing.
        assertSame(ringing, service.alarmPlayer);

        // Dropping 7 makes 3 the new head, which replaces the player with a new one that is
        // ringing.
        send(new Intent(SYNC).putExtra("alerts_json", "[{\"id\":\"3\"}]"));
        assertNotSame(ringing, service.alarmPlayer);
        assertTrue(service.alarmPlayer.isPlaying());

        // A blank id in an accept is ignored and the queue stays unchanged.
        send(new Intent(ACCEPT).putExtra("order_id", "  "));
        assertEquals(1, queue().length());
        // An empty sync clears the queue and stops the service.
        send(new Intent(SYNC).putExtra("alerts_json", "[]"));
        assertEquals(0, queue().length());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void foregroundStartThatEmptiesTheQueueStillGoesForegroundBeforeStopping() {
        // Both come through startForegroundService to a service that is not running yet.
        for (Intent start : new Intent[] {
                new Intent(SYNC).putExtra("alerts_json", "[{\"id\":\"\"}]"),
                new Intent(ACCEPT).putExtra("order_id", "5") }) {
            // Clearing the controller makes send create a new service with this intent, as a cold
            // start would.
            controller = null;
            OrderAlertService service = send(start);
            // Even with nothing to alert, the service still enters the foreground with id 84, as
            // Android requires after startForegroundService. It then stops and leaves no
            // notification 84 behind.
            assertEquals(84, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(84));
        }
    }

    /**
     * Stores the base courier's token under auth_token before the activity is built and taken
     * through its lifecycle to resumed.
     */
    private OrderAlertActivity screen(Intent intent) {
        app.getSharedPreferences("kurye_state", 0).edit().putString("auth_token", courier.token).commit();
        return Robolectric.buildActivity(OrderAlertActivity.class, intent).setup().get();
    }

    @Test
    public void tapAcceptsOrderAndTellsTheService() {
        CourierApiServer.Order order = api.addOrder(courier, "31", "ASSIGNED", "r-2", "getir", 41.0, 29.0);
        OrderAlertActivity activity = screen(order(ADD, "31"));
        assertEquals("Paket 31", activity.titleView.getText().toString());
        // A tap disables the button at once. The wait then needs both the server marking the order
        // accepted and a service start being recorded.
        activity.acceptButton.performClick();
        assertFalse(activity.acceptButton.isEnabled());
        await(() -> order.accepted && shadowOf(app).peekNextStartedService() != null);
        Intent accepted = shadowOf(app).getNextStartedService();
        assertEquals(ACCEPT, accepted.getAction());
        assertEquals("31", accepted.getStringExtra("order_id"));

        // The service brings the screen back with the next order, whose button taps again.
        CourierApiServer.Order next = api.addOrder(courier, "32", "ASSIGNED", "r-2", "getir", 41.0, 29.0);
        // checkedPerformClick fails on a disabled button, so this also proves the button was
        // re-enabled for the next order.
        activity.onNewIntent(order(ADD, "32"));
        shadowOf(activity.acceptButton).checkedPerformClick();
        await(() -> next.accepted);
    }

    @Test
    public void autoAcceptFromNotificationActionAcceptsWithoutTap() {
        CourierApiServer.Order first = api.addOrder(courier, "41", "ASSIGNED", "r-2", "getir", 41.0, 29.0);
        CourierApiServer.Order second = api.addOrder(courier, "42", "ASSIGNED", "r-2", "getir", 41.0, 29.0);
        // The auto_accept extra makes the screen accept on its own, both at creation and through
        // onNewIntent.
        OrderAlertActivity activity = screen(order(ADD, "41").putExtra("auto_accept", true));
        await(() -> first.accepted);
        activity.onNewIntent(order(ADD, "42").putExtra("auto_accept", true));
        assertEquals("Paket 42", activity.titleView.getText().toString());
        await(() -> second.accepted);
    }

    @Test
    public void refusedOrFailedAcceptanceReenablesButton() throws Exception {
        // The server refuses this id for the courier: the button comes back with a retry toast,
        // and no accept intent reaches the service.
        OrderAlertActivity activity = screen(order(ADD, "başkasının"));
        activity.acceptOrder();
        await(() -> activity.acceptButton.isEnabled());
        assertEquals("Onay sunucuya iletilemedi. Tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A connection failure, unlike a refusal, shows a different toast.
        whileApiDown(() -> {
            activity.acceptOrder();
            await(() -> activity.acceptButton.isEnabled());
        });
        assertEquals("Bağlantı kurulamadı. Tekrar deneyin.", ShadowToast.getTextOfLatestToast());
    }
}
