/*
 * Full-screen confirmation screen for a newly activated shift that can appear over the lock
 * screen. On creation it marks the shift active in kurye_state preferences, starts the background
 * location service, builds its layout in code and may ask for a battery-optimisation exemption.
 * confirmShift records the state again, tells ShiftActivationAlertService to stop its alarm, opens
 * MainActivity and finishes. An auto_confirm_shift extra, on the first or a later intent, leads to
 * confirmation without a tap.
 */
package com.bridetra.kurye;

import compat.OsCompat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.courier.bridge.ActivityClickListener;
import app.courier.bridge.DispatchRunnable;
import app.courier.bridge.LockScreenHelper;
import app.courier.bridge.NotificationChannels;

public class ShiftActivationAlertActivity extends Activity {
    public static final int INIT_MARKER;
    /**
     * Kept so confirmShift can disable it; null until onCreate builds the layout.
     */
    public Button confirmButton;

    static {
        INIT_MARKER = 0;
    }

    public final void confirmShift() {
        if (confirmButton != null) {
            // Disabled first, so further taps are ignored while the stop request and finish are in
            // progress.
            confirmButton.setEnabled(false);
        }

        SharedPreferences prefs = getSharedPreferences("kurye_state", MODE_PRIVATE);
        // Same values that startLocationService writes just below.
        prefs.edit()
            .putBoolean("shift_active", true)
            .putString("courier_status", "aktif")
            .apply();

        startLocationService();
        try {
            // The stop request is a plain startService call. Any RuntimeException is ignored so
            // that confirmation still completes.
            startService(new Intent(this, ShiftActivationAlertService.class)
                .setAction("com.bridetra.kurye.action.STOP_SHIFT_CONFIRMATION"));
        } catch (RuntimeException ignored) {
        }

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        startActivity(new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        ));
        finish();
    }

    /**
     * Rounds to the nearest pixel. Example: at density 2.75, 54 dp is 148.5, which rounds to 149.
     */
    public final int dpToPx(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    public final void onBackPressed() {
        // Vardiya uyarisi geri tusuyla kapatilamaz.
    }

    /**
     * Reached when a CLEAR_TOP/SINGLE_TOP intent targets an existing instance, such as the
     * service's confirm action. setIntent keeps getIntent current, and the extra confirms at once.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("auto_confirm_shift", false)) {
            confirmShift();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        
        // From API 27, lock-screen display and waking go through LockScreenHelper and a keyguard
        // dismiss request. Older releases use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showShiftAlertOverLockScreen(this);
            LockScreenHelper.turnOnShiftAlertScreen(this);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                OsCompat.requestDismissKeyguard(keyguardManager, this);
            }
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        window.setStatusBarColor(Color.rgb(6, 21, 53));
        window.setNavigationBarColor(Color.rgb(6, 21, 53));
        // Runs on every creation, so location tracking starts as soon as the screen appears,
        // before the user confirms.
        startLocationService();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dpToPx(24), dpToPx(36), dpToPx(24), dpToPx(36));
        layout.setBackgroundColor(Color.rgb(6, 21, 53));

        TextView title = new TextView(this);
        title.setText("Vardiya Başlatıldı");
        title.setTextSize(28);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView body = new TextView(this);
        body.setText("Yonetici sizi aktif duruma aldi. Konum takibi baslatiliyor; alarmi kapatmak icin onay verin.");
        body.setTextSize(16);
        body.setTextColor(Color.rgb(226, 232, 240));
        body.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.setMargins(0, dpToPx(18), 0, dpToPx(28));
        layout.addView(body, bodyParams);

        confirmButton = new Button(this);
        confirmButton.setText("ONAYLA");
        confirmButton.setAllCaps(false);
        confirmButton.setTextSize(16);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        confirmButton.setBackgroundColor(Color.rgb(34, 197, 94));
        // The click is handled by ActivityClickListener, which receives this activity and code 1.
        confirmButton.setOnClickListener(new ActivityClickListener(this, 1));
        layout.addView(confirmButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(54)
        ));

        setContentView(layout);

        // Asks for the battery-optimisation exemption on each creation until it is granted. A
        // missing settings screen throws and is ignored.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (RuntimeException ignored) {
            }
        }

        if (getIntent().getBooleanExtra("auto_confirm_shift", false)) {
            // Posted to the decor view, so it runs after onCreate returns rather than during it.
            // DispatchRunnable receives code 2 and this activity.
            getWindow().getDecorView().post(new DispatchRunnable(2, this));
        }
    }

    /**
     * Marks the shift active, then starts BackgroundLocationService with START_LOCATION, on API 26
     * and later through NotificationChannels.startShiftActivationService.
     */
    public final void startLocationService() {
        getSharedPreferences("kurye_state", MODE_PRIVATE)
            .edit()
            .putBoolean("shift_active", true)
            .putString("courier_status", "aktif")
            .apply();

        Intent service = new Intent(this, BackgroundLocationService.class)
            .setAction("com.bridetra.kurye.action.START_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.startShiftActivationService(this, service);
        } else {
            startService(service);
        }
    }
}
