/*
 * Completion listener of the messaging-token task that WebBridge.registerPushToken starts. Kind 3
 * is the push registration: with a token it is posted to the server on a background thread,
 * without one the failure is logged.
 */
package callbacks;

import android.util.Log;

import app.courier.bridge.ApiTaskRunnable;

import c0.c_2;
import c0.n_2;

import com.bridetra.kurye.MainActivity;

public final class TaskCallback implements c_2 {

    public final int kind;
    public final MainActivity activity;
    public final String authToken;

    public TaskCallback(int kind, MainActivity activity, String authToken) {
        this.kind = kind;
        this.activity = activity;
        this.authToken = authToken;
    }

    @Override
    public void f(n_2 task) {
        Object pushToken = task.isSuccessful() ? task.getResult() : null;
        if (pushToken == null) {
            Log.w("PushTokenRegistrar", "Push token could not be fetched.", task.getException());
            return;
        }
        new Thread(new ApiTaskRunnable(activity, (String) pushToken, authToken)).start();
    }

}
