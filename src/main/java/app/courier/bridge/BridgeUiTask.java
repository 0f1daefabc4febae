/*
 * Runs a WebBridge request on the UI thread, because JavaScript interface methods are called off
 * the main thread. WebBridge passes mode 0 for startShift and 1 for toast.
 */
package app.courier.bridge;

import android.widget.Toast;

import com.bridetra.kurye.MainActivity;

// Mod 0: vardiyayı başlatır; diğer modlar: mesajı Toast olarak gösterir.
public final class BridgeUiTask implements Runnable {

    public final int mode;
    public final WebBridge bridge;
    public final String message;

    public BridgeUiTask(WebBridge bridge, String message, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = bridge.activity;
                MainActivity.storeAuthToken(activity, message);
                // The shift is saved as "aktif", with the second argument read from the stored
                // has_active_order preference. That value is false when the preference is unset.
                MainActivity.saveShiftState(activity, "aktif", activity.prefs.getBoolean("has_active_order", false));
                // Permissions are requested every time here, unlike CourierStateSyncTask, which
                // requests them only when the state changes.
                MainActivity.requestStartupPermissions(activity);
                break;
            }
            default: {
                Toast.makeText(bridge.activity, message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
