/*
 * Wraps a mode and an OrderAlertActivity in a Runnable, so either outcome can be posted onto the
 * UI thread.
 */
package app.courier.bridge;

import android.view.View;
import android.widget.Toast;

import com.bridetra.kurye.OrderAlertActivity;

// Mod 0: siparişi onaylar; diğer modlar: butonu yeniden etkinleştirip bağlantı hatası gösterir.
public final class OrderAlertRetryTask implements Runnable {

    public final int mode;
    public final OrderAlertActivity activity;

    public OrderAlertRetryTask(OrderAlertActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                activity.acceptOrder();
                break;
            }
            default: {
                // The accept button can be null, so it is checked before being re-enabled for
                // another attempt.
                View acceptView = activity.acceptButton;
                if (acceptView != null) {
                    acceptView.setEnabled(true);
                }
                // LENGTH_LONG keeps the retry hint on screen longer than the short toasts used
                // elsewhere.
                Toast.makeText(activity, "Bağlantı kurulamadı. Tekrar deneyin.", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
