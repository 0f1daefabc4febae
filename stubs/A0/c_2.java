/*
 * Stand-in for a Play services holder made by kind (R8 name A0.c_2): the cancellation token of a
 * current-location request, or the holder of an API client in c_3.
 */
package A0;

public final class c_2 {

    public final int kind;
    public Object c_3;

    public c_2(int kind) {
        this.kind = kind;
    }

}
