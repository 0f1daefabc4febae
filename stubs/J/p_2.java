/*
 * Stand-in for Play services' main-thread executor (R8 name J.p_2): posts to the main looper.
 */
package J;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class p_2 implements Executor {

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }

}
