/*
 * Browser-side hooks for the web view: it asks the user about geolocation per origin, forwards
 * page console output to a remote log, and opens an image picker for file inputs. The picker
 * stores the page's callback and the camera output address in static fields. The hosting
 * activity's onActivityResult completes the callback using them. Because the fields are static, a
 * new request replaces any pending one across instances.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

import java.io.File;

public class EMWebChromeClient extends WebChromeClient {
    protected Context ctx;

    public EMWebChromeClient(Context ctx){
        super();
        this.ctx = ctx;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The user decides for each origin, and the answer is not kept.
        new AlertDialog.Builder(ctx)
                .setMessage(origin + " quiere usar tu ubicación")
                .setPositiveButton("Permitir", (d, w) -> callback.invoke(origin, true, false))
                .setNegativeButton("Rechazar", (d, w) -> callback.invoke(origin, false, false))
                .setCancelable(false)
                .show();

        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Each message is written to the debug log before the ignore check, so ignored ones still
        // appear there.
        EMDebug._W("LOG;:::","[" + consoleMessage.messageLevel() + "] => "+consoleMessage.message() + ", Source: "+consoleMessage.sourceId()+" ("+consoleMessage.lineNumber()+")");
        if(IgnoreConsoleMessage(consoleMessage)){
            return true;
        }

        // Levels other than error, warning and debug, such as log and tip, are sent as I.
        String type = "I";
        if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            type = "E";
        else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
            type = "W";
        else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG)
            type = "D";

        // Sends the text, line, level letter, the identifier from GetUUID and the source to the
        // remote log.
        EMGeneralInfo.SendLog(consoleMessage.message(), " ("+consoleMessage.lineNumber()+")", type, EMGeneralInfo.GetUUID(ctx), consoleMessage.sourceId());

        return true;
    }

    //-------------------------onShowFileChooser----------------------------------------------------
    public static final int FILECHOOSER_RESULTCODE = 1;
    public static ValueCallback<Uri[]> mUploadMessages;
    public static Uri mCapturedImageURI;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Kept statically so the activity can answer it when the chooser returns.
        mUploadMessages = filePathCallback;
        return OpenImageChooser();
    }

    private boolean OpenImageChooser(){
        try{
            // Camera shots go to an appImages folder under public Pictures, named from the current
            // milliseconds, e.g. IMG_1700000000000.jpg.
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "appImages");
            if(!imageStorageDir.exists())
                imageStorageDir.mkdirs();

            File file = new File(imageStorageDir
                    + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            // Offers camera capture beside the gallery picker in one chooser; the request code
            // lets EMWebView route the result back.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            ((Activity)ctx).startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            // Returning false reports that the callback will not be answered here.
            return false;
        }
    }

    /**
     * Hook for subclasses to keep chosen messages out of the remote log; the base keeps them all.
     */
    public boolean IgnoreConsoleMessage(ConsoleMessage consoleMessage){
        return false;
    }
}
