/*
 * Stand-in for a Firebase runnable chosen by kind (R8 name g0.g_2): kind 5 puts the messaging
 * token into the completion source, or fails it with what went wrong.
 */
package g0;

import c0.i_2;

import com.google.firebase.messaging.FirebaseMessaging;

public final class g_2 implements Runnable {

    public final int kind;
    public final FirebaseMessaging messaging;
    public final i_2 source;

    public g_2(int kind, FirebaseMessaging messaging, i_2 source) {
        this.kind = kind;
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        if (kind != 5)
            return;
        try {
            source.c(messaging.token());
        } catch (RuntimeException error) {
            source.b(error);
        }
    }

}
