/*
 * Page client that covers the web view with EMWarnDialog while pages load or fail. The constructor
 * shows the dialog in its loading state. A load that finishes without error hides it, and a
 * main-frame error switches it to the message for that code. isError carries a failure from the
 * error callback to the following onPageFinished and is reset there.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EMWebViewClient extends WebViewClient {
    private Activity activity;
    private WebView webView;
    private EMWarnDialog alertDialog;
    private boolean isError = false;
    /**
     * Static because EMFullWebView sets it before this client exists; it is injected into each
     * page as heightStatusBar.
     */
    public static int _heightStatusBar = 0;

    public EMWebViewClient(Activity activity, WebView webView){
        super();
        this.activity = activity;
        this.webView = webView;

        ShowWarnDialog(EMWarnDialog.SUCCESS_CODE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        view.loadUrl(String.format("javascript:heightStatusBar = %d", _heightStatusBar));
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // An errored load also finishes, so the flag keeps the dialog open with its message.
        if(!isError && alertDialog.isShowing()) {
            alertDialog.dismiss();
            view.setVisibility(View.VISIBLE);
        }

        isError = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        isError = true;
        ShowWarnDialog(errorCode);

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only the page itself fails the load. Its images and other resources do not.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && request.isForMainFrame()) {
            isError = true;
            ShowWarnDialog(error.getErrorCode());
        }

        super.onReceivedError(view, request, error);
    }

    private void ShowWarnDialog(int errorCode){
        if (activity.isFinishing()) {
            return;
        }

        if(alertDialog == null){
            // Reload shows the loading state and hides the web view until onPageFinished reveals
            // it again.
            alertDialog = new EMWarnDialog(activity, () -> {
                ShowWarnDialog(EMWarnDialog.SUCCESS_CODE);
                webView.reload();
                webView.setVisibility(View.GONE);
            });

            alertDialog._Show(errorCode);
        }else{
            alertDialog._Show(errorCode);
        }
    }

    public void onDestroy() {
        if(alertDialog != null){
            alertDialog.dismiss();
        }

        alertDialog = null;
    }
}
