/*
 * Stand-in for Play services' connection holder (R8 name J.z_2): h receives connection results.
 */
package J;

public final class z_2 {

    public interface ResultListener {
        void b(H.a_2 result);
    }

    public final ResultListener h;

    public z_2(ResultListener h) {
        this.h = h;
    }

}
