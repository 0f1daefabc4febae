/*
 * Stand-in for FirebaseApp (R8 name d0.g_2): b gives the default app.
 */
package d0;

public final class g_2 {

    private static final g_2 defaultApp = new g_2();

    public static g_2 b() {
        return defaultApp;
    }

}
