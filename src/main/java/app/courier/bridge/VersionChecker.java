/*
 * Checks the installed app version against the server and reports back to MainActivity. Any mode
 * other than 0 runs the network check and posts a WebViewSetupTask with the current, required and
 * latest version codes plus the update URL to the UI thread. Any failure posts a mode-0
 * VersionChecker to the UI thread instead. Mode 0 clears versionCheckStarted and shows a
 * non-cancelable error dialog whose only button, through DialogClickListener mode 0, calls
 * startVersionCheck again.
 */
package app.courier.bridge;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bridetra.kurye.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class VersionChecker implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public VersionChecker(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                // Reset on the UI thread, so the flag no longer marks a check as running once the
                // failure dialog is up.
                activity.versionCheckStarted = false;
                AlertDialog errorDialog = new AlertDialog.Builder(activity)
                        .setTitle("Sürüm kontrolü yapılamadı")
                        .setMessage("Uygulama sürümü doğrulanamadı. İnternet bağlantınızı kontrol edip tekrar deneyiniz.")
                        .setPositiveButton("Tekrar Dene", new DialogClickListener(activity, 0))
                        .create();
                errorDialog.setCancelable(false);
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
                break;
            }
            default: {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://courier-api.example/api/app_version.php").openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Caches are disabled so each check reads the server's current answer.
                    connection.setUseCaches(false);
                    // Any non-2xx code throws, so it takes the same error-dialog path as a network
                    // failure.
                    if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                        throw new IllegalStateException("Version check HTTP " + connection.getResponseCode());
                    }
                    StringBuilder responseBuilder = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Newlines are dropped while joining; JSON does not allow raw newlines
                            // inside strings, so the parsed value is unchanged.
                            responseBuilder.append(line);
                        }
                    }
                    JSONObject response = new JSONObject(responseBuilder.toString());
                    // A reply without ok set to true counts as a failure even when the status was
                    // 2xx.
                    if (!response.optBoolean("ok", false)) {
                        throw new IllegalStateException("Version check rejected");
                    }
                    // minimum_version_code is mandatory because getInt throws if it is absent,
                    // while latest_version_code defaults to the minimum; for example a reply with
                    // only minimum_version_code 40 gives required 40 and latest 40.
                    int requiredVersion = response.getInt("minimum_version_code");
                    int latestVersion = response.optInt("latest_version_code", requiredVersion);
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // From API 28 the long version code is read and cast to int; older releases
                    // use the int versionCode field.
                    int currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? (int) packageInfo.getLongVersionCode()
                            : packageInfo.versionCode;
                    // A missing update_url becomes an empty string rather than null.
                    String updateUrl = response.optString("update_url", "");
                    activity.runOnUiThread(new WebViewSetupTask(activity, currentVersion, requiredVersion, latestVersion, updateUrl));
                } catch (Exception error) {
                    if (connection != null) connection.disconnect();
                    activity.runOnUiThread(new VersionChecker(activity, 0));
                } finally {
                    if (connection != null) connection.disconnect();
                }
                break;
            }
        }
    }
}
