/*
 * Applies the server's answer to an order acceptance on the alert screen. The HTTP status and
 * order id are captured when the request finished and read later on the UI thread.
 */
package app.courier.bridge;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.bridetra.kurye.OrderAlertActivity;
import com.bridetra.kurye.OrderAlertService;

// Onay yalnızca HTTP 2xx yanıtında servise iletilir; aksi halde buton
// yeniden etkinleştirilip hata gösterilir.
public final class OrderAcceptResultTask implements Runnable {

    public final OrderAlertActivity activity;
    public final int statusCode;
    public final String orderId;

    public OrderAcceptResultTask(OrderAlertActivity activity, int statusCode, String orderId) {
        this.activity = activity;
        this.statusCode = statusCode;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        // Nothing runs once the screen is finishing, so a closing activity gets neither a toast
        // nor a service intent.
        if (activity.isFinishing()) {
            return;
        }
        // Half-open range check. For example, 204 passes, while 199, 300 and 404 all take the
        // error path.
        if (statusCode < 200 || statusCode >= 300) {
            View acceptView = activity.acceptButton;
            if (acceptView != null) {
                acceptView.setEnabled(true);
            }
            Toast.makeText(activity, "Onay sunucuya iletilemedi. Tekrar deneyin.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent stopIntent = new Intent(activity, OrderAlertService.class)
                    .setAction("com.bridetra.kurye.action.ACCEPT_ORDER_ALERT");
            // A null order id is sent as an empty string, so the extra is always present.
            stopIntent.putExtra("order_id", orderId == null ? "" : orderId);
            OrderAlertService.startAlertSafely(activity, stopIntent);
        } catch (RuntimeException serviceError) {
            activity.stopService(new Intent(activity, OrderAlertService.class));
        }
    }
}
