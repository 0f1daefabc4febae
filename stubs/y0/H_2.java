/*
 * Stand-in for Firebase Messaging's pending intent handling (R8 name y0.H_2): a is the intent, b
 * completes when it is handled.
 */
package y0;

import android.content.Intent;

import c0.i_2;

public final class H_2 {

    public final Intent a;
    public final i_2 b;

    public H_2(Intent intent, i_2 completion) {
        this.a = intent;
        this.b = completion;
    }

}
