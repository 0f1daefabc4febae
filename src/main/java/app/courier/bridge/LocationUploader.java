/*
 * Sends one location fix to the server as a JSON POST on whatever thread runs it, then writes the
 * outcome back into the shared BackgroundLocationService. The constructor captures the service,
 * the coordinates, the Location and a bearer token. run() builds the body and posts it; on a 2xx
 * reply it either hands a skipped response to handleServerReason or records lastSentLocation and
 * clears the pending location. A non-2xx status or any exception sets retryAfterElapsedMs to an
 * 8-second deadline on the elapsed-realtime clock. The finally block clears
 * service.locationPending on every path, so the flag never stays true after an upload ends.
 */
package app.courier.bridge;

import android.location.Location;
import android.os.SystemClock;

import com.bridetra.kurye.BackgroundLocationService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LocationUploader implements Runnable {
    public final BackgroundLocationService service;
    /**
     * The separately passed coordinates are what go into lat and lng; accuracy, time, speed and
     * bearing are read from location instead.
     */
    public final double latitude;
    public final double longitude;
    public final Location location;
    public final String token;

    public LocationUploader(BackgroundLocationService service, double latitude, double longitude, Location location, String token) {
        this.service = service;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
        this.token = token;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("lat", latitude);
            body.put("lng", longitude);
            body.put("accuracy", location.getAccuracy());
            body.put("timestamp", location.getTime());
            body.put("heartbeat", true);
            int batteryLevel = service.getBatteryPercent();
            // A negative battery value is left out, so battery_level appears in the body only when
            // getBatteryPercent returned 0 or more.
            if (batteryLevel >= 0) body.put("battery_level", batteryLevel);
            // Speed and bearing are optional keys, added only when the fix actually carries them.
            if (location.hasSpeed()) body.put("speed", location.getSpeed());
            if (location.hasBearing()) body.put("bearing", location.getBearing());
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL("https://courier-api.example/api/update_location.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The same token is sent twice, as a bearer Authorization header and as
            // X-Courier-Token.
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Courier-Token", token);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                // Only a 2xx body is parsed; if the body is not valid JSON the catch below runs
                // and sets a retry deadline, just as for a network error.
                JSONObject response = new JSONObject(BackgroundLocationService.readResponse(connection));
                if (response.optBoolean("skipped", false)) {
                    service.handleServerReason(response, location);
                } else {
                    // lastSentLocation is written while holding the service's monitor, so code
                    // that synchronizes on the service sees the new value together with any other
                    // state guarded the same way.
                    synchronized (service) {
                        service.lastSentLocation = location;
                        SystemClock.elapsedRealtime();
                    }
                    service.retryAfterElapsedMs = 0L;
                    service.clearPendingLocation();
                    service.updateNotification("Konum gönderildi: " + Math.round(location.getAccuracy()) + " m");
                }
            } else {
                service.updateNotification("Sunucu konumu reddetti: HTTP " + status);
                // Both branches wait 8 s, but 422 also asks for a fresh fix; for example a 422 at
                // elapsed 100000 ms sets retryAfterElapsedMs to 108000 and calls
                // requestFreshLocation.
                if (status == 422) {
                    service.retryAfterElapsedMs = SystemClock.elapsedRealtime() + 8000L;
                    service.requestFreshLocation();
                } else {
                    service.retryAfterElapsedMs = SystemClock.elapsedRealtime() + 8000L;
                }
            }
        } catch (Exception exception) {
            service.updateNotification("Sunucu bağlantısı kurulamadı.");
            service.retryAfterElapsedMs = SystemClock.elapsedRealtime() + 8000L;
        } finally {
            if (connection != null) connection.disconnect();
            service.locationPending = false;
        }
    }
}
