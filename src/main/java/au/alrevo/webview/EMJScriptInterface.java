/*
 * Bridge object that pages call as JavaScript methods, plus a keyboard watcher that reports the
 * keyboard height back to the page. The page must first send its viewport height through
 * _SetSizeWindow or _ScrollWithFocus, and until then keyboard changes are ignored. Each change is
 * scaled into page units and sent as Mobile._SetKeyBoardSize, at most once per 500 ms, with the
 * newest size deferred rather than dropped. Bridge calls arrive off the UI thread, so web view
 * work is posted to it.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import au.quatetia.EMDebug;

import java.util.Date;

public class EMJScriptInterface {
    protected Context context;
    protected WebView webView;
    protected int _screenHeight = 0;
    protected long lastInvokeMethod = 0;
    protected Runnable __pendingSize = null;

    public EMJScriptInterface(Context context, WebView webView){
        this.context = context;
        this.webView = webView;

        // Casts the context to Activity, so the bridge must be built with an activity.
        new EMKeyboardHeightProvider(((Activity)context).getWindow().getDecorView(), (change, diff) ->
                onKeyboardHeightChanged(change, diff));
    }

    @JavascriptInterface
    public void _ShowMessage(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void _ClearHistory(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public void _ClearCache() {
        EMDebug._E("*******", "CLEAR Cache.....");
        webView.post(() -> webView.clearCache(true));
    }

    @JavascriptInterface
    public void _ScrollWithFocus(int scrollHeight, int top, boolean scroll){
        _screenHeight = scrollHeight;
    }

    @JavascriptInterface
    public void _SetSizeWindow(int width, int height){
        _screenHeight = height;
    }

    private void onKeyboardHeightChanged(float change, float diff) {
        if(_screenHeight == 0) return;
        long currentTime = (new Date()).getTime();
        float keyboardSize = 0;
        if(change > 0)
            keyboardSize = change / (diff / _screenHeight);

        String strFunc = String.format("_SetKeyBoardSize(%s);", keyboardSize);
        // Drops any deferred send, so only the newest size stays queued.
        webView.removeCallbacks(__pendingSize);
        if (currentTime - lastInvokeMethod > 500) {
            lastInvokeMethod = currentTime;
            CallMethod(strFunc);
        } else {
            // A change within 500 ms of the last call is sent when that time is up, so the last size is not lost.
            __pendingSize = () -> { lastInvokeMethod = new Date().getTime(); CallMethod(strFunc); };
            webView.postDelayed(__pendingSize, 500 - (currentTime - lastInvokeMethod));
        }
    }

    private void CallMethod(String strFunc){
        String strMethod = String.format("javascript:Mobile.%s", strFunc);
        webView.post(() -> webView.loadUrl(strMethod));
    }
}
