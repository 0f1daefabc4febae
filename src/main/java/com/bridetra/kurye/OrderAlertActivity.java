/*
 * Full-screen order alert that OrderAlertService opens, over the lock screen. It shows the order's
 * title, branch and message with a "Kabul Et" button; acceptOrder posts the acceptance on a
 * background thread through ApiTaskRunnable kind 2, whose result tasks tell the service or
 * re-enable the button. An auto_accept extra, on the first or a later intent, accepts without a
 * tap.
 */
package com.bridetra.kurye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.courier.bridge.ActivityClickListener;
import app.courier.bridge.ApiTaskRunnable;
import app.courier.bridge.LockScreenHelper;
import app.courier.bridge.OrderAlertRetryTask;
import app.util.SessionStore;

/**
 * The text fields are refilled by showOrder for each intent, so the screen always shows the order
 * that acceptOrder will accept.
 */
public class OrderAlertActivity extends Activity {
    /**
     * Disabled while an acceptance is under way; the result tasks enable it again on failure, and
     * showing an order enables it.
     */
    public Button acceptButton;
    /**
     * A missing "title", "branch" or "message" extra gives null, which the view shows as empty
     * text.
     */
    public TextView titleView;
    public TextView branchView;
    public TextView messageView;

    /**
     * The button is disabled before the thread starts, so a second tap cannot post a second
     * acceptance while the first is under way. The order id comes from the current intent, which
     * onNewIntent replaces. The session key is "" when no token was stored.
     */
    public final void acceptOrder() {
        // acceptButton is only assigned in onCreate, so a call before that skips the button and
        // still posts.
        if (acceptButton != null) {
            acceptButton.setEnabled(false);
        }
        new Thread(new ApiTaskRunnable(this, getIntent().getStringExtra("order_id"),
                SessionStore.getSessionKey(this), 2)).start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first order and acceptOrder would
        // accept its id instead of the one now shown.
        setIntent(intent);
        // showOrder re-enables the button, so a new order can be accepted even while an earlier
        // acceptance left it disabled.
        showOrder(intent);
        if (intent.getBooleanExtra("auto_accept", false)) {
            // Posting to the decor view queues the acceptance on the main thread after the pending
            // layout of the new order.
            getWindow().getDecorView().post(new OrderAlertRetryTask(this, 0));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 27 the lock-screen behaviour goes through LockScreenHelper; older releases only
        // have the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOrderAlertOverLockScreen(this);
            LockScreenHelper.turnOnOrderAlertScreen(this);
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        float density = getResources().getDisplayMetrics().density;
        // Dp to pixels: 24 dp at density 2.0 is 48 px, and at 2.75 it is 66 px after rounding.
        int padding = Math.round(24 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.rgb(6, 21, 53));

        int gap = Math.round(16 * density);
        // The order of the addText calls sets the top-to-bottom order: title, branch, message,
        // then the button added below.
        titleView = addText(layout, 28, Color.WHITE, Typeface.BOLD, gap);
        branchView = addText(layout, 20, Color.rgb(250, 204, 21), Typeface.BOLD, gap);
        messageView = addText(layout, 16, Color.rgb(226, 232, 240), Typeface.NORMAL, gap);

        acceptButton = new Button(this);
        acceptButton.setText("Kabul Et");
        acceptButton.setAllCaps(false);
        acceptButton.setTextSize(16);
        acceptButton.setTextColor(Color.WHITE);
        acceptButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        acceptButton.setBackgroundColor(Color.rgb(34, 197, 94));
        acceptButton.setOnClickListener(new ActivityClickListener(this, 0));
        // Full width and 54 dp tall, for example 162 px at density 3.0.
        layout.addView(acceptButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.round(54 * density)
        ));

        setContentView(layout);
        // showOrder must run after all four views exist, since it uses them without null checks.
        showOrder(getIntent());

        // The launching intent gets the same auto_accept check that onNewIntent applies to later
        // ones.
        if (getIntent().getBooleanExtra("auto_accept", false)) {
            window.getDecorView().post(new OrderAlertRetryTask(this, 0));
        }
    }

    /**
     * size is in sp, because setTextSize(float) uses scaled pixels, while bottomMargin is already
     * in pixels.
     */
    private TextView addText(LinearLayout layout, int size, int color, int style, int bottomMargin) {
        TextView text = new TextView(this);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setTypeface(Typeface.DEFAULT, style);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, bottomMargin);
        layout.addView(text, params);
        return text;
    }

    private void showOrder(Intent intent) {
        acceptButton.setEnabled(true);
        titleView.setText(intent.getStringExtra("title"));
        branchView.setText(intent.getStringExtra("branch"));
        messageView.setText(intent.getStringExtra("message"));
    }
}
