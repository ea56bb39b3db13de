/*
 * Runs runtime permission requests for an activity: subclasses register permissions with
 * listeners, and the first resume after each start reports the ones already held and asks for the
 * rest in one system dialog. Dialog results go back to the same listeners, and a list tracks which
 * permissions are held. The flag cleared in onStart and set after the check keeps the request from
 * repeating on later resumes.
 */
package au.alrevo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class EMPermissionsController extends EMViewController
{
    /**
     * Maps each registered permission to its listener. It is cleared in onCreate, so subclasses
     * must register after calling super.onCreate.
     */
    private HashMap<String, EMIPermissionStatusListener> __permissions = new HashMap<>();
    private boolean __permissionChecked;

    private final List<String> __currentGrantedPermissions = new ArrayList<>();

    protected void RegisterPermission(String strPermission, EMIPermissionStatusListener listener)
    {
        __permissions.put(strPermission, listener);
    }

    protected void OnBuildPermissions(List<String> strPermissions)
    {
    }

    /**
     * Returns true for an empty argument list and stops at the first permission that is not
     * granted.
     */
    public final boolean _ArePermissionsGranted(String... permissions)
    {
        for(String s : permissions) {
            if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public final boolean _HasMissingPermissions()
    {
        // Compares counts only: true when fewer permissions are held than are registered.
        return __permissions.size() > __currentGrantedPermissions.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        __permissions.clear();

        // Detect if IMEIPermission is required
        if(this instanceof EMIImeiFirebase) {
            _PrintE("TODO: Add automatic IMEI permission ********************");
            IMEIPermissions();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        __permissionChecked = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Showing the permission dialog pauses and resumes the activity, so the flag makes that
        // later resume skip the check.
        CheckPermissions();
    }

    private void IMEIPermissions()
    {
        RegisterPermission(Manifest.permission.READ_PHONE_STATE, ((EMIImeiFirebase)this)._GetIMEIPermissionListener());
    }

    private void CheckPermissions()
    {
        if(__permissionChecked) return;
        __currentGrantedPermissions.clear();

        List<String> listRequestPermissions = new ArrayList<>();
        // Permissions added here are requested but have no listener, so only the granted list
        // learns of them.
        OnBuildPermissions(listRequestPermissions);

        Set<String> keys = __permissions.keySet();
        for (String strPermission : keys) {
            if (_ArePermissionsGranted(strPermission)) {
                _PrintI("Already granted: " + strPermission);
                __currentGrantedPermissions.add(strPermission);
                OnPermissionGranted(strPermission, true);
            } else {
                listRequestPermissions.add(strPermission);
            }
        }

        if (listRequestPermissions.size() > 0) {
            String[] astrPermissions = listRequestPermissions.toArray(new String[0]);
            // Request code 1000 is not checked when the results arrive.
            requestPermissions(astrPermissions, 1000);
        }

        __permissionChecked = true;
    }

    protected final void _CheckPermissions()
    {
        _PrintW("Forcing permissions check");
        __permissionChecked = false;
        CheckPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strPermissions, int[] iResults)
    {
        // The two arrays run in parallel, so entry i of each describes the same permission.
        for(int i = 0; i < strPermissions.length; i++) {
            String strPermission = strPermissions[i];
            boolean bGranted = iResults[i] == PackageManager.PERMISSION_GRANTED;

            _PrintE("Permission " + (bGranted ? "granted" : "denied") + " by user: " + strPermission);
            if(bGranted) OnPermissionGranted(strPermission, false);
            else {
                EMIPermissionStatusListener listener = __permissions.get(strPermission);
                if(listener != null) listener._OnPermissionRejected(strPermission);
            }
        }
    }

    /**
     * The flag is true when the permission was already held at check time and false when the user
     * has just granted it.
     */
    protected void OnPermissionGranted(String permission, boolean granted)
    {
        if (!__currentGrantedPermissions.contains(permission)) __currentGrantedPermissions.add(permission);
        EMIPermissionStatusListener listener = __permissions.get(permission);
        if(listener != null) listener._OnPermissionGranted(permission, granted);
    }
}
