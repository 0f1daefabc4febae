/*
 * One listener class serves both alert screens. Mode 0 casts its activity to OrderAlertActivity
 * and accepts the order; any other mode casts it to ShiftActivationAlertActivity and confirms the
 * shift. The mode must match the activity type passed in, or the cast throws ClassCastException
 * when clicked.
 */
package app.courier.bridge;

import android.app.Activity;
import android.view.View;

import com.bridetra.kurye.OrderAlertActivity;
import com.bridetra.kurye.ShiftActivationAlertActivity;

public final class ActivityClickListener implements View.OnClickListener {

    public final int mode;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            default: {
                ((ShiftActivationAlertActivity) activity).confirmShift();
                break;
            }
            case 0: {
                ((OrderAlertActivity) activity).acceptOrder();
                break;
            }
        }
    }
}
