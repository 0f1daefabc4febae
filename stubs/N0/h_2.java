/*
 * Stand-in for Kotlin's lambda base class (R8 name N0.h_2): it only records the arity.
 */
package N0;

public abstract class h_2 {

    public final int arity;

    public h_2(int arity) {
        this.arity = arity;
    }

}
