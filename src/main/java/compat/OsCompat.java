/*
 * Platform calls of API 26 and later (channels, foreground services, waveforms, the keyguard),
 * kept apart so that callers reach them only behind a version check.
 */
package compat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

public final class OsCompat {

    private OsCompat() {
    }

    /**
     * Called before a channel is built; the channel classes need nothing set up first on the
     * releases this app runs on, so it does nothing.
     */
    public static void prepareChannelApi() {
    }

    public static Notification.Builder newForegroundBuilder(Context context) {
        return new Notification.Builder(context, "courier_order_alerts_v2");
    }

    public static Notification.Builder newAlertBuilder(Context context) {
        return new Notification.Builder(context, "courier_order_alerts_fallback_v2");
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void bypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void showOnLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static VibrationEffect repeatingWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    /**
     * The outcome needs no handling: the screen stays over the lock screen either way.
     */
    public static void requestDismissKeyguard(KeyguardManager keyguardManager, Activity activity) {
        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        });
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

}
