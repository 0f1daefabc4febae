/*
 * WebSettings calls of API 26 and later.
 */
package compat;

import android.webkit.WebSettings;

public final class Api26Helper {

    private Api26Helper() {
    }

    public static void configureWebSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

}
