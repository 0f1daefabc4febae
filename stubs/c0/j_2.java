/*
 * Stand-in for Play services' task executors (R8 name c0.j_2): a runs on the main looper.
 */
package c0;

public final class j_2 {

    public static final J.p_2 a = new J.p_2();

    private j_2() {
    }

}
