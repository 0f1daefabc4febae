/*
 * Runnable that switches on kind to run one of several short jobs against its target. Any kind
 * above 6 runs the repeating location tick of BackgroundLocationService. That tick restores state
 * and checks the session key, shift flag and courier status. It then picks a fix, filters it by
 * accuracy, coordinate range and plausible movement, and starts an upload thread. Finally it
 * reposts itself on the service's handler every 8 seconds.
 */
package app.location.service;

import J.C_2;
import J.z_2;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.courier.bridge.ApiTaskRunnable;
import app.courier.bridge.LocationUploader;
import app.util.SessionStore;

import com.bridetra.kurye.BackgroundLocationService;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

public final class LocationTask implements Runnable {

    /**
     * Selects the job in run(): values 0 to 6 are the fixed cases, and every other value falls
     * through to the location tick.
     */
    public final int kind;
    public final Object target;

    /**
     * General constructor for kinds without a typed constructor; target is cast in run() to the
     * type its kind needs, so a mismatch fails only when the task runs.
     */
    public LocationTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Every step runs synchronized on the target's field a, so the checks and calls are not
     * interleaved with other holders of that lock.
     */
    private void releaseWakeLockOnTimeout() {
        b0.a_2 wakeLock = (b0.a_2) target;
        synchronized (wakeLock.a) {
            if (wakeLock.b()) {
                Log.e("WakeLock", String.valueOf(wakeLock.j).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                wakeLock.d();
                if (wakeLock.b()) {
                    wakeLock.c = 1;
                    wakeLock.e();
                }
            }
        }
    }

    /**
     * The callback is read from field e under the lock on field d; a null callback is skipped.
     */
    private void runPendingCallback() {
        c0.l_2 owner = (c0.l_2) target;
        synchronized (owner.d) {
            c0.b_2 callback = (c0.b_2) owner.e;
            if (callback != null)
                callback.a();
        }
    }

    @Override
    public final void run() {
        Location bestLocation = null;
        switch (kind) {
            case 0:
                IOException error = new IOException("TIMEOUT");
                if (((c0.i_2) target).b(error)) {
                    Log.w("Rpc", "No response");
                }
                return;
            case 1:
                ((J.m_2) target).b();
                return;
            case 2:
                J.m_2 abstractGoogleApiClient = (J.m_2) ((A0.c_2) target).c_3;
                ((com.google.android.gms.common.internal.a_2) abstractGoogleApiClient.b_3)
                        .e(abstractGoogleApiClient.b_3.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 3:
                H.a_2 result = new H.a_2(4, null, null);
                ((z_2) target).h.b(result);
                return;
            case 4:
                throw null;
            case 5:
                releaseWakeLockOnTimeout();
                return;
            case 6:
                runPendingCallback();
                return;
            default:
                BackgroundLocationService service = (BackgroundLocationService) target;
                // These three calls run on every tick before any check, so they happen even when
                // the tick stops early.
                service.acquireWakeLock();
                service.requestFreshLocation();
                service.restoreState();
                // An empty or blank session key ends this tick with a notification, but the task
                // is still rescheduled below.
                String sessionKey = SessionStore.getSessionKey(service).trim();
                tick: {
                    if (sessionKey.isEmpty()) {
                        service.updateNotification("Oturum anahtarı yok; tekrar giriş yapın.");
                    } else {
                        SharedPreferences prefs = service.prefs;
                        boolean sendingAllowed = false;
                        // With no preferences the shift counts as active. The courier status must
                        // also not be pasif, compared trimmed and lowercased, with null treated as
                        // empty; e.g. " Pasif " blocks sending.
                        boolean shiftActive = prefs == null || prefs.getBoolean("shift_active", false);
                        if (shiftActive) {
                            String status = service.courierStatus;
                            if (status == null) {
                                status = "";
                            }
                            sendingAllowed = !"pasif".equals(status.trim().toLowerCase(Locale.ROOT));
                        }
                        if (!sendingAllowed) {
                            service.updateNotification("Kurye pasif; konum gönderilmiyor.");
                        } else {
                            Location location = service.lastLocation;
                            // Without a stored fix, the tick falls back to the last known gps and
                            // network fixes chosen by pickBetterLocation. The result is stored and
                            // stays null when permission or the location manager is missing.
                            if (location == null) {
                                service.updateNotification("GPS konumu bekleniyor.");
                                if (service.hasLocationPermission() && service.locationManager != null) {
                                    Location gpsLocation = null;
                                    try {
                                        gpsLocation = service.locationManager.getLastKnownLocation("gps");
                                    } catch (IllegalArgumentException | SecurityException ignored) {
                                    }
                                    Location gpsBest = BackgroundLocationService.pickBetterLocation(null, gpsLocation);
                                    try {
                                        bestLocation = service.locationManager.getLastKnownLocation("network");
                                    } catch (IllegalArgumentException | SecurityException ignored) {
                                    }
                                    bestLocation = BackgroundLocationService.pickBetterLocation(gpsBest, bestLocation);
                                }
                                service.lastLocation = bestLocation;
                                location = bestLocation;
                            }
                            // A fix is used only when no upload is pending and its accuracy is
                            // above 0 and at most 100 m; otherwise control drops to the accuracy
                            // notice below.
                            if (location != null && !service.locationPending && location.hasAccuracy() && !(location.getAccuracy() <= 0.0f) && !(location.getAccuracy() > 100.0f)) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                // Rejects NaN or infinite coordinates and values outside latitude
                                // -90..90 and longitude -180..180.
                                if (!Double.isInfinite(latitude) && !Double.isNaN(latitude) && !Double.isInfinite(longitude) && !Double.isNaN(longitude) && latitude >= -90.0d && latitude <= 90.0d && longitude >= -180.0d && longitude <= 180.0d) {
                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                    // ApiTaskRunnable of kind 0 starts only while
                                    // ordersRequestPending is false, and not within 30000 ms of a
                                    // positive ordersRequestedAt. E.g. ordersRequestedAt 10000 and
                                    // now 25000 gives 15000 ms, so it waits.
                                    if (!service.ordersRequestPending && (service.ordersRequestedAt <= 0 || elapsedRealtime - service.ordersRequestedAt >= 30000L)) {
                                        service.ordersRequestPending = true;
                                        service.ordersRequestedAt = elapsedRealtime;
                                        new Thread(new ApiTaskRunnable(service, sessionKey, location, 0)).start();
                                    }
                                    // retryAfterElapsedMs is a not-before time on the
                                    // elapsedRealtime clock; until it is reached, the tick skips
                                    // uploading and only reschedules.
                                    if (SystemClock.elapsedRealtime() < service.retryAfterElapsedMs) {
                                        break tick;
                                    }
                                    synchronized (service) {
                                        if (service.lastSentLocation != null) {
                                            long elapsedMs = (location.getElapsedRealtimeNanos() - service.lastSentLocation.getElapsedRealtimeNanos()) / 1000000;
                                            // Skip fixes that moved further than the elapsed time and both accuracies allow.
                                            if (elapsedMs <= 0) {
                                                // When the new fix is not newer than the last sent
                                                // one, any move beyond 1 m is treated as
                                                // inconsistent.
                                                if (location.distanceTo(service.lastSentLocation) > 1.0f)
                                                    break tick;
                                            } else if (location.distanceTo(service.lastSentLocation) > elapsedMs / 1000.0f * 60.0f + (service.lastSentLocation.getAccuracy() + location.getAccuracy()) + 40.0f) {
                                                break tick;
                                            }
                                        }
                                    }
                                    // Set before the thread starts, so later ticks skip uploads
                                    // while this flag stays set.
                                    service.locationPending = true;
                                    // Sends a copy stamped with the current wall-clock and elapsed
                                    // times, leaving lastLocation itself unchanged.
                                    Location sentLocation = new Location(location);
                                    sentLocation.setTime(System.currentTimeMillis());
                                    sentLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                                    new Thread(new LocationUploader(service, sentLocation.getLatitude(), sentLocation.getLongitude(), sentLocation, sessionKey)).start();
                                    break tick;
                                }
                            }
                            // Reached when a fix was rejected for a pending upload, its accuracy
                            // or its coordinates; the notice shows the rounded accuracy, e.g.
                            // 153.6 becomes 154 m.
                            if (location != null && location.hasAccuracy()) {
                                service.updateNotification("Konum henüz uygun değil: " + Math.round(location.getAccuracy()) + " m");
                            }
                        }
                    }
                }
                // Every path of the tick ends here and reposts this same task after 8000 ms; with
                // no handler the loop stops.
                Handler handler = service.handler;
                if (handler != null) {
                    handler.postDelayed(this, 8000L);
                }
        }
    }

    public LocationTask(z_2 target) {
        kind = 3;
        Objects.requireNonNull(target);
        this.target = target;
    }

    public LocationTask(J.m_2 target) {
        kind = 1;
        Objects.requireNonNull(target);
        this.target = target;
    }

    public LocationTask(c0.l_2 target) {
        kind = 6;
        Objects.requireNonNull(target);
        this.target = target;
    }

    /**
     * Kind 4 checks owner for null but stores only target.
     */
    public LocationTask(J.j_2 owner, C_2 target) {
        kind = 4;
        Objects.requireNonNull(owner);
        this.target = target;
    }

}
