/*
 * Fills a route-point row from a string-keyed map: one text view gets a multi-line description
 * with bold labels, and several layouts and an image get colors and visibility that reflect the
 * point's state. The constructor finds the views once, and LoadInfo picks one of three paths by
 * "iEstado": null gives a gray three-line row, "0" a red-marked row with a "No Pasó" state line,
 * and any other code a row that adds arrival, departure and stay duration. Every path places bold
 * spans with the running offset h, so a label's text and the numeric constant beside it must
 * change together.
 */
package collections.adapter.item.holder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import data.GeneralInfo;

import java.util.Date;
import java.util.HashMap;

public class PointsDetaillHolder extends EMBaseHolder<HashMap<String, Object>> {

    public PointsDetaillHolder(View rootItemView) {
        super(rootItemView);

        __img = rootItemView.findViewById(R.id.route_ImgDetaillpoint);
        __img2 = rootItemView.findViewById(R.id.route_ImgDetaillpoint2);
        __back = rootItemView.findViewById(R.id.ly_detaillroutes);
        __text = rootItemView.findViewById(R.id.route_Detaillpoint);
        __layColor = rootItemView.findViewById(R.id.colorRumbo);
        __layMov = rootItemView.findViewById(R.id.layout_movimiento);
        __rumbo = rootItemView.findViewById(R.id.rumbo);
    }

    /**
     * Used only as a colored marker: its background shows the state color, and it is transparent
     * when there is no state.
     */
    private final LinearLayout __img;
    /**
     * Visible only for the last point that has no departure yet; every other path hides it with
     * INVISIBLE, so it keeps its space in the layout.
     */
    private final ImageView __img2;
    private final LinearLayout __back;
    private final TextView __text;
    private final LinearLayout __layColor;
    private final LinearLayout __layMov;
    private final TextView __rumbo;

