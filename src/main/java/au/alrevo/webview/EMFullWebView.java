/*
 * Lays the web view activity out edge to edge under a transparent status bar, with dark bar icons
 * when the subclass reports a light bar. The window flags are set before the base onCreate
 * inflates the web view and begins loading pages.
 */
package au.alrevo.webview;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import au.lorronia.EMGeneralInfo;

public abstract class EMFullWebView extends EMWebView {
    /** Called when the activity is first created. */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because the page client injects this value into every page
        // that starts loading.
        EMWebViewClient._heightStatusBar = EMGeneralInfo._GetHeightStatusBar(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int flags = IS_BAR_LIGHT()
                ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
    }

    protected abstract boolean IS_BAR_LIGHT();
}
