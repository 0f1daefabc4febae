/*
 * Stand-in for Play services' fused location client (R8 name V.b_2). It hands on to the platform
 * LocationManager of the Context it is built with: e delivers that manager's fixes and provider
 * availability to a callback, b removes them again, c gives the last known fix and d a current
 * one. It makes up no fix.
 */
package V;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import c0.i_2;
import c0.j_2;
import c0.n_2;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class b_2 {

    /** The location API the client is built for. */
    public static final Object j = new Object();

    public final LocationManager manager;
    private final Map<Object, LocationListener> listeners = new HashMap<>();

    public b_2(Context context, Object api, Object options, Object settings) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static n_2 done(Object result) {
        i_2 source = new i_2();
        source.a(result);
        return source.a;
    }

    /** Every enabled provider but the passive one. */
    private List<String> providers() {
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /**
     * Each fix of the enabled providers reaches the callback as a result of one location. When the
     * last of those providers is disabled, or one is enabled again, the callback gets the new
     * availability: 1000 for none, 0 for some.
     */
    public synchronized n_2 e(LocationRequest request, Y.c_2 callback, Looper looper) {
        List<String> listened = providers();
        LocationListener listener = new LocationListener() {
            private boolean available = true;

            @Override
            public void onLocationChanged(Location location) {
                callback.b(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                availabilityChanged();
            }

            @Override
            public void onProviderDisabled(String provider) {
                availabilityChanged();
            }

            private void availabilityChanged() {
                boolean now = false;
                for (String provider : listened)
                    now |= manager.isProviderEnabled(provider);
                if (now != available) {
                    available = now;
                    callback.a(new LocationAvailability(now ? 0 : 1000));
                }
            }
        };
        for (String provider : listened)
            manager.requestLocationUpdates(provider, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
        LocationListener previous = listeners.put(callback, listener);
        if (previous != null)
            manager.removeUpdates(previous);
        return done(null);
    }

    /** Removes the updates registered for the key's listener; the result tells if there were any. */
    public synchronized n_2 b(J.f_2 key, int methodKey) {
        LocationListener listener = listeners.remove(key.listener);
        if (listener != null)
            manager.removeUpdates(listener);
        return done(listener != null);
    }

    /** The newest last known fix of the enabled providers, null when none has one. */
    public n_2 c(int methodKey, J.i_2 call) {
        Location newest = null;
        for (String provider : providers()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()))
                newest = location;
        }
        return done(newest);
    }

    /** The first current fix of an enabled provider; null when none comes within the request's duration. */
    public n_2 d(Y.a_2 request, A0.c_2 token) {
        i_2 source = new i_2();
        boolean asked = false;
        for (String provider : providers()) {
            manager.getCurrentLocation(provider, null, j_2.a, location -> {
                if (location != null)
                    source.c(location);
            });
            asked = true;
        }
        if (!asked)
            source.c(null);
        else
            new Handler(Looper.getMainLooper()).postDelayed(() -> source.c(null), request.durationMillis);
        return source.a;
    }

}
