/*
 * Stand-in for Play services' location priority check (R8 name Y.h_2): a rejects a priority other
 * than high accuracy (100), balanced (102), low power (104) and passive (105).
 */
package Y;

public final class h_2 {

    private h_2() {
    }

    public static void a(int priority) {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105)
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
    }

}
