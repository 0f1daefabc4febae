/*
 * Stand-in for Firebase Messaging's intent handler (R8 name y0.h_2): b handles one intent.
 */
package y0;

import android.content.Intent;

public interface h_2 {

    void b(Intent intent);

}
