/*
 * Opens the update URL in whichever app handles ACTION_VIEW when the dialog button is pressed.
 */
package app.courier.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bridetra.kurye.MainActivity;

public final class UpdateLinkClickListener implements DialogInterface.OnClickListener {
    public final String url;
    public final MainActivity activity;

    public UpdateLinkClickListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null, empty or whitespace-only URL makes the click do nothing.
        if (url != null && !url.trim().isEmpty()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                // If the view intent cannot be started, for example because no app handles the
                // URI, a short toast appears instead of the exception escaping onClick.
                Toast.makeText(activity, "Güncelleme sayfası açılamadı.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
