/*
 * Stand-in for Play services' argument checks (R8 name K.x), each failing with the given message.
 */
package K;

public final class x {

    private x() {
    }

    public static void a(String message, boolean condition) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    public static String d(String value, String message) {
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException(message);
        return value;
    }

    public static Object f(Object value, String message) {
        if (value == null)
            throw new NullPointerException(message);
        return value;
    }

}
