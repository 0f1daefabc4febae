/*
 * Keeps the push token that was last registered, in the "kurye_state" preferences.
 */
package push;

import android.content.Context;

public final class TokenSync {

    private TokenSync() {
    }

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences("kurye_state", Context.MODE_PRIVATE).edit().putString("push_token", token).apply();
    }

}
