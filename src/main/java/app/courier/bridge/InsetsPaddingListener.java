/*
 * Pads the main screen by the system bars: the base padding captured before any insets, plus the
 * system-window insets of each pass.
 */
package app.courier.bridge;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
        return insets;
    }

}
