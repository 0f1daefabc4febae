/*
 * Implements e_2, d_2 and c_2 in one object bound to a BackgroundLocationService: g passes a
 * Location result to onLocationUpdate, b puts the exception's simple class name into the
 * notification, and f clears requestPending. Which handling g applies is chosen by mode.
 */
package app.courier.bridge;

import android.location.Location;

import com.bridetra.kurye.BackgroundLocationService;

import c0.c_2;
import c0.d_2;
import c0.e_2;
import c0.n_2;

public final class LocationCallbacks implements e_2, d_2, c_2 {
    public final int mode;
    public final BackgroundLocationService service;

    public LocationCallbacks(BackgroundLocationService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void g(Object result) {
        Location location = (Location) result;
        // Mode 0 forwards the result even when it is null; any other mode shows a notification
        // instead of forwarding a null location.
        switch (mode) {
            case 0: {
                service.onLocationUpdate(location);
                break;
            }
            default: {
                if (location == null) {
                    service.updateNotification("Telefon konum sonucu döndürmedi.");
                } else {
                    service.onLocationUpdate(location);
                }
                break;
            }
        }
    }

    @Override
    public void b(Exception error) {
        this.service.updateNotification("Konum isteği başarısız: " + error.getClass().getSimpleName());
    }

    @Override
    public void f(n_2 task) {
        this.service.requestPending = false;
    }
}
