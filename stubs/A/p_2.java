/*
 * Stand-in for a library executor (R8 name A.p_2): f runs what it is given.
 */
package A;

public final class p_2 {

    public void f(Runnable runnable) {
        runnable.run();
    }

}
