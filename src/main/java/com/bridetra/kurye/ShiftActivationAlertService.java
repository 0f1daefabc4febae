/*
 * Foreground service that rings a looping alarm and vibration for a newly activated shift, under
 * notification 86, until STOP_SHIFT_CONFIRMATION arrives from the shift screen. Every other start
 * posts the ongoing notification again with open and confirm actions, creates the sound only when
 * no player exists, restarts vibration and tries to bring ShiftActivationAlertActivity forward.
 * stopAlerting releases the player and vibrator, cancels 86 and leaves foreground state; it runs
 * on the stop action and on destroy.
 */
package com.bridetra.kurye;

import compat.OsCompat;

import servicecompat.ForegroundCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import app.courier.bridge.NotificationChannels;

public class ShiftActivationAlertService extends Service {
    public static final int INIT_MARKER;
    /**
     * Checked for null rather than isPlaying, so a repeated start keeps the existing player
     * instead of creating a second one.
     */
    public MediaPlayer alarmPlayer;
    public Vibrator vibrator;

    static {
        INIT_MARKER = 0;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The shift channel is registered on API 26 and later before any notification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createShiftActivationChannel();
            NotificationChannels.setChannelDescription(channel);
            OsCompat.bypassDnd(channel);
            OsCompat.enableChannelVibration(channel);
            OsCompat.showOnLockscreen(channel);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // This action tears down the alarm without posting anything. A null intent falls through
        // and raises the alarm.
        if (intent != null && "com.bridetra.kurye.action.STOP_SHIFT_CONFIRMATION".equals(intent.getAction())) {
            stopAlerting();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Codes 1 and 2 separate two PendingIntents that target the same activity and differ only
        // in the auto_confirm_shift extra. Extras do not count in PendingIntent identity, so one
        // shared code would merge them.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
            this, 1,
            new Intent(this, ShiftActivationAlertActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
            ),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent confirmIntent = PendingIntent.getActivity(
            this, 2,
            new Intent(this, ShiftActivationAlertActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
            ).putExtra("auto_confirm_shift", true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationChannels.createShiftActivationBuilder(this)
            : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundCompat.showImmediately(builder);
        }
        Notification notification = builder
            .setSmallIcon(R.drawable.ic_status_notification)
            .setContentTitle("Vardiya başlatıldı")
            .setContentText("Konum takibini başlatmak için onay verin.")
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(fullScreenIntent)
            .setFullScreenIntent(fullScreenIntent, true)
            .addAction(R.drawable.ic_status_notification, "ONAYLA", confirmIntent)
            .build();

        // Id 86 differs from the order alert's 84, so both alarms can be shown at the same time.
        startForeground(86, notification);

        if (alarmPlayer == null) {
            try {
                // The alarm attributes go in before the player is prepared, the only time they
                // take effect.
                alarmPlayer = MediaPlayer.create(this, R.raw.accepted_alert, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(), getSystemService(AudioManager.class).generateAudioSessionId());
                if (alarmPlayer != null) {
                    alarmPlayer.setLooping(true);
                    alarmPlayer.start();
                }
            } catch (RuntimeException audioError) {
                // If setup fails, the field is cleared and the alarm continues with vibration
                // only.
                alarmPlayer = null;
            }
        }

        // Vibration restarts on every start, with the same 900 ms on and 400 ms off pattern
        // repeating from index 0.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            long[] pattern = new long[] { 0, 900, 400, 900, 400 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(OsCompat.repeatingWaveform(pattern));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }

        try {
            // A launch refused in the background is ignored; the notification's full-screen intent
            // still points to the same screen.
            startActivity(new Intent(this, ShiftActivationAlertActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } catch (RuntimeException ignored) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        stopAlerting();
        super.onDestroy();
    }

    /**
     * Can be called repeatedly: each resource is released only if present and is then nulled.
     * Cancelling 86 and stopForeground(true) both remove the alarm notification.
     */
    public final void stopAlerting() {
        if (alarmPlayer != null) {
            try {
                alarmPlayer.stop();
            } catch (RuntimeException ignored) {
            }
            alarmPlayer.release();
            alarmPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(86);
        }
        stopForeground(true);
    }
}
