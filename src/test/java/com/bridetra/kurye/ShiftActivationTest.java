/*
 * Robolectric tests for the shift activation alarm. The service rings, vibrates, shows a
 * notification with a confirm action and opens the confirmation screen. Creating that screen
 * already marks the shift active and starts location tracking. Confirming starts tracking again,
 * stops the alarm service and returns to MainActivity.
 */
package com.bridetra.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ShiftActivationTest extends KuryeTestBase {

    @Test
    public void alarmRingsAndConfirmationStartsTrackingThenStopsIt() {
        // Only this test starts the alarm player, so only it registers media info that lets the
        // player start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ServiceController<ShiftActivationAlertService> alarm =
                Robolectric.buildService(ShiftActivationAlertService.class).create().startCommand(0, 1);
        ShiftActivationAlertService service = alarm.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Vardiya başlatıldı", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ONAYLA", notification.actions[0].title.toString());
        assertTrue(service.alarmPlayer.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ShiftActivationAlertActivity.class.getName(), screen.getComponent().getClassName());

        // Before any tap, creating the screen stores shift_active, the status "aktif" and a
        // START_LOCATION start.
        ShiftActivationAlertActivity activity = Robolectric.buildActivity(ShiftActivationAlertActivity.class, screen).setup().get();
        SharedPreferences state = app.getSharedPreferences("kurye_state", 0);
        assertTrue(state.getBoolean("shift_active", false));
        assertEquals("aktif", state.getString("courier_status", ""));
        assertEquals("com.bridetra.kurye.action.START_LOCATION", shadowOf(app).getNextStartedService().getAction());

        activity.confirmButton.performClick();
        assertFalse(activity.confirmButton.isEnabled());
        // Started services come back in order: a second START_LOCATION first, then the stop
        // request for the alarm.
        assertEquals("com.bridetra.kurye.action.START_LOCATION", shadowOf(app).getNextStartedService().getAction());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.bridetra.kurye.action.STOP_SHIFT_CONFIRMATION", stop.getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Delivering the stop to the running service as start id 2 makes it stop itself and end
        // the vibration.
        alarm.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void autoConfirmFromNotificationActionConfirmsWithoutTap() {
        Intent confirm = new Intent(app, ShiftActivationAlertActivity.class).putExtra("auto_confirm_shift", true);
        ShiftActivationAlertActivity activity = Robolectric.buildActivity(ShiftActivationAlertActivity.class, confirm).setup().get();
        // Running pending main-looper work lets the automatic confirmation finish the screen
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Opened without the flag, the screen stays open until an intent with auto_confirm_shift
        // arrives through onNewIntent.
        ShiftActivationAlertActivity open = Robolectric.buildActivity(ShiftActivationAlertActivity.class,
                new Intent(app, ShiftActivationAlertActivity.class)).setup().get();
        assertFalse(open.isFinishing());
        open.onNewIntent(confirm);
        assertTrue(open.isFinishing());
    }
}
