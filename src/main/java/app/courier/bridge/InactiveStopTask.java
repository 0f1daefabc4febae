/*
 * Stops the location service or clears its request flag, depending on mode. Mode 0 posts a
 * notification that location is not being sent and then calls stopSelf. Any other mode only sets
 * requestPending to false, leaving the service running.
 */
package app.courier.bridge;

import com.bridetra.kurye.BackgroundLocationService;

public final class InactiveStopTask implements Runnable {
    public final int mode;
    public final BackgroundLocationService service;

    public InactiveStopTask(BackgroundLocationService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                service.updateNotification("Kurye pasif; konum gönderilmiyor.");
                service.stopSelf();
                break;
            }
            default: {
                service.requestPending = false;
                break;
            }
        }
    }
}
