/*
 * API 31 call that shows a foreground service's notification at once instead of after a delay.
 */
package servicecompat;

import android.app.Notification;

public final class ForegroundCompat {

    private ForegroundCompat() {
    }

    public static void showImmediately(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

}
