/*
 * Keeps a queue of pending order alerts in private shared preferences and raises a loud, ongoing
 * foreground alert for the order at the head of that queue. Start commands carry one of three
 * actions: accept removes an order from the queue, sync replaces the whole queue from a JSON list,
 * and any other action appends one order. Every path then calls showNextAlert, which rebuilds the
 * notification from the queue head and starts wake-up, looping sound, vibration and the alert
 * activity only when no sound is already playing. stopAlerting tears all of that down, and runs
 * before switching alerts and on destroy. The static helpers start the service, or post a plain
 * notification when starting it throws.
 */
package com.bridetra.kurye;

import compat.OsCompat;

import servicecompat.ForegroundCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.courier.bridge.NotificationChannels;

public class OrderAlertService extends Service {
    /**
     * Assigned in a static block rather than at its declaration, so it is not a compile-time
     * constant; reading it from another class therefore forces this class to initialize. Its value
     * is always 0.
     */
    public static final int INIT_MARKER;
    /**
     * Preferences file that holds the queue under the key pending_alerts, as a JSON array of
     * objects with order_id, title, branch and message.
     */
    private static final String QUEUE_PREFS = "courier_order_alert_queue";
    /**
     * Non-null while an alert sound is loaded. showNextAlert reads isPlaying on it to avoid
     * restarting sound and vibration for an alert that is already ringing.
     */
    public MediaPlayer alarmPlayer;
    /**
     * Kept so stopAlerting can cancel the repeating vibration pattern started in showNextAlert.
     */
    public Vibrator vibrator;

    static {
        INIT_MARKER = 0;
    }

