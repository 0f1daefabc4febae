/*
 * Stand-in for a queue kept in preferences (R8 name t.q_2): a is the key, b the SharedPreferences,
 * c the separator, d the ArrayDeque of items.
 */
package t;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class q_2 {

    public final String a;
    public final Object b;
    public final Object c;
    public final Object d;

    public q_2(String key, SharedPreferences preferences, String separator, ArrayDeque<String> items) {
        this.a = key;
        this.b = preferences;
        this.c = separator;
        this.d = items;
    }

}
