/*
 * Stand-in for Kotlin's parameter null check (R8 name N0.g_2): e throws NullPointerException
 * naming the parameter.
 */
package N0;

public final class g_2 {

    private g_2() {
    }

    public static void e(Object value, String parameterName) {
        if (value == null)
            throw new NullPointerException("Parameter " + parameterName + " must not be null");
    }

}
