/*
 * Full-screen dialog that shows either a Spanish error message with a reload button, or, for
 * SUCCESS_CODE, only a progress bar while a page loads. The owner passes an OnClick whose OnReload
 * runs from the reload button, and from a back press when the connection check passes. _Show must
 * run after onCreate has bound the views, which its call to show() ensures.
 */
package au.alrevo.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.lorronia.EMGeneralInfo;

import com.quametro.android_utilities.R;

public class EMWarnDialog extends Dialog {
    /**
     * Lies outside the negative WebViewClient error codes, so it marks the loading state rather
     * than a failure.
     */
    public static final int SUCCESS_CODE = 1000;

    public interface OnClick{
        void OnReload();
    }

    private Context _context;
    private OnClick _listener;

    private TextView _txtErrorDecription;
    private Button _btnReload;
    private ProgressBar _pgrBar;

    public EMWarnDialog(Context context, OnClick clickListener) {
        super(context, R.style.Dialog);
        _context = context;
        _listener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_warn_dialog);
        _txtErrorDecription = findViewById(R.id.txtDescriptionError);
        _btnReload = findViewById(R.id.btnReload);
        _pgrBar = findViewById(R.id.progReload);
        _btnReload.setOnClickListener((view) -> {
            _listener.OnReload();
        });

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void _Show(int errorCode){
        // show() comes first because on first use it triggers onCreate, which finds the views that
        // _ShowDetails sets.
        show();
        _ShowDetails(errorCode);
    }

    public void _ShowDetails(int errorCode){
        // Success hides the text and button and shows the progress bar; any other code does the
        // reverse.
        int visibilityOther = (errorCode == SUCCESS_CODE) ? View.GONE : View.VISIBLE;
        int visibilitySuccess = (errorCode == SUCCESS_CODE) ? View.VISIBLE : View.GONE;
        String errorTxtDescript = (errorCode == SUCCESS_CODE) ? "" : GetDescription(errorCode);

        _txtErrorDecription.setText(errorTxtDescript);
        _txtErrorDecription.setVisibility(visibilityOther);
        _btnReload.setVisibility(visibilityOther);
        _pgrBar.setVisibility(visibilitySuccess);
    }

    @Override
    public void onBackPressed() {
        // Back only acts when the connection check passes; otherwise the dialog stays open.
        if(EMGeneralInfo._IsInternetConnectionAvailable(_context, 1, 2)){
            _listener.OnReload();
        }else{
            return;
        }
    }

    private String GetDescription(int erroCode){
        String description = "";
        switch (erroCode){
            case WebViewClient.ERROR_AUTHENTICATION:
                description = "¡Error de autenticación!";
                break;
            case WebViewClient.ERROR_CONNECT:
                description = "¡Error al conectar!";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                description = "¡Tiempo de conexión agotado!";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                description = "¡Sin acceso a internet!";
                break;
            // Codes not listed here fall back to a general connection error.
            default:
                description = "¡Error de conexión!";
                break;
        }

        return description;
    }
}