    /**
     * Starts this service as a foreground service on API 26 and later, and as a plain service
     * below that. If either call throws a RuntimeException and the intent carries
     * START_ORDER_ALERT, a standalone notification is posted instead, and any failure there is
     * swallowed. Other actions are simply dropped on failure.
     */
    public static void startAlertSafely(Context context, Intent source) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OsCompat.startForegroundService(context, source);
            } else {
                context.startService(source);
            }
        } catch (RuntimeException error) {
            if ("com.bridetra.kurye.action.START_ORDER_ALERT".equals(source.getAction())) {
                try {
                    showAlertNotification(context, source);
                } catch (RuntimeException notificationError) {
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Channels are created on every service creation; creating a channel that already exists
        // does not fail.
        createAlertChannels(this);
    }

    @Override
    public final int onStartCommand(Intent source, int flags, int startId) {
        // A null intent is handled as START_ORDER_ALERT. With no order_id extra, that path adds
        // nothing and only shows the current queue head again.
        String sourceAction = source == null ? "com.bridetra.kurye.action.START_ORDER_ALERT" : source.getAction();
        if ("com.bridetra.kurye.action.ACCEPT_ORDER_ALERT".equals(sourceAction)) {
            // The queue is rebuilt without every entry whose order_id equals the accepted id, so
            // duplicates are removed too. Entries that are not JSON objects are dropped as well.
            final String acceptedOrderId = getExtraOrDefault(source, "order_id", "");
            // A blank id leaves the queue untouched but still stops the current alert and moves
            // on.
            if (acceptedOrderId != null && !acceptedOrderId.trim().isEmpty()) {
                JSONArray currentQueue = loadPendingAlerts();
                JSONArray nextQueue = new JSONArray();
                for (int index = 0; index < currentQueue.length(); index += 1) {
                    JSONObject item = currentQueue.optJSONObject(index);
                    if (item != null && !acceptedOrderId.equals(item.optString("order_id"))) {
                        nextQueue.put(item);
                    }
                }
                SharedPreferences prefs = getSharedPreferences(QUEUE_PREFS, MODE_PRIVATE);
                prefs.edit().putString("pending_alerts", nextQueue.toString()).apply();
            }
            // The current sound, vibration and notification are torn down first, so showNextAlert
            // finds no player and starts a fresh alarm for the new head.
            stopAlerting();
            // When the queue is now empty, the main screen is brought forward and the service
            // stops itself.
            if (!showNextAlert()) {
                startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ));
                stopAfterForegroundStart();
            }
            return START_NOT_STICKY;
        }
        if ("com.bridetra.kurye.action.SYNC_ORDER_ALERTS".equals(sourceAction)) {
            // The head id is compared before and after the replacement. Only a change of head
            // stops the ringing alert, so a sync that merely adds orders behind the head keeps the
            // sound playing.
            String previousHeadOrderId = currentPendingHeadOrderId();
            String incomingJson = source == null ? "[]" : source.getStringExtra("alerts_json");
            boolean queueChanged = replacePendingAlerts(incomingJson);
            String nextHeadOrderId = currentPendingHeadOrderId();
            if (!previousHeadOrderId.equals(nextHeadOrderId)) {
                stopAlerting();
            }
            // An empty queue after a sync ends the service. Example: the head is 12 and the sync
            // carries []; the head becomes empty, the alert stops and the service stops.
            if (nextHeadOrderId.isEmpty()) {
                stopAfterForegroundStart();
                return START_NOT_STICKY;
            }
            // showNextAlert runs when nothing is ringing or when the stored queue changed. If
            // sound is still playing, it only refreshes the notification and returns before sound
            // or vibration start again.
            if (alarmPlayer == null || !alarmPlayer.isPlaying() || queueChanged) {
                showNextAlert();
            }
            return START_NOT_STICKY;
        }

        // Any other action appends the order named in the extras, unless an entry with the same
        // order_id already exists. Blank extras fall back to the default texts.
        Intent alert = source == null ? new Intent() : source;
        String orderId = getExtraOrDefault(alert, "order_id", "");
        if (!orderId.isEmpty()) {
            JSONArray current = loadPendingAlerts();
            boolean exists = false;
            for (int index = 0; index < current.length(); index += 1) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && orderId.equals(item.optString("order_id"))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // A JSON error leaves the queue unsaved, but the current head is still shown
                // below.
                try {
                    JSONObject item = new JSONObject();
                    item.put("order_id", orderId);
                    item.put("title", getExtraOrDefault(alert, "title", "Yeni paket atandı"));
                    item.put("branch", getExtraOrDefault(alert, "branch", ""));
                    item.put("message", getExtraOrDefault(alert, "message", "Paketi kabul etmek için açın."));
                    current.put(item);
                    SharedPreferences prefs = getSharedPreferences(QUEUE_PREFS, MODE_PRIVATE);
                    prefs.edit().putString("pending_alerts", current.toString()).apply();
                } catch (Exception ignored) {
                }
            }
        }
        // Called even when no order id was supplied, so a bare start raises the current queue head
        // again. For an empty queue, showNextAlert returns false and posts nothing.
        showNextAlert();
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        stopAlerting();
        super.onDestroy();
    }

    /**
     * Builds the alert from index 0 only. A missing or blank order_id there yields false even when
     * later entries are valid. Returns true whenever a notification was posted.
     */
    public final boolean showNextAlert() {
        JSONArray queue = loadPendingAlerts();
        Intent alert = null;
        JSONObject first = queue.optJSONObject(0);
        if (first != null && !first.optString("order_id").trim().isEmpty()) {
            alert = new Intent();
            alert.putExtra("order_id", first.optString("order_id"));
            alert.putExtra("title", first.optString("title", "Yeni paket atandı"));
            alert.putExtra("branch", first.optString("branch", ""));
            alert.putExtra("message", first.optString("message", "Paketi kabul etmek için açın."));
        }
        if (alert == null) {
            return false;
        }
        // Captured before startForeground. A second call for an alert that is already ringing then
        // only swaps the notification content and skips the wake lock, sound, vibration and
        // activity launch.
        final boolean alreadyAlerting = alarmPlayer != null && alarmPlayer.isPlaying();

        // Request codes 1 and 2 keep the open and accept PendingIntents apart, because both target
        // the same activity and extras do not count in PendingIntent identity. FLAG_UPDATE_CURRENT
        // overwrites their extras with the current head each time.
        PendingIntent fallbackIntent = PendingIntent.getActivity(
            this, 1, buildActivityIntent(alert),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent acceptNextIntent = buildActivityIntent(alert);
        acceptNextIntent.putExtra("auto_accept", true);
        PendingIntent acceptNextPendingIntent = PendingIntent.getActivity(
            this, 2, acceptNextIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String message = getExtraOrDefault(alert, "message", "Paketi kabul etmek için açın.");
        String branch = getExtraOrDefault(alert, "branch", "");
        // A non-empty branch replaces the message as the notification text.
        String body = branch.isEmpty() ? message : branch;
        Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? OsCompat.newForegroundBuilder(this)
            : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundCompat.showImmediately(notificationBuilder);
        }
        Notification notification = notificationBuilder
            .setSmallIcon(R.drawable.ic_status_notification)
            .setContentTitle(getExtraOrDefault(alert, "title", "Yeni paket atandı"))
            .setContentText(body)
                .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(fallbackIntent)
            .setFullScreenIntent(fallbackIntent, true)
            .addAction(
                R.drawable.ic_status_notification,
                "Kabul Et",
                acceptNextPendingIntent
            )
            .build();

        // Id 84 is shared with showAlertNotification and stopAlerting, so this post replaces a
        // fallback notification in the same slot.
        startForeground(84, notification);

        if (alreadyAlerting) {
            return true;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock wakeLock =
                powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "Kurye:OrderAlert");
            // Acquiring with a timeout releases the lock by itself after 10,000 ms; the lock is
            // not kept in a field.
            wakeLock.acquire(10_000L);
        }

        if (alarmPlayer == null || !alarmPlayer.isPlaying()) {
            try {
                // MediaPlayer.create returns null when the resource cannot be prepared, and the
                // alert then goes on without sound.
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
                // On failure, the partly set-up player is released and cleared so that
                // stopAlerting and the next call find no player.
                if (alarmPlayer != null) {
                    try {
                        alarmPlayer.stop();
                    } catch (RuntimeException ignored) {
                    }
                    alarmPlayer.release();
                    alarmPlayer = null;
                }
            }
        }

        // Kullanıcıya doğrudan Activity açmayı dene
        Intent fullScreenIntent = buildActivityIntent(alert);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Durations in milliseconds: no delay, 900 on, 400 off, 900 on, 400 off. On both paths
            // the pattern repeats from index 0 until it is cancelled.
            long[] pattern = new long[] { 0, 900, 400, 900, 400 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(OsCompat.repeatingWaveform(pattern));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }
        try {
            startActivity(fullScreenIntent);
        } catch (Exception ex) {
            // Arka planda kısıtlanmışsa Full-Screen Intent zaten çalışacaktır
        }
        return true;
    }

    /**
     * Every start comes through startForegroundService, which the system answers with a crash when
     * the service stops before calling startForeground; so a plain notification goes up and is
     * removed again at once before the service stops.
     */
    private void stopAfterForegroundStart() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? OsCompat.newForegroundBuilder(this)
            : new Notification.Builder(this);
        startForeground(84, builder.setSmallIcon(R.drawable.ic_status_notification).build());
        stopAlerting();
        stopSelf();
    }

    /**
     * Can be called repeatedly: each resource is released only if present and is then nulled. It
     * runs on accept, on a head change, and again in onDestroy.
     */
    public final void stopAlerting() {
        if (alarmPlayer != null) {
            try {
                // stop can throw in some player states; it is wrapped so that release still runs.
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
            notificationManager.cancel(84);
        }
        // stopForeground(true) removes the foreground notification. The explicit cancel of 84 also
        // covers the fallback notification, which is posted outside foreground state.
        stopForeground(true);
    }

    /**
     * Returns the fallback for a null intent, a missing extra, or a value that is empty or only
     * whitespace; otherwise it returns the value untrimmed. Example: a title of "  " gives the
     * default title.
     */
    public static String getExtraOrDefault(Intent intent, String key, String fallback) {
        if (intent == null) {
            return fallback;
        }
        String value = intent.getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Creates two channels, both named from the same string resource: a foreground channel
     * configured through OsCompat helpers, and an alert channel whose sound is the bundled alarm
     * resource with alarm usage. Does nothing below API 26. The system fixes a channel's sound
     * once the channel exists, so later changes here do not reach existing installs.
     */
    public static void createAlertChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        OsCompat.prepareChannelApi();
        NotificationChannel foreground = NotificationChannels.createOrderAlertChannel(
            context.getString(R.string.kurye_alarm_channel)
        );
        OsCompat.silenceChannel(foreground);
        OsCompat.enableChannelVibration(foreground);
        OsCompat.bypassDnd(foreground);
        OsCompat.showOnLockscreen(foreground);
        // An android.resource URI built from the package name and the numeric resource id.
        Uri alarmSound = Uri.parse(
            "android.resource://" + context.getPackageName() + "/" + R.raw.accepted_alert
        );
        AudioAttributes alarmAudio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        OsCompat.prepareChannelApi();
        NotificationChannel alert = NotificationChannels.createOrderAlertFallbackChannel(
            context.getString(R.string.kurye_alarm_channel)
        );
        OsCompat.enableChannelVibration(alert);
        alert.setSound(alarmSound, alarmAudio);
        OsCompat.showOnLockscreen(alert);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(foreground);
            notificationManager.createNotificationChannel(alert);
        }
    }

    /**
     * Copies the four alert extras through getExtraOrDefault, so the activity receives defaults
     * instead of blanks.
     */
    public final Intent buildActivityIntent(Intent alert) {
        return new Intent(this, OrderAlertActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
            .putExtra("order_id", getExtraOrDefault(alert, "order_id", ""))
            .putExtra("title", getExtraOrDefault(alert, "title", "Yeni paket atandı"))
            .putExtra("branch", getExtraOrDefault(alert, "branch", ""))
            .putExtra("message", getExtraOrDefault(alert, "message", "Paketi kabul etmek için açın."));
    }

    /**
     * Used when the service cannot start. It posts an auto-cancelling notification under id 84,
     * with sound and default vibration and no accept action, and writes nothing to the queue.
     */
    public static void showAlertNotification(Context context, Intent source) {
        createAlertChannels(context);
        Intent activityIntent = new Intent(context, OrderAlertActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
            .putExtra("order_id", getExtraOrDefault(source, "order_id", ""))
            .putExtra("title", getExtraOrDefault(source, "title", "Yeni paket atandı"))
            .putExtra("branch", getExtraOrDefault(source, "branch", ""))
            .putExtra("message", getExtraOrDefault(source, "message", "Paketi kabul etmek için açın."));
        // Request code 1 and the same target activity as showNextAlert's open intent, so the two
        // resolve to one PendingIntent, and whichever is built last sets the extras.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
            context,
            1,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String message = getExtraOrDefault(source, "message", "Paketi kabul etmek için açın.");
        String branch = getExtraOrDefault(source, "branch", "");
        Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? OsCompat.newAlertBuilder(context)
            : new Notification.Builder(context);
        Notification notification = notificationBuilder
            .setSmallIcon(R.drawable.ic_status_notification)
            .setContentTitle(getExtraOrDefault(source, "title", "Yeni paket atandı"))
            .setContentText(branch.isEmpty() ? message : branch)
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.accepted_alert))
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(fullScreenIntent)
            .setFullScreenIntent(fullScreenIntent, true)
            .build();
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(84, notification);
        }
    }

    /**
     * Any read or parse error yields an empty array, so callers treat a corrupt store as an empty
     * queue.
     */
    public final JSONArray loadPendingAlerts() {
        try {
            SharedPreferences prefs = getSharedPreferences(QUEUE_PREFS, MODE_PRIVATE);
            return new JSONArray(prefs.getString("pending_alerts", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Returns the trimmed order_id of the first entry, or an empty string for an empty or
     * unreadable queue; never null.
     */
    private String currentPendingHeadOrderId() {
        JSONArray queue = loadPendingAlerts();
        JSONObject first = queue.optJSONObject(0);
        return first == null ? "" : first.optString("order_id", "").trim();
    }

    /**
     * Converts incoming items, which carry the order under id, into queue entries keyed by
     * order_id. Blank ids and repeated ids are skipped, and first-seen order is kept. Example:
     * [{id:7},{id:7},{id:""}] gives one entry for 7. Returns true, and writes, only when the
     * result differs from what is stored.
     */
    private boolean replacePendingAlerts(String alertsJson) {
        JSONArray normalized = new JSONArray();
        try {
            JSONArray incoming = new JSONArray(alertsJson == null ? "[]" : alertsJson);
            for (int index = 0; index < incoming.length(); index += 1) {
                JSONObject item = incoming.optJSONObject(index);
                String orderId = item == null ? "" : item.optString("id", "").trim();
                if (orderId.isEmpty()) {
                    continue;
                }
                boolean exists = false;
                for (int existing = 0; existing < normalized.length(); existing += 1) {
                    JSONObject current = normalized.optJSONObject(existing);
                    if (current != null && orderId.equals(current.optString("order_id"))) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    continue;
                }
                JSONObject queueItem = new JSONObject();
                queueItem.put("order_id", orderId);
                queueItem.put("title", item.optString("title", "Yeni paket atandı"));
                queueItem.put("branch", item.optString("branch", ""));
                queueItem.put("message", item.optString("message", "Paketi kabul etmek için açın."));
                normalized.put(queueItem);
            }
        } catch (Exception ignored) {
            // Bozuk liste işlemeyi durdurur; o ana kadar toplananlar korunur
        }
        String nextQueueJson = normalized.toString();
        SharedPreferences prefs = getSharedPreferences(QUEUE_PREFS, MODE_PRIVATE);
        String currentQueueJson = prefs.getString("pending_alerts", "[]");
        // Compared as JSON text, so a list rebuilt from the same data reports no change and leaves
        // the ringing alert alone.
        if (nextQueueJson.equals(currentQueueJson)) {
            return false;
        }
        prefs.edit().putString("pending_alerts", nextQueueJson).apply();
        return true;
    }
}
