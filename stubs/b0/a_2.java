/*
 * Stand-in for Play services' counted wake lock (R8 name b0.a_2): a is its lock, c the number of
 * holds, j its tag. b tells whether it is held, d releases one hold, e releases the lock.
 */
package b0;

public final class a_2 {

    public final Object a = new Object();
    public int c;
    public final String j;

    public a_2(String tag) {
        this.j = tag;
    }

    public boolean b() {
        synchronized (a) {
            return c > 0;
        }
    }

    public void d() {
        synchronized (a) {
            if (c > 0)
                c--;
        }
    }

    public void e() {
        synchronized (a) {
            c = 0;
        }
    }

}
