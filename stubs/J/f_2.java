/*
 * Stand-in for Play services' listener key (R8 name J.f_2): a listener and its type name.
 */
package J;

public final class f_2 {

    public final Object listener;
    public final String type;

    public f_2(Object listener, String type) {
        this.listener = listener;
        this.type = type;
    }

}
