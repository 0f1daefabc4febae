/*
 * Carries one syncCourierState call from the JavaScript bridge onto the UI thread, where the token
 * and shift state are updated through MainActivity's static helpers.
 */
package app.courier.bridge;

import com.bridetra.kurye.MainActivity;

// Oturum anahtarını ve vardiya durumunu kaydeder; vardiya durumu değiştiyse
// açıldığında izin akışını başlatır, kapandığında servisi durdurur.
public final class CourierStateSyncTask implements Runnable {

    public final WebBridge bridge;
    public final String shiftState;
    public final boolean active;
    public final String authToken;

    public CourierStateSyncTask(WebBridge bridge, String authToken, String shiftState, boolean active) {
        this.bridge = bridge;
        this.shiftState = shiftState;
        this.active = active;
        this.authToken = authToken;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        MainActivity.storeAuthToken(activity, authToken);
        // The previous state is read before saving so a transition can be detected. Saving an
        // unchanged state triggers neither the permission flow nor a service stop.
        boolean previous = activity.isShiftActive();
        // The value returned by saveShiftState, not the incoming flag, decides the new state that
        // is compared.
        boolean current = MainActivity.saveShiftState(activity, shiftState, active);
        if (previous != current) {
            if (current) {
                MainActivity.requestStartupPermissions(activity);
            } else {
                MainActivity.stopLocationService(activity);
            }
        }
    }
}
