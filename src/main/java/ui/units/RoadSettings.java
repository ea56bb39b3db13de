/*
 * Shows a dialog where the user picks a start and end date-time, with the end kept within one day
 * after the start. onCreateView sets the defaults, then each tap on the start or end layout opens
 * a DateTimerCustom whose limits come from the current start. The accepted Calendar goes to
 * ListenDate, which rewrites the shared _startDate/_endDate fields and their labels. Pressing the
 * confirm button marks the range as done, dismisses the dialog and notifies the dismiss listener;
 * until then both getters return null.
 */
package ui.units;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.quatetia.EMDebug;

import com.quatatia.spheregt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ui.DateTimerCustom;

public class RoadSettings extends DialogFragment
{
    private static final long ONE_DAY = 86400000;               //   24Hrs

    private DialogInterface.OnDismissListener __onDismissListener;

    private TextView _txtStartDate, _txtStartTime, _txtEndDate, _txtEndTime;
    private View _lytStartDate, _lytEndDate;
    private View _selectedView;
    private Calendar __calendar;
    private Button __configEnd;
    /**
     * Set only by the confirm button, so a dialog closed any other way makes both getters return
     * null.
     */
    private boolean __configDone;
    private Date _startDate, _endDate;
    private final long ONE_MINUTE = 1 * 60 * 1000;
    SimpleDateFormat fmt;

    public RoadSettings()
    {
        super();
        fmt = new SimpleDateFormat("dd/MM/yyy");
    }

    /**
     * The confirm button calls this listener without a null check, so it must be set before the
     * dialog can be confirmed.
     */
    public void _SetOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        __onDismissListener = listener;
    }

    public Date _GetStartDate()
    {
        return __configDone ? _startDate : null;
    }

    public Date _GetEndDate()
    {
        return __configDone ? _endDate : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.ly_units_road_settings, container);
        _lytStartDate = view.findViewById(R.id.lyt_date_time_start);
        _lytEndDate = view.findViewById(R.id.lyt_date_time_end);
        __calendar = Calendar.getInstance();
        // Only hour and minute are zeroed, so the default end keeps the current seconds and
        // milliseconds; the start is then exactly 24 hours earlier.
        __calendar.set(Calendar.HOUR_OF_DAY, 0);
        __calendar.set(Calendar.MINUTE, 0);
        _endDate = __calendar.getTime();
        _startDate = new Date(_endDate.getTime() - ONE_DAY);
        EMDebug._W(getClass().getName(), String.format("StartDate: %s, EdnDate:%s", _startDate, _endDate));
        __configEnd = view.findViewById(R.id.units_road_showRoad);
        __configDone = false;
        __configEnd.setOnClickListener(v->
        {
            __configDone = true;
            dismiss();
            // Passes null instead of a DialogInterface, so the listener must not rely on its
            // argument.
            __onDismissListener.onDismiss(null);
        });

        View.OnClickListener listener = (clicked) ->
        {
            _selectedView = clicked;
            final Date currentDate = new Date();
            long minDate, maxDate;
            // The end picker spans the start up to the start plus one day; for example, a start of
            // 10:00 on the 5th allows 10:00 on the 5th through 10:00 on the 6th. The start picker
            // runs from epoch 0 to 24 hours before now.
            minDate = _selectedView == _lytEndDate ? _startDate.getTime() : 0L;
            maxDate =  _selectedView == _lytStartDate ?
                        currentDate.getTime() - ONE_DAY :
                        _startDate.getTime() + ONE_DAY;
            boolean isSelectingStartDate = _selectedView == _lytStartDate;
            DateTimerCustom dateTimerCustom = new DateTimerCustom(getActivity(), minDate, maxDate,isSelectingStartDate);

            dateTimerCustom.setListenerDateTime(new DateTimerCustom.DateTimeCustomListener()
            {
                @Override
                public void onAcceptClick(Calendar cCalendar)
                {
                    ListenDate(cCalendar);
                }
            });
            dateTimerCustom.show();
        };

        _txtStartDate = view.findViewById(R.id.units_road_startDate);
        _txtStartDate.setText(fmt.format(_startDate));
        _lytStartDate.setOnClickListener(listener);
        _txtEndDate = view.findViewById(R.id.units_road_endDate);
        _txtEndDate.setText(fmt.format(_endDate));
        _lytEndDate.setOnClickListener(listener);
        _txtStartTime = view.findViewById(R.id.units_road_startTime);
        _txtEndTime = view.findViewById(R.id.units_road_endTime);
        getDialog().setTitle("Recorrido personalizado");

        return view;
    }

    /**
     * Stores the picker's Calendar as __calendar; _selectedView, set by the click that opened the
     * picker, decides whether the start or the end is updated.
     */
    public void ListenDate(Calendar date)
    {
        this.__calendar = date;
        final SimpleDateFormat fmtTime = new SimpleDateFormat("hh:mm a");

        if(_selectedView == _lytStartDate) {
            _txtStartDate.setText(fmt.format(__calendar.getTime()));
            _startDate = __calendar.getTime();
            // Choosing a start always moves the end to exactly one day later, replacing any
            // earlier end choice.
            _endDate = new Date(_startDate.getTime() + ONE_DAY);
            _txtEndDate.setText(fmt.format(_endDate));
            _txtStartTime.setText(fmtTime.format(__calendar.getTime()));
            _txtEndTime.setText(fmtTime.format(_endDate.getTime()));
        }
        else
        {
            _endDate = __calendar.getTime();
            // An end no more than one minute after the start, or more than a day after it, is
            // reset to the start plus one day; for example, a start of 08:00 and an end of
            // 08:00:30 becomes 08:00 the next day.
            if(_endDate.getTime() <= _startDate.getTime() + ONE_MINUTE ||
               _endDate.getTime() > _startDate.getTime() + ONE_DAY) _endDate.setTime(_startDate.getTime() + ONE_DAY);
            _txtEndDate.setText(fmt.format(_endDate.getTime()));
            _txtEndTime.setText(fmtTime.format(_endDate.getTime()));
        }
    }
}
