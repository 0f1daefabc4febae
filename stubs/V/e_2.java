/*
 * Stand-in for Play services' task executors (R8 name V.e_2): c runs a task on the calling thread.
 */
package V;

import java.util.concurrent.Executor;

public final class e_2 {

    public static final Executor c = Runnable::run;

    private e_2() {
    }

}