    @Override
    protected void LoadInfo() {
        String site;
        Spannable spannable;
        String stateText;
        site = _holderInfo.get("Sitio").toString().trim();
        String category = (String) _holderInfo.get("Categoria");
        // The trailing space is part of pointType, so its length feeds the offsets below, and in
        // the last path it separates the type from "Estado: " on the same line.
        String pointType = _holderInfo.get("NombrePunto") + " ";
        String state = (String) _holderInfo.get("iEstado");

        // h avanza sobre el texto para ubicar las etiquetas que van en negritas
        int h = site.length() + 7;

        // h is the index of the first newline, since "Punto: " has 7 characters; for example, site
        // "P12" gives h = 10, and the span 10..21 covers that newline and "Categoría:".
        if (state == null) {
            spannable = new SpannableString(String.format("%s\n%s\n%s", "Punto: " + site,
                    "Categor\u00eda: " + category, "Tipo punto: " + pointType));
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h, h + 11, 0);
            h += 11 + category.length();
            // h sums only label and value lengths, so the +1 accounts for the one newline already
            // passed; the span covers the next newline plus "Tipo punto:" (12 characters).
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 1, h + 12 + 1, 0);
            // No state: gray row, movement row hidden and marker cleared.
            __back.setBackgroundColor(Color.GRAY);
            __layMov.setVisibility(View.GONE);
            __img.setBackgroundColor(Color.TRANSPARENT);
            __img2.setVisibility(View.INVISIBLE);
        } else if (state.equals("0")) {
            spannable = new SpannableString(String.format("%s\n%s\n%s\n%s", "Punto: " + site,
                    "Categor\u00eda: " + category, "Tipo punto: " + pointType, "Estado: No Pas\u00f3"));
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h, h + 11, 0);
            h += 11 + category.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 1, h + 12 + 1, 0);
            h += 12 + pointType.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 1, h + 11, 0);
            __back.setBackgroundColor(Color.WHITE);
            __img.setBackgroundColor(Color.RED);
            __layMov.setVisibility(View.GONE);
            __img2.setVisibility(View.INVISIBLE);
        } else {
            // stateText starts as the raw code, so a code not listed below is shown as it is, and
            // no colors are set.
            stateText = state;
            switch (state) {
                case "-1":
                    __img.setBackgroundColor(Color.parseColor("#FF6600"));
                    __layColor.setBackgroundColor(Color.parseColor("#FF6600"));
                    __img2.setVisibility(View.INVISIBLE);
                    stateText = "Registro";
                    break;
                case "1":
                    __img.setBackgroundColor(Color.GREEN);
                    __layColor.setBackgroundColor(Color.GREEN);
                    __img2.setVisibility(View.INVISIBLE);
                    stateText = "A tiempo";
                    break;
                case "2":
                    __img.setBackgroundColor(Color.parseColor("#FF6600"));
                    __layColor.setBackgroundColor(Color.parseColor("#FF6600"));
                    __img2.setVisibility(View.INVISIBLE);
                    stateText = "Tarde";
                    break;
                default:
                    break;
            }

            String arrival = GeneralInfo._UniversalDateToLocal((String) _holderInfo.get("FechaLLegada"));
            String isLast = (String) _holderInfo.get("isLast");
            String departure, duration, departureLabel, durationLabel;

            // The last point with no departure time shows __img2, and its departure and duration
            // labels and values are blanked so those lines stay empty.
            if (_holderInfo.get("FechaSalida") == null && isLast.equals("1")) {
                __img2.setVisibility(View.VISIBLE);
                departure = "";
                duration = "";
                departureLabel = "";
                durationLabel = "";
            } else {
                // The last point with a departure shows the movement row with "Rumbo a: " plus
                // nextPoint, bolding the 9-character label; other points hide that row.
                if (isLast != null && isLast.equals("1")) {
                    __img2.setVisibility(View.INVISIBLE);
                    __layMov.setVisibility(View.VISIBLE);
                    String nextPoint = (String) _holderInfo.get("nextPoint");
                    Spannable heading = new SpannableString(String.format("%s", "Rumbo a: " + nextPoint));
                    heading.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, 0);
                    __rumbo.setText(heading, TextView.BufferType.SPANNABLE);
                } else {
                    __layMov.setVisibility(View.GONE);
                }
                departure = GeneralInfo._UniversalDateToLocal((String) _holderInfo.get("FechaSalida"));
                Date arrivalDate = GeneralInfo._ParseDate((String) _holderInfo.get("FechaLLegada"));
                // Milliseconds from arrival to departure; negative if the departure comes first.
                long elapsed = GeneralInfo._ParseDate((String) _holderInfo.get("FechaSalida")).getTime()
                        - arrivalDate.getTime();
                // Hours truncate toward zero and minutes are not zero-padded: 5,400,000 ms gives
                // "1:30 hrs", 3,900,000 ms gives "1:5 hrs", and -5,400,000 ms gives "-1:30 hrs".
                duration = elapsed / 3600000L + ":" + Math.abs(elapsed / 60000L) % 60L + " hrs";
                departureLabel = "Hora partida: ";
                durationLabel = "Duraci\u00f3n: ";
            }

            // No newline separates the type and state parts, so "Estado: " follows the type on the
            // same line.
            spannable = new SpannableString(String.format("%s\n%s\n%s%s\n%s\n%s\n%s", "Punto: " + site,
                    "Categor\u00eda: " + category, "Tipo punto: " + pointType, "Estado: " + stateText,
                    "Hora llegada: " + arrival, departureLabel + departure, durationLabel + duration));
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h, h + 11, 0);
            h += 11 + category.length();
            // Each span start adds the number of newlines before it, which h does not count: +1
            // for the type, +2 for the state and arrival, +3 for departure and +4 for duration.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 1, h + 12 + 1, 0);
            h += 12 + pointType.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 2, h + 8 + 1, 0);
            h += 8 + stateText.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 2, h + 14 + 2, 0);
            h += 14 + arrival.length();
            // These labels are empty when there is no departure; start then equals end, and the
            // span covers nothing.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 3, h + departureLabel.length() + 3, 0);
            h += departureLabel.length() + departure.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), h + 4, h + durationLabel.length() + 4, 0);
            __back.setBackgroundColor(Color.WHITE);
        }

        // Each path assigns spannable, so this one call sets the text for all three.
        __text .setText( spannable , TextView.BufferType.SPANNABLE );
    }
}
