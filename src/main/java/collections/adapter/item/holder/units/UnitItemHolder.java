/*
 * Binds one unit's data map to a list row. The first text shows the name, position time, speed and
 * an address. The row also shows engine state, stop time with a red or green status icon, and a
 * unit-type image found by resource name. An address lookup through Units._GetPositionUnit runs
 * only when GeneralInfo._CheckDistance reports the unit at least Units.MIN_DISTANCE_DIRECTION from
 * its stored address coordinates. It is also limited per unit id by timestamps in Units._holders.
 * Image taps and swipe-option taps arriving through _BuildOptionSelection go to the
 * ICellHiddenOptionListener.
 */
package collections.adapter.item.holder.units;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import data.GeneralInfo;
import data.Units;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UnitItemHolder extends EMBaseHolder<HashMap> {

    /**
     * Receives a chosen hidden swipe label or an image tap, each with the bound data map.
     */
    public interface ICellHiddenOptionListener {
        void OnCellHiddenOptionSelected(TextView v, HashMap info);
        void OnClickImage(HashMap v);
    }

    public final TextView _name;
    public final ImageView _stopStatus;
    public final ImageView _unitType;
    public final ICellHiddenOptionListener __listener;
    public final TextView _stopInfo;
    public final TextView _engineStateD;

    public UnitItemHolder(final View itemView, final ICellHiddenOptionListener listener){
        super(itemView);
        __listener = listener;
        _name = itemView.findViewById(R.id.summary_unit_name);
        _stopStatus = itemView.findViewById(R.id.summary_unit_stopStatus);
        _unitType = itemView.findViewById(R.id.summary_unit_Type);
        _stopInfo = itemView.findViewById(R.id.summary_unit_stopInfo);
        _engineStateD = itemView.findViewById(R.id.summary_unit_engineStateD);

        // Reads _holderInfo at click time, so a recycled holder reports the map bound at that
        // moment.
        _unitType.setOnClickListener( (v) -> __listener.OnClickImage(_holderInfo) );
    }

    @Override
    protected void LoadInfo() {
        try {
            String directionText = (String) _holderInfo.get("sPOIPosition");
            // A site description of "0" shows sPOIPosition as is and never starts a lookup.
            if(_holderInfo.get("i_siteDescription").equals("0")) {
                //empty description
                _name.setText( BuildMainCellText(_holderInfo, directionText), TextView.BufferType.SPANNABLE);
            } else{
                //distance to point
                float distanceTvD = Units.MIN_DISTANCE_DIRECTION; //arbitrary

                // Without address coordinates, the default of MIN_DISTANCE_DIRECTION forces a lookup.
                if(_holderInfo.get("addressLat") != null && _holderInfo.get("addressLng") != null)
                {
                    distanceTvD = GeneralInfo._CheckDistance(Double.parseDouble((String) _holderInfo.get("addressLat")),
                                    Double.parseDouble((String) _holderInfo.get("addressLng")),
                                    Double.parseDouble((String) _holderInfo.get("dLatitud")),
                                    Double.parseDouble((String) _holderInfo.get("dLongitud")));
                }



                final String id = (String) _holderInfo.get("idUnit");
                final long currentMillis = new Date().getTime();
                //divide by 1000 to get seconds
                boolean recentlyUpdated = Units._holders.get(id) != null
                        && (currentMillis - Units._holders.get(id))/1000 < 90; //at most every 90 seconds

                // A recent lookup zeroes the distance before the threshold test below.
                distanceTvD = recentlyUpdated ? 0 : distanceTvD;

                if(distanceTvD >= Units.MIN_DISTANCE_DIRECTION) //far enough from the last address
                {
                    // Stored before the request, so binds within the next 90 s skip it. Until the
                    // callback redraws, the row shows any stored address or a loading text.
                    Units._holders.put(id, currentMillis);
                    directionText = _holderInfo.get("address") != null
                            ? (String)_holderInfo.get("address")
                            : "Cargando información...";
                    Units._GetPositionUnit(_holderInfo,
                        (String)_holderInfo.get("dLatitud"), (String)_holderInfo.get("dLongitud"),
                        (info, address, error) ->
                        {
                            if( address == null )
                                return;
                            //the holder may have been recycled for another unit
                            if( info != _holderInfo )
                                return;
                            try {
                                // Redraws from the map's "address" entry, not from the callback's
                                // address argument.
                                _name.setText( BuildMainCellText(_holderInfo, (String) _holderInfo.get("address")), TextView.BufferType.SPANNABLE);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    );
                }
                else if(_holderInfo.get("address") != null) //we has address
                    directionText = (String)_holderInfo.get("address"); //address received
                _name.setText( BuildMainCellText(_holderInfo, directionText), TextView.BufferType.SPANNABLE);
            }
        } catch (ParseException e){
            e.printStackTrace();
        }

        // The engine counts as on only when b_engineOn is exactly "1".
        final boolean isEngineOn = _holderInfo.get("b_engineOn").equals("1");
        _engineStateD.setText( isEngineOn ? "Encendido" : "Apagado" );

        // A negative standby time means unknown: the icon is hidden and the text is "Desconocido".
        // When parado is "1" and the time is zero or more, the stop time is shown.
        final int sSeconds = Integer.parseInt((String)_holderInfo.get("i_standbyTime"));
        final boolean isStopped = _holderInfo.get("parado").equals("1");

        if(isStopped && sSeconds > -1) //is stopped
        {
            // Seconds are truncated to whole minutes. For example, 3725 s becomes 62 min and shows
            // "1h, 2m". Under a minute shows "Algunos segundos".
            long minutes = sSeconds;
            minutes = (minutes - (minutes%60));
            minutes /= 60;
            final long minutesOfHour = minutes%60;
            final long hours = (minutes-minutesOfHour)/60;
            _stopStatus.setVisibility(View.VISIBLE);
            String stopTimeStr = hours == 0 && minutesOfHour == 0 ? "Algunos segundos" : String.format("%sh, %sm", hours, minutesOfHour);
            _stopInfo.setText(String.format("Paro: %s", stopTimeStr));
        }
        else {
            //unknown state
            _stopInfo.setText(sSeconds < 0 ? "Desconocido" : "");
            _stopStatus.setVisibility(View.GONE);
        }

        // Red only when stopped with the engine on for more than 1200 s, which is 20 minutes.
        // Every other case is green.
        final int optionSelected = sSeconds > 1200
                && isEngineOn
                && isStopped ? R.drawable.red : R.drawable.green;

        _stopStatus.setImageResource( optionSelected );

        final Context context = _unitType.getContext();
        // Finds the drawable "unit_<idUnitType>" by name. getIdentifier returns 0 when none
        // exists, so unknown types show unit_0.
        final String imageName ="unit_"+_holderInfo.get("idUnitType");
        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if(id == 0)
            id = context.getResources().getIdentifier("unit_0", "drawable", context.getPackageName());
        _unitType.setImageResource( id );
    }

    /**
     * Builds the name, a newline with day/month and 12-hour time, " Vel: ", the speed in km/h with
     * a newline, and the address. dtPosition must match the first pattern, with milliseconds and
     * zone offset, or ParseException is thrown.
     */
    private Spannable BuildMainCellText(HashMap<String, String> info, String sPOIPosition) throws ParseException {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Date date = dateFormat.parse(info.get("dtPosition"));
        SimpleDateFormat format1 = new SimpleDateFormat("\ndd/MM hh:mm a");
        final String headerV = info.get("sName");
        final String dateString = format1.format(date);
        final String detailV = String.format("%s km/h\n", info.get("iSpeed"));

        final String text = headerV + dateString + " Vel: " + detailV + sPOIPosition;

        Spannable spannable = new SpannableString(text);
        spannable.setSpan( new StyleSpan(Typeface.BOLD), 0, headerV.length(), 0 );
        spannable.setSpan( new RelativeSizeSpan(1.1f), 0, headerV.length(), 0 );

        // The 6 characters after the name and date are " Vel: ". For example, a 4-character name
        // and a 15-character date part put the label span at 19 to 25.
        final int initialValueSpan = headerV.length() + dateString.length();
        final int finalValueSpan = initialValueSpan + 6;
        spannable.setSpan( new StyleSpan(Typeface.BOLD), initialValueSpan, finalValueSpan, 0 ); //bold " Vel: " label

        return spannable;
    }

    /**
     * ItemTouchListener calls this when a revealed label is tapped.
     */
    public void _BuildOptionSelection(final TextView iView) {
        __listener.OnCellHiddenOptionSelected( iView, _holderInfo );
    }
}
