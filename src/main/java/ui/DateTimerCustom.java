/*
 * Shows a dialog with a date picker and a time picker, limited by the min and max epoch
 * milliseconds given to the constructor. The pickers are looked up in onCreate. Pressing accept
 * builds a Calendar from both pickers and, unless isStart, checks it against the range. It then
 * passes the Calendar to the listener set through setListenerDateTime and closes the dialog. If no
 * listener is set by then, the choice is dropped.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.quatatia.spheregt.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Es el dialog personalizado que se visualiza cuando tengo el evento clic
 * sobre DateTime
 */
public class DateTimerCustom extends Dialog {

    private DatePicker _datePicker;
    private TimePicker _picker;
    private DateTimeCustomListener listener;
    private Button btnAccept;
    /**
     * 60000 ms. A non-start pick must land more than this past min. Example: with min at 10:00:00,
     * a pick of 10:01 equals min+60000 and counts as out of range, while 10:02 passes.
     */
    private final long ONE_MINUTE = 1000 * 60;

    long min;
    long max;
    boolean isStart;

    /**
     * When isStart is true, the range check on accept is skipped.
     */
    public DateTimerCustom(@NonNull Context context, long min,
                           long max, boolean isStart) {
        super(context);
        this.min = min;
        this.max = max;

        this.isStart = isStart;

        Log.e("DATE Start", new Date(min).toString());
        Log.e("DATE MAX", new Date(max).toString());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_hour);
        _datePicker = findViewById(R.id.calendar_mine);
        _picker = findViewById(R.id.time_mine);
        // These bounds limit only the date, and the time picker has no limits. A time on the min
        // or max day can still fall outside the range, and the check on accept catches it.
        _datePicker.setMinDate(min);
        _datePicker.setMaxDate(max);
        btnAccept = findViewById(R.id.accept_date);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                // Seconds are set to 0, but set() leaves the milliseconds taken from getInstance()
                // unchanged. The result can therefore be up to 999 ms past the minute.
                calendar.set(_datePicker.getYear(),
                        _datePicker.getMonth(),
                        _datePicker.getDayOfMonth(),
                        _picker.getCurrentHour(),
                        _picker.getCurrentMinute(), 0);


                if(!isStart){

                    // Out of range means at or before min plus one minute, or after max. Only a
                    // long toast is shown, and the same calendar still goes to the listener below.
                    if(calendar.getTimeInMillis() <= (min+ONE_MINUTE) ||
                            calendar.getTimeInMillis() > max){

                        //ya no se encuentra en 24hrs en adelante
                        Toast.makeText(getContext(),"Se ajust\u00f3 fecha y hora.\n" +
                                "Ya que no se encuentra " +
                                "dentro del rango de 24hrs.",Toast.LENGTH_LONG)
                                .show();
                    }

                }


                // The listener is called before dismiss(), so it receives the calendar while the
                // dialog is still showing.
                if(listener != null){
                    listener.onAcceptClick(calendar);
                }

                dismiss();

            }
        });

    }

    public void setListenerDateTime(DateTimeCustomListener l){
        listener = l;
    }

    /**
     * interfaz para escuchar los eventos para el dialog
     */
    public interface DateTimeCustomListener{
        /**
         * evento para el momento que se da clic sobre aceptar
         * @param calendar información indicada por el usuario
         */
        void onAcceptClick(Calendar calendar);
    }
}
