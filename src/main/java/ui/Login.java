/*
 * Signs a user in once the phone-state permission is available. onCreate registers the permission
 * listener and wires the login button. A press before the permission is granted asks for it, and
 * the login then runs from the grant callback. onCreate also clears cached data: points of
 * interest, the static data of each sheet's class found by reflection, the sheets themselves and
 * the local requests. Login sends the credentials, the saved token and the IMEI. The answer code
 * either opens Main, replacing this task, or shows an error and re-enables the button.
 */
package ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.alrevo.EMIImeiFirebase;
import au.alrevo.EMILauncherController;
import au.alrevo.EMIPermissionStatusListener;
import au.alrevo.EMPermissionsController;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.galdavo.EMTokenManager;

import com.quatatia.spheregt.R;

import data.GeneralInfo;
import data.PointOfInteresting;
import data.SummarySheet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Es el login que verifica los usuarios registrados.
 */
public class Login
        extends EMPermissionsController
        implements EMILauncherController,EMIImeiFirebase {
    private EditText __userNameText;
    private EditText __passwdText;
    private TextView __errorMessageText;
    private Button   __loginButton;
    private CheckBox __rememberCheck;
    /**
     * Set by the permission callbacks. __loginPressed remembers a press made before the permission
     * was granted.
     */
    private boolean __loginAvailable = false;
    private boolean __loginPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_login);

        RegisterPermission(Manifest.permission.READ_PHONE_STATE,new EMIPermissionStatusListener(){
            @Override
            public void _OnPermissionRejected(String permission) {
                __loginAvailable = false;
                // Resetting the pressed flag keeps a later grant from logging in without a new
                // press.
                __loginPressed = false;
            }

            @Override
            public void _OnPermissionGranted(String permission,boolean alreadyGranted) {
                __loginAvailable = true;
                // The deferred login runs only if the button was pressed first, whether or not the
                // permission was already granted.
                if (__loginPressed) {
                    Login();
                    __loginPressed = false;
                }
            }
        });

        __userNameText = findViewById(R.id.Login_userName);
        __passwdText = findViewById(R.id.Login_passwd);
        __rememberCheck = findViewById(R.id.login_remember);
        __loginButton = findViewById(R.id.Login_LoginButton);
        __errorMessageText = findViewById(R.id.login_errorMessage);

        __loginButton.setOnClickListener(view -> {
            __loginPressed = true;
            if (!__loginAvailable) {
                _CheckPermissions();
            } else {
                Login();
            }
        });

        // The sheet list is read here, before SummarySheet._ClearData runs below. Its "s_classId"
        // values choose which classes get cleared.
        List<HashMap<String,Object>> sheets = SummarySheet._LoadSheets();
        PointOfInteresting._ClearData();

        for(int i = 0; i < sheets.size();i++){



            // A sheet without a data class is skipped. A class without a public static _ClearData
            // is skipped too, and only its stack trace is printed.
            Class serviceClass = Main._GetSummaryClass((String)sheets.get(i).get("s_classId"));
            if (serviceClass == null) continue;
            try {
                Method mClearData = serviceClass.getMethod("_ClearData");
                Main._InvokeStaticMethod(mClearData);

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }

        SummarySheet._ClearData();
        EMLocalRequest._Clear(new ArrayList<>());

    }



    private void Login() {
        String token = EMTokenManager._GetSavedToken(getApplicationContext());
        String imei = EMGeneralInfo._FindIMEI(getApplicationContext());

        // Without a saved token or an IMEI, no request is sent and the button stays visible.
        if (token == null || imei == null) {
            _ShowToastMessage("Problema al procesar el acceso, intentar de nuevo");
            return;
        }
        // The button stays hidden until the answer arrives, so it cannot be pressed twice.
        __loginButton.setVisibility(View.GONE);
        __errorMessageText.setVisibility(View.GONE);

        HideSoftKeyboard();

        GeneralInfo._LoginUserV2(__userNameText.getText().toString(),__passwdText.getText().toString(),token,imei,__rememberCheck.isChecked(),(identifier,errorCode,errorMessage) -> {
            EMDebug._W("_LoginUser","Login answer received:" + errorCode);

            // A null code is treated as -1. A code above 0 means success, 0 means wrong
            // credentials, and below 0 means a processing problem. identifier is not used.
            errorCode = errorCode == null ? -1 : errorCode;

            __errorMessageText.setVisibility(errorCode > 0 ? View.GONE : View.VISIBLE);

            if (errorCode > 0) {
                ShowMain();
            } else {
                // On failure the button comes back so the user can retry. The message depends on
                // the sign of the code.
                __loginButton.setVisibility(View.VISIBLE);
                __errorMessageText.setText(errorCode < 0 ? "Problema al procesar el acceso" : "Datos incorrectos");
            }

        });



    }

    private void ShowMain() {
        Intent intent = new Intent(this,Main.class);
        // NEW_TASK with CLEAR_TASK drops this screen from the stack, so going back from Main does
        // not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    @Override
    public EMIPermissionStatusListener _GetIMEIPermissionListener() {
        return new EMIPermissionStatusListener() {
            @Override
            public void _OnPermissionRejected(String permission) {
                _ShowToastMessage("Es necesario todos los permisos, para el funcionamiento de esta app");
            }

            @Override
            public void _OnPermissionGranted(String permission,boolean alreadyGranted) {

            }
        };
    }

    @Override
    public HashMap<String,Object> _GetTokenParams() {
        return null;
    }
}
