/*
 * Stand-in for Play services' Task (R8 name c0.n_2). It completes once, with a result or an
 * exception; listeners added before that run when it completes, later ones at once, each through
 * its executor. e chains a continuation into a new task.
 */
package c0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class n_2 {

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private volatile Object result;
    private volatile Exception exception;

    boolean complete(Object result, Exception exception) {
        List<Runnable> ready;
        synchronized (waiting) {
            if (complete)
                return false;
            complete = true;
            this.result = result;
            this.exception = exception;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : ready)
            listener.run();
        return true;
    }

    private n_2 listen(Executor executor, Runnable action) {
        Runnable dispatch = () -> executor.execute(action);
        synchronized (waiting) {
            if (!complete) {
                waiting.add(dispatch);
                return this;
            }
        }
        dispatch.run();
        return this;
    }

    /** Complete listener, run on the main looper. */
    public n_2 a(c_2 listener) {
        return listen(j_2.a, () -> listener.f(this));
    }

    /** Failure listener. */
    public n_2 c(Executor executor, d_2 listener) {
        return listen(executor, () -> {
            if (exception != null)
                listener.b(exception);
        });
    }

    /** Success listener. */
    public n_2 d(Executor executor, e_2 listener) {
        return listen(executor, () -> {
            if (exception == null)
                listener.g(result);
        });
    }

    /** A task completed with what the continuation makes of this one, or with what it throws. */
    public n_2 e(Executor executor, H.i_2 continuation) {
        i_2 next = new i_2();
        listen(executor, () -> {
            try {
                next.c(continuation.a(this));
            } catch (Exception error) {
                next.b(error);
            }
        });
        return next.a;
    }

    public boolean isSuccessful() {
        synchronized (waiting) {
            return complete && exception == null;
        }
    }

    public Object getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

}
