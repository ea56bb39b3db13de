/*
 * Base activity that hosts a web view with JavaScript and DOM storage enabled. It sets a chrome
 * client from GetChromeClient, a page client that shows loading and error dialogs, and the bridge
 * exposed to scripts as Mobile. While history exists, back presses go to the page's
 * Mobile._OnBack. File chooser results return through onActivityResult, which answers and clears
 * the static callback that the chrome client stored.
 */
package au.alrevo.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.alrevo.EMPermissionsController;
import au.lorronia.EMLocalRequest;

import com.quametro.android_utilities.R;

public class EMWebView extends EMPermissionsController {
    protected WebSettings webSettings;
    protected WebView _webView;
    EMWebChromeClient webChromeClient;
    private EMWebViewClient webClient;

    /**
     * The back and keyboard scripts call Mobile by its literal name, so changing this alone breaks
     * them.
     */
    protected String objAPPName = "Mobile";

    /** Called when the activity is first created. */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_webview);

        EMLocalRequest._Setup(this);

        _webView = findViewById(R.id.webView);

        webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // GetChromeClient is the subclass hook and runs during onCreate, so overrides cannot rely
        // on fields set later.
        webChromeClient = GetChromeClient();
        _webView.setWebChromeClient(webChromeClient);

        webClient = new EMWebViewClient(this, _webView);
        _webView.setWebViewClient(webClient);
        _webView.addJavascriptInterface(new EMJScriptInterface(this, _webView), objAPPName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the client's dialog so it does not outlive the activity window.
        webClient.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (_webView.canGoBack()) {
            // The page decides how to go back; the web view history is not popped here.
            String script = "javascript:Mobile._OnBack();";
            _webView.post(new Runnable() {
                @Override
                public void run() {
                    _webView.loadUrl(script);
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode){
            case EMWebChromeClient.FILECHOOSER_RESULTCODE:
                if (EMWebChromeClient.mUploadMessages == null)
                    return;

                handleUploadMessage(requestCode, resultCode, intent);
                break;
        }
    }

    private void handleUploadMessage(int requestCode, int resultCode, Intent data){
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            try{
                // Empty returned data means the camera was used, so the address prepared before
                // launch is passed on.
                Uri result = (data == null || data.getData() == null) ? EMWebChromeClient.mCapturedImageURI : data.getData();
                results = new Uri[]{result};
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Answered with null on cancel and then cleared, so the page can open the chooser again.
        EMWebChromeClient.mUploadMessages.onReceiveValue(results);
        EMWebChromeClient.mUploadMessages = null;
    }

    protected EMWebChromeClient GetChromeClient(){
        return new EMWebChromeClient(this);
    }
}
