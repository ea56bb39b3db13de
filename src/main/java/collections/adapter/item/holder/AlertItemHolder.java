/*
 * Binds one alert row: unit, interaction name and local date, with bold labels. A button marks the
 * alert as read through Alerts._SetAlertAsRead.
 */
package collections.adapter.item.holder;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import data.Alerts;
import data.GeneralInfo;

import java.util.HashMap;

public class AlertItemHolder extends EMBaseHolder<HashMap<String, Object>> {
    private final TextView __alertInfo;
    private final Button __done;

    public AlertItemHolder(View view) {
        super(view);

        this.__alertInfo = view.findViewById(R.id.summary_alert_alertInfo);
        this.__done = view.findViewById(R.id.summary_alert_done);

        __done.setOnClickListener(view1 -> {
            // Clicks do nothing once Respuesta is "2". A positive numeric result is stored in
            // Respuesta and switches the button image. A null or non-positive result changes
            // nothing.
            if(!_holderInfo.get("Respuesta").equals("2"))
                Alerts._SetAlertAsRead((String)_holderInfo.get("idAlerta"),(identifier,alertRead,fault)->{
                    if(alertRead != null && Long.parseLong((String)alertRead) > 0) {
                        _holderInfo.put("Respuesta", (String) alertRead);
                        __done.setBackgroundResource(R.drawable.usuario);
                    }
                });
        });
    }

    @Override
    protected void LoadInfo() {
        String unidad = (String)_holderInfo.get("sName");
        if(unidad == null) unidad = "";
        String evento = Alerts._GetInteractionName((String)_holderInfo.get("idInteraccion"));
        String fecha = GeneralInfo._UniversalDateToLocal((String)_holderInfo.get("Fecha"));

        // The button image reflects Respuesta, "usuario" for "2" and "aceptar" otherwise, so a
        // rebound row matches its data.
        int doneImage = R.drawable.aceptar;
        if(_holderInfo.get("Respuesta").equals("2"))
            doneImage = R.drawable.usuario;

        this.__done.setBackgroundResource(doneImage);
        // The text is "Unidad: X\nEvento: Y\nFecha: Z"; the empty argument adds nothing.
        Spannable spanAlertInfo = new SpannableString(String.format("%s\n%s\n%s%s", "Unidad: " + unidad, "Evento: " + evento, "", "Fecha: " + fecha));

        String unidadTemp = "Unidad: ";
        spanAlertInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, unidadTemp.length(), 0);

        String eventoTemp = "Evento: ";
        // The range starts at the newline after the unit and is eight characters long, so it bolds
        // "\nEvento:".
        spanAlertInfo.setSpan(new StyleSpan(Typeface.BOLD), unidadTemp.length() + unidad.length(), unidadTemp.length() + unidad.length() + eventoTemp.length(), 0);

        // For unidad "U1" and evento "Paro": 8+2+8+4+2 = 24, which is the index of the "F" in
        // "Fecha".
        int pos = unidadTemp.length() + unidad.length() + eventoTemp.length() + evento.length() + "\n\n".length() + "".length();
        spanAlertInfo.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + "Fecha:".length(), 0);

        this.__alertInfo.setText(spanAlertInfo, TextView.BufferType.SPANNABLE);
    }
}
