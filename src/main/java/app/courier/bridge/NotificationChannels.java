/*
 * Collects the notification channel calls, which exist only on API 26 and later. The channel ids
 * are fixed strings that creation, lookup and the builder must share. createShiftActivationBuilder
 * posts to the same courier_shift_activation_v1 id that createShiftActivationChannel creates.
 * getFcmFallbackChannel looks up the id that createFcmFallbackChannel uses.
 */
package app.courier.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridetra.kurye.ShiftActivationAlertActivity;

public abstract class NotificationChannels {

    public static NotificationChannel getFcmFallbackChannel(NotificationManager manager) {
        // Returns null when no channel with this id has been registered with the manager.
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFcmFallbackChannel(String channelName) {
        // One importance level below the order and shift channels.
        return new NotificationChannel("fcm_fallback_notification_channel", channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createOrderAlertFallbackChannel(String channelName) {
        // IMPORTANCE_HIGH allows heads-up display.
        return new NotificationChannel("courier_order_alerts_fallback_v2", channelName,
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createOrderAlertChannel(String channelName) {
        return new NotificationChannel("courier_order_alerts_v2", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createShiftActivationChannel() {
        // Once a channel is registered, the app can no longer change its importance, so changing
        // it requires a different id.
        return new NotificationChannel("courier_shift_activation_v1", "Vardiya Onayı",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder createShiftActivationBuilder(Context context) {
        return new Notification.Builder(context, "courier_shift_activation_v1");
    }

    public static void setChannelDescription(NotificationChannel channel) {
        // Only sets the text on the object. The description takes effect once the channel is
        // passed to NotificationManager.createNotificationChannel.
        channel.setDescription("Yönetici vardiya başlattığında kurye onayı");
    }

    public static void startShiftActivationService(ShiftActivationAlertActivity activity, Intent intent) {
        // The started service must call startForeground shortly afterwards, or the system raises
        // an error.
        activity.startForegroundService(intent);
    }
}
