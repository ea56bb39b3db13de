package au.alrevo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.ixvito.AUService;

import com.quametro.android_utilities.BuildConfig;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Base activity. Launcher controllers start and bind their service, Firebase controllers upload
 * their token on each start, and the class adds logging, keyboard and navigation helpers.
 */
public abstract class EMViewControllerDefault extends Activity
{
    // Launcher controller
    private EMILauncherController __launcherController;

    // Firebase
    private EMIFirebase __firebase;

    // Service
    private AUService __appService;
    /**
     * Set when the bind is made. It decides whether onDestroy unbinds, even when the service never
     * connected or its process died.
     */
    boolean __appServiceBound = false;

    /**
     * Optional method to get the custom icon from {@link AUService}.
     * @return The icon resource ID.
     */
    protected int GetAppServiceIcon() { return 0; }

    /**
     * The service must return an AUService.AUServiceBinder from onBind, or the cast below throws.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AUService.AUServiceBinder binder = (AUService.AUServiceBinder) service;
            __appService = binder.getService();
            __appServiceBound = true;
            // Called after the fields are set, so GetAppService is not null inside this hook.
            OnAppServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            __appService = null;
            // Called after clearing, so GetAppService returns null inside this hook.
            OnAppServiceDisconnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if launcher controller
        if(this instanceof EMILauncherController) {
            __launcherController = (EMILauncherController)this;
            // Null when no type argument is found. In that case no service is started or bound.
            Class<? extends AUService> cls = GetGenerics();
            if(cls != null) {
                // Passes this controller's class and GetAppServiceIcon(), which is 0 unless
                // overridden.
                AUService._Start(getApplicationContext(), cls, getClass(), GetAppServiceIcon(), null);
                // Prepare interface to service
                Intent intent = new Intent(this, cls);
                __appServiceBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }

        // Local request setup
        EMLocalRequest._Setup(getApplicationContext());

        // Subclasses overriding InitFirebase must call super, or __firebase stays null and onStart
        // skips the Firebase check.
        InitFirebase();
    }

    private Class<? extends AUService> GetGenerics()
    {
        // Only interfaces declared directly on the runtime class are seen. If a superclass
        // implements EMILauncherController, or it is implemented raw, the result is null.
        Type[] genericInterfaces = getClass().getGenericInterfaces();
        for(Type genericInterface : genericInterfaces)
        {
            if(genericInterface instanceof ParameterizedType)
            {
                Type[] genericTypes = ((ParameterizedType) genericInterface).getActualTypeArguments();
                // Takes the first argument of the first parameterized interface, so the declared
                // interface order matters. The argument must be a concrete class for the cast to
                // succeed.
                if(genericTypes.length > 0) return (Class)genericTypes[0];
            }
        }
        return null;
    }

    protected void OnAppServiceConnected() {}

    protected void OnAppServiceDisconnected() {}

    /**
     * Optional method to implement additional functions. Base implementation binds current class
     * to the {@link EMIFirebase} implementation.
     */
    protected void InitFirebase()
    {
        if(this instanceof EMIFirebase) {
            // Cast to the interface
            __firebase = (EMIFirebase) this;
        }
    }

    /**
     * Required implementation to check firebase settings.
     * Here are defined the different firebase elements and a successful check will upload the token, if valid.
     * @return True if firebase is initialized and can receive push notifications.
     */
    protected abstract boolean CheckFirebaseStatus();

    /**
     * Required implementation to upload firebase registration token.
     * @param params Parameters that can be used for firebase upload.
     * @param listener Callback implementation to handle result. If null, no callback is performed.
     */
    protected abstract void UploadToken(HashMap<String, Object> params, EMDataRequest.EMIRequestResultHandler listener);

    @Override
    protected void onStart()
    {
        super.onStart();

        // Check for Firebase elements
        if (__firebase == null) return;
        // Runs on every start, so the token may be uploaded many times.
        CheckFirebase();
    }

    /**
     * The token is uploaded only when CheckFirebaseStatus returns true.
     */
    protected final void CheckFirebase()
    {
        // Firebase account: 1st status check, 2nd token upload
        if(CheckFirebaseStatus()) CheckFirebaseToken();
    }

    private void CheckFirebaseToken()
    {
        // If firebase is initialized the token can be upload
        HashMap<String, Object> params = __firebase._GetTokenParams();
        // Nothing is uploaded without params. "_IMEI" is put into the map that _GetTokenParams
        // returned.
        if(params == null) return;
        // Check IMEI
        String strIMEI = EMGeneralInfo._FindIMEI(this);
        // No upload when no IMEI can be found.
        if(strIMEI == null) return;

        params.put(BuildConfig._IMEI_NAME, strIMEI);
        UploadToken(params, null); // * Null: no hay qué hacer
    }

