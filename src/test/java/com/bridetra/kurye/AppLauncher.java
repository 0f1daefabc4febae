package com.bridetra.kurye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import courier.api.CourierApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: Robolectric, its host, launches the launcher activity as Android does, against
 * the courier API stand-in, and this prints what the screen then shows. The README's start command
 * runs it; its name keeps it out of the test run. -Dkurye.minVersion sets the version the API asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CourierApiServer api = CourierApiServer.start();
        api.minimumVersionCode = Integer.getInteger("kurye.minVersion", 0);
        api.latestVersionCode = api.minimumVersionCode;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        KuryeTestBase.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Diyalog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
                    + "\n  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        } else {
            ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            WebView page = (WebView) screen.getChildAt(0);
            System.out.println("Ana ekran: WebView " + shadowOf(page).getLastLoadedUrl()
                    + ", köprü KuryeAndroid: " + shadowOf(page).getJavascriptInterface("KuryeAndroid").getClass().getName());
        }
        api.stop();
    }
}
