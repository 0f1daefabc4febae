/*
 * Stand-in for Play services' LocationCallback (R8 name Y.c_2): a gets availability changes, b
 * results; both ignore them unless overridden.
 */
package Y;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class c_2 {

    public void a(LocationAvailability availability) {
    }

    public void b(LocationResult result) {
    }

}
