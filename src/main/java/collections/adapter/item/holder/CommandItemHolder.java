/*
 * Binds a row for a command sent to a unit. The row shows unit, registration date, task name and,
 * once answered, the reply message. Send and answer icons or spinners are chosen from pro_IdTarea
 * and pro_Respuesta. An answered command not yet marked read triggers Commands._SetCommandAsRead
 * once per map.
 */
package collections.adapter.item.holder;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import data.Commands;
import data.GeneralInfo;
import data.Units;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CommandItemHolder extends EMBaseHolder<HashMap> {
    public final TextView _user;
    public final TextView _task;
    private final String __userName;
    public final ImageView _sendStatus;
    public final ImageView _answerStatus;
    public final ProgressBar _sendWait;
    public final ProgressBar _answerWait;


    public CommandItemHolder(View view) {
        super(view);

        _user = view.findViewById(R.id.summary_command_user);
        _task = view.findViewById(R.id.summary_command_task);
        _sendStatus = view.findViewById(R.id.summary_command_sendStatus);
        _answerStatus = view.findViewById(R.id.summary_command_answerStatus);
        _sendWait = view.findViewById(R.id.summary_command_sendWait);
        _answerWait = view.findViewById(R.id.summary_command_answerWait);

        // The user's full name is read once, when the holder is created, and is the same for every
        // row it binds.
        __userName = GeneralInfo._GetUserInfo().get("Nombre") + " " + GeneralInfo._GetUserInfo().get("APaterno");
        _user.setText(__userName);
    }

    @Override
    protected void LoadInfo() {
        String unit = Units._GetUnitNameFromId((String) _holderInfo.get("pro_IdUnidad"));
        String date = (String) _holderInfo.get("pro_FechaRegistro");

        // Hidden when no date is present; the branches below may change it again.
        _sendStatus.setVisibility((date == null) ? View.GONE:View.VISIBLE);

        String dateTemp = "";
        if(date != null){
            // The 'T' and trailing 'Z' are rewritten so the pattern parses "UTC" as its zone. The
            // time must include milliseconds, or the date shows as received. Output uses the
            // device zone on a 12-hour clock.
            date = date.replace("T", " ").replace("Z", "UTC");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            Date d = null;
            try { d = simpleDateFormat.parse(date); } catch (ParseException me) { me.printStackTrace(); }

            // If parsing fails, the raw value from the map is shown unchanged.
            date = d == null ? (String) _holderInfo.get("pro_FechaRegistro") : new SimpleDateFormat("dd/MM/yy hh:mm a").format(d);
            dateTemp = "\nFecha: ";
        } else date = "";

        String task = (String)Commands._GetTask((String)_holderInfo.get("pro_IdTipoComunicacion")).get("pro_Nombre");
        // Both fields must be decimal integers, or parseInt throws.
        int idTask = Integer.parseInt((String)_holderInfo.get("pro_IdTarea"));
        int response = Integer.parseInt((String)_holderInfo.get("pro_Respuesta"));
        String taskAnswer = "";
        String responseTemp = "";

        // A task id below 1 means only the send state is shown: a spinner while pro_Respuesta is
        // negative, and a red icon after that.
        if(idTask < 1) {
            _answerWait.setVisibility(View.GONE);
            _answerStatus.setVisibility(View.GONE);

            _sendStatus.setVisibility((response < 0)? View.GONE : View.VISIBLE );
            if(response < 0)
                _sendWait.setVisibility(View.VISIBLE);
            else {
                _sendWait.setVisibility(View.GONE);
                _sendStatus.setImageResource(R.drawable.red);
            }
        } else {
            // With a task id, sending shows green. A negative response keeps the answer spinner;
            // otherwise a "Respuesta:" line with pro_Mensaje is added and the icon is green for 1
            // and red for any other value. For example, 0 shows red.
            _sendWait.setVisibility(View.GONE);
            _sendStatus.setVisibility(View.VISIBLE);
            _sendStatus.setImageResource(R.drawable.green);

            _answerStatus.setVisibility((response < 0)? View.GONE : View.VISIBLE );
            if(response >= 0) {
                _answerWait.setVisibility(View.GONE);
                responseTemp = "\nRespuesta: ";
                taskAnswer = (String)_holderInfo.get("pro_Mensaje");
                _answerStatus.setImageResource((response == 1) ? R.drawable.green : R.drawable.red);
            } else
                _answerWait.setVisibility(View.VISIBLE);
        }

        // Concatenation turns a null unit name into "null", so the length arithmetic below never
        // sees null.
        unit = unit + "";
        String unidadTemp = "Unidad: ";
        Spannable spanTask = new SpannableString(unidadTemp + unit + dateTemp+date +"\nTarea: " + task + responseTemp+taskAnswer);
        spanTask.setSpan(new StyleSpan(Typeface.BOLD), 0, unidadTemp.length(), 0);
        // This bolds the "\nFecha: " label. When there is no date the label is empty and the range
        // is empty.
        spanTask.setSpan(new StyleSpan(Typeface.BOLD), unidadTemp.length()+unit.length(), unidadTemp.length()+unit.length()+dateTemp.length(), 0);
        spanTask.setSpan(new StyleSpan(Typeface.BOLD), unidadTemp.length()+unit.length()+dateTemp.length()+date.length(), unidadTemp.length()+unit.length()+dateTemp.length()+date.length()+"\nTarea: ".length(), 0);
        // The reply label is found from the end of the text. When there is no reply, the span is
        // empty at the end.
        spanTask.setSpan(new StyleSpan(Typeface.BOLD), spanTask.length()-(responseTemp.length()+taskAnswer.length()), spanTask.length()-taskAnswer.length(), 0);
        _task.setText(spanTask, TextView.BufferType.SPANNABLE);

        String isReading = (String)_holderInfo.get("reading");
        // This fires only for unread rows whose response parses as a byte above -1; values outside
        // -128..127 make parseByte throw. The "reading" flag stops repeated requests when the row
        // is rebound. It is cleared only on success, so after a failed call the same map is not
        // requested again.
        if(_holderInfo.get("read").equals("0") && Byte.parseByte((String)_holderInfo.get("pro_Respuesta")) > -1 && isReading == null){
            _holderInfo.put("reading","1");
            Commands._SetCommandAsRead((String)_holderInfo.get("pro_IdTarea"), (identifier, commandRead, fault)->{
                if(commandRead != null && Long.parseLong((String)commandRead) > 0) {
                    _holderInfo.put("read", "1");
                    _holderInfo.remove("reading");
                }
            });
        }
    }
}
