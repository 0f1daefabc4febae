/*
 * Performs one small deferred action on target, chosen by mode. The actions are: reapply window
 * insets on a View, end the shift from a WebBridge, confirm the shift on the alert activity,
 * persist a queue to preferences, log that message handling took too long, or pass an A.k to
 * holder.d.
 */
package app.courier.bridge;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.bridetra.kurye.MainActivity;
import com.bridetra.kurye.ShiftActivationAlertActivity;

import java.util.ArrayDeque;

import t.q_2;
import y0.H_2;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public DispatchRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                ((View) this.target).requestApplyInsets();
                break;
            }
            case 1: {
                WebBridge bridge = (WebBridge) this.target;
                MainActivity activity = bridge.activity;
                // The shift is saved as pasif with no active order before the location service is
                // stopped.
                MainActivity.saveShiftState(activity, "pasif", false);
                MainActivity.stopLocationService(activity);
                break;
            }
            case 2: {
                ShiftActivationAlertActivity activity = (ShiftActivationAlertActivity) this.target;
                activity.confirmShift();
                break;
            }
            case 3: {
                q_2 holder = (q_2) this.target;
                // Locks the deque itself, so writers that lock the same object cannot change it
                // during the join.
                synchronized ((ArrayDeque) holder.d) {
                    SharedPreferences.Editor editor = ((SharedPreferences) holder.b).edit();
                    String key = holder.a;
                    StringBuilder builder = new StringBuilder();
                    // Every item is followed by holder.c, including the last one; for example
                    // items a and b with separator "," store "a,b,".
                    for (String item : (ArrayDeque<String>) holder.d) {
                        builder.append(item).append((String) holder.c);
                    }
                    // apply() queues the preference write without blocking, so the lock is held
                    // only while the string is built.
                    editor.putString(key, builder.toString()).apply();
                }
                break;
            }
            case 4: {
                H_2 holder = (H_2) this.target;
                // Logs the action of the intent in holder.a before calling holder.b.c(null).
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + holder.a.getAction() + " finishing.");
                holder.b.c(null);
                break;
            }
            default: {
                z.k holder = (z.k) this.target;
                A.k runnable = new A.k(9, holder);
                ((A.p_2) holder.d).f(runnable);
                break;
            }
        }
    }
}
