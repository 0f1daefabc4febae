/*
 * Stand-in for Play services' CurrentLocationRequest (R8 name Y.a_2); the fused client stand-in
 * reads how long a current fix may take.
 */
package Y;

import android.os.WorkSource;

public final class a_2 {

    public final int priority;
    public final long durationMillis;

    public a_2(long maxUpdateAgeMillis, int granularity, int priority, long durationMillis, boolean bypass,
            int throttleBehavior, WorkSource workSource, Object impersonation) {
        this.priority = priority;
        this.durationMillis = durationMillis;
    }

}
