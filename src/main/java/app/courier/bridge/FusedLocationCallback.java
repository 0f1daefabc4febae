/*
 * Forwards fused location results to BackgroundLocationService by overriding a and b of c_2.
 */
package app.courier.bridge;

import android.location.Location;

import com.bridetra.kurye.BackgroundLocationService;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import Y.c_2;

public final class FusedLocationCallback extends c_2 {
    public final BackgroundLocationService service;

    public FusedLocationCallback(BackgroundLocationService service) {
        this.service = service;
    }

    @Override
    public void a(LocationAvailability availability) {
        // The notification appears only when availability.d is 1000 or more; a null availability
        // is ignored.
        if (availability != null && availability.d >= 1000) {
            this.service.updateNotification("Güncel konum doğrudan isteniyor.");
        }
    }

    @Override
    public void b(LocationResult result) {
        if (result != null) {
            // Only the last entry of result.a is forwarded; an empty list sends null to
            // onLocationUpdate, while a null result sends nothing.
            Location location = result.a.size() == 0
                    ? null
                    : (Location) result.a.get(result.a.size() - 1);
            this.service.onLocationUpdate(location);
        }
    }
}
