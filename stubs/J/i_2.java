/*
 * Stand-in for Play services' API call builder (R8 name J.i_2): b asks for missing features to be
 * resolved, c is the method key, d the features; a gives the built call.
 */
package J;

public final class i_2 {

    public boolean b;
    public int c;
    public Object d;

    public i_2 a() {
        return this;
    }

}
