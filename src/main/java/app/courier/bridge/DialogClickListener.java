/*
 * Handles a dialog button with an action picked by which: 0 restarts the version check, 1 opens
 * the battery-optimization exemption request for this package, and 2 opens the app settings. Any
 * other value opens the full-screen-intent permission screen for this package.
 */
package app.courier.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bridetra.kurye.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
        switch (this.which) {
            case 0: {
                activity.startVersionCheck();
                break;
            }
            case 1: {
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (RuntimeException ignored) {
                    activity.openAppSettings();
                }
                break;
            }
            case 2: {
                activity.openAppSettings();
                break;
            }
            default: {
                Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
            }
        }
    }
}
