/*
 * Stand-in for Play services' "no API options" marker (R8 name I.b_2).
 */
package I;

public final class b_2 {

    public static final b_2 a = new b_2();

}
