/*
 * Groups the Activity calls that let the two alert screens appear above the keyguard and wake the
 * display. There is one method per screen type and per flag.
 */
package app.courier.bridge;

import com.bridetra.kurye.OrderAlertActivity;
import com.bridetra.kurye.ShiftActivationAlertActivity;

// Uyarı ekranlarını kilit ekranı üzerinde gösterip ekranı açan yardımcılar.
public abstract class LockScreenHelper {

    public static void showOrderAlertOverLockScreen(OrderAlertActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void showShiftAlertOverLockScreen(ShiftActivationAlertActivity activity) {
        activity.setShowWhenLocked(true);
    }

    /**
     * The display is turned on when the activity resumes. The keyguard itself is not dismissed by
     * this call.
     */
    public static void turnOnOrderAlertScreen(OrderAlertActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void turnOnShiftAlertScreen(ShiftActivationAlertActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
