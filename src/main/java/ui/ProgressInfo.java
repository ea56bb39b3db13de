/*
 * Non-cancelable dialog that shows a message with either a progress spinner or a retry button;
 * pressing retry switches back to the spinner and calls the listener's OnRetry.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quatatia.spheregt.R;

public class ProgressInfo extends Dialog {

    public interface OnClick {
        void OnRetry();
    }
    private TextView __message;
    private ProgressBar __progress;
    private Button __btnRetry;
    private OnClick __listener;

    public ProgressInfo(@NonNull Context context, OnClick _listener) {
        super(context);
        setCancelable(false);
        __listener = _listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_progress);
        __message = findViewById(R.id.txt_message_progress);
        __progress = findViewById(R.id.pgb_progress);
        __btnRetry = findViewById(R.id.btn_retry_progress);
        __btnRetry.setOnClickListener( view -> {
            _ShowButton(false);
            __listener.OnRetry();
        });
    }

    /**
     * The button and the spinner are always opposite: true shows retry and hides progress, and
     * false does the reverse. The views are assigned only in onCreate, so call this and
     * _SetMessage after the dialog has been created.
     */
    public void _ShowButton(boolean show) {
        int visible = show ? View.VISIBLE : View.GONE;
        __btnRetry.setVisibility(visible);
        visible = show ? View.GONE : View.VISIBLE;
        __progress.setVisibility(visible);
    }

    public void _SetMessage(String message) {
        __message.setText(message);
    }
}
