/*
 * Stand-in for Play services' TaskCompletionSource (R8 name c0.i_2): the task in a, completed by
 * a (result, once only), b (try to fail) or c (try to succeed).
 */
package c0;

public final class i_2 {

    public final n_2 a = new n_2();

    public void a(Object result) {
        if (!a.complete(result, null))
            throw new IllegalStateException("Task is already complete");
    }

    public boolean b(Exception error) {
        return a.complete(null, error);
    }

    public boolean c(Object result) {
        return a.complete(result, null);
    }

}
