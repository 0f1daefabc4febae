/*
 * Stand-in for a Play services holder of a pending callback (R8 name c0.l_2): d is the lock, e
 * the callback, a c0.b_2 or null.
 */
package c0;

public final class l_2 {

    public final Object d = new Object();
    public Object e;

}
