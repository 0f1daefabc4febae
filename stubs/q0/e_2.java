/*
 * Stand-in for Play services' location feature list (R8 name q0.e_2); c asks for
 * no feature.
 */
package q0;

public final class e_2 {

    public static final Object[] c = {};

    private e_2() {
    }

}
