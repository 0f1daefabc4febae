/*
 * Connects the platform LocationListener to the service: every fix from onLocationChanged goes
 * straight to onLocationUpdate. Provider status, enable and disable events are ignored, so
 * switching a provider off produces no call into the service.
 */
package app.courier.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.bridetra.kurye.BackgroundLocationService;

public final class LocationListenerAdapter implements LocationListener {
    public final BackgroundLocationService service;

    public LocationListenerAdapter(BackgroundLocationService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.service.onLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