    /**
     * Optional implementation to decide if back navigation should proceed.
     * Default value: true.
     * @return Value to indicate if the View Controller may go back.
     */
    protected boolean ShouldGoBack()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbind service
        if (__launcherController != null && __appServiceBound) {
            // Guarded because unbinding a connection that was never bound throws
            // IllegalArgumentException.
            unbindService(connection);
        }
    }

    // Keyboard functions
    /**
     * Hides the keyboard, if active.
     */
    protected void HideSoftKeyboard()
    {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the keyboard and request focus for an specific widget.
     * @param view Widget to get focus and keyboard input.
     */
    protected void ShowSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Implementable method called before configuration change is made.
     * @param orientation The new configuration orientation.
     */
    protected void WillRototate(int orientation) {}

    // Message functions
    /**
     * Shows a long toast message.
     * @param message Message to be displayed.
     */
    public void _ShowToastMessage(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /*
    Short logs
     */

    /**
     * Shows a debug message.
     * @param message Message to be displayed.
     */
    public void _PrintA(String message)
    {
        EMDebug._A(getClass().getName(), message);
    }

    public void _PrintW(String message)
    {
        EMDebug._W(getClass().getName(), message);
    }

    public void _PrintE(String message)
    {
        EMDebug._E(getClass().getName(), message);
    }

    public void _PrintI(String message)
    {
        EMDebug._I(getClass().getName(), message);
    }


    // Intent utilities
    /**
     * Launches a view controller with no data to pass.
     * @param cls View controller class to launch.
     */
    public void _PresentViewController(Class<? extends EMViewControllerDefault> cls)
    {
        Intent intent = new Intent(getApplicationContext(), cls);
        // No data to add
        startActivity(intent);
    }

    /**
     * Launches a view controller with data to pass.
     * @param cls View controller class to launch.
     * @param data Data to pass on view controller creation; values are either a HashMap or a String.
     */
    public void _PresentViewController(Class<? extends EMViewControllerDefault> cls, HashMap<String, Object> data)
    {
        Intent intent = new Intent(getApplicationContext(), cls);

        // Requires non-null data. Each value must be a HashMap or a String, and any other type
        // throws ClassCastException when cast to String.
        for (String key : data.keySet()) {
            Object object = data.get(key);

            if (object instanceof HashMap) { // Collections
                HashMap<String, String> values = (HashMap<String, String>) object;
                intent.putExtra(key, values);
            } else { // Strings
                String values = (String) object;
                // The cast picks the Serializable overload of putExtra.
                intent.putExtra(key, (Serializable) values);
            }
        }

        startActivity(intent);
    }

    /**
     * Launches a view controller with certain data and clears all activities on top of it.
     * @param cls View controller class to launch.
     * @param data Data to pass on view controller creation; may be null.
     */
    public void _PresentViewControllerClear(Class<? extends EMViewControllerDefault> cls, HashMap<String, Object> data)
    {
        Intent intent = new Intent(getApplicationContext(), cls);
        // If the target is already in the task, the activities above it are finished and, with
        // SINGLE_TOP, that instance receives the intent in onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (data != null) {
            for (String key : data.keySet()) {
                Object object = data.get(key);

                if (object instanceof HashMap) { // Collections
                    HashMap<String, String> values = (HashMap<String, String>) object;
                    intent.putExtra(key, values);
                } else { // Strings
                    String values = (String) object;
                    intent.putExtra(key, (Serializable) values);
                }
            }
        }

        startActivity(intent);
    }

    /**
     * Action performed when screen rotates.
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Get current orientation
        int currentOrientation = getResources().getConfiguration().orientation;

        // Notify something changed here
        WillRototate(currentOrientation);

        // WillRototate runs before super, with the orientation read from the activity's resources
        // rather than from newConfig.
        super.onConfigurationChanged(newConfig);
    }

    // Action bar
    /**
     * Handles the home item as back navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home item goes through onBackPressed, so ShouldGoBack also governs it.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        // Other items are not consumed.
        return false;
    }

    /**
     * Overrides the default implementation. Calls <code>super</code> only if {@link #ShouldGoBack()} allows it.
     */
    @Override
    public void onBackPressed()
    {
        if (ShouldGoBack()) {
            super.onBackPressed();
        }
    }

    protected AUService GetAppService()
    {
        return __appService;
    }

    /*
    Common functions
     */
    public boolean SendSMS(String telephone, String message)
    {
        _PrintE(telephone + ":" + message);

        // True means the send was attempted. No sent or delivery intents are passed, so delivery
        // is not tracked.
        boolean bAllowed = false;
        // Below M, permissions are granted at install, so no runtime check is made.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                SmsManager.getDefault().sendTextMessage(telephone, null, message, null, null);
                bAllowed = true;
            }
        }
        else {
            SmsManager.getDefault().sendTextMessage(telephone, null, message, null, null);
            bAllowed = true;
        }

        _ShowToastMessage(bAllowed ? "SMS enviado" : "No fue posible enviar SMS");
        return bAllowed;
    }
}
