/*
 * Stand-in for Kotlin's two-argument function type (R8 name M0.p_2): i applies it.
 */
package M0;

public interface p_2 {

    Object i(Object first, Object second);

}
