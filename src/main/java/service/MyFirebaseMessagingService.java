/*
 * Reacts to incoming push messages by turning their info field into a single system notification.
 * It first requires stored user info and locally stored interactions, fetching the interactions if
 * needed. It then refreshes alerts from the network, and only on success parses the message and
 * builds the notification. The notification offers two actions: one opens the alert list, and one
 * goes to the nested ButtonReceiver, which marks the alert read. Every notification posted or
 * cancelled here and in AlertsVC uses id 0.
 */
package service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;
import au.galdavo.EMNotificationListener;

import com.quatatia.spheregt.R;

import data.Alerts;
import data.GeneralInfo;
import data.UserConfiguration;

import java.util.HashMap;
import java.util.Map;

import ui.AlertsVC;

public class MyFirebaseMessagingService extends EMNotificationListener{

    @Override
    protected void OnNotificationReceived(Map<String, String> msgData) {
        EMDebug._W(getClass().getName(), "###################################################################");
        EMDebug._W(getClass().getName(), "New message:" + msgData);
        EMDebug._W(getClass().getName(), "###################################################################");

        // Runs before any lookup below; ButtonReceiver makes the same call before marking an alert
        // read.
        EMLocalRequest._Setup(getApplicationContext());
        /**
         * If no user, we can't do anything here
         */
        if(GeneralInfo._GetUserInfo()==null) return;

        // Interactions are needed later to fill in a missing category or body. When none are
        // stored they are fetched first, and the callback checks again, so a failed fetch drops
        // the message without a notification.
        if(Alerts.LoadLocalInteractions()==null){
            Alerts._LoadInteractions((aType, aData, aError) -> {
                if(Alerts.LoadLocalInteractions()!=null) _LoadAlerts(msgData);
                //Do nothing, there is no interaction information
            });
        }else{
            _LoadAlerts(msgData);
        }
    }

    /**
     * Alerts are refreshed before the notification is built; an error or null data means nothing
     * is shown.
     */
    private void _LoadAlerts(Map<String, String> aMsgData){
        Alerts._LoadNetworkData(getApplicationContext(), (aType, aData, aError) -> {
            if (aError == null && aData != null) {
                _BuildNotification(aMsgData);
            }
        });
    }

    /**
     * The info value is a quoted, comma-separated list. Trimming two characters from each end and
     * splitting on the quote-comma-quote separator yields its fields, e.g. ["a","b"] gives a and
     * b. Field 1 keys the stored interactions, 2 is the alert id, 4 the subtext, 5 the HTML
     * detail, 7 a flag, 8 the category and 9 the body.
     */
    private void _BuildNotification(Map<String, String> aMsgData){
        String tmpMsg = aMsgData.get("info");
        String[] tmpMsgParts = tmpMsg.substring(2,tmpMsg.length()-2).split("\",\"");
        // An empty or literal "null" category falls back to the idCategoria of the interaction
        // keyed by field 1.
        String tmpCat = tmpMsgParts[8].equals("") || tmpMsgParts[8].equals("null") ? (String) ((HashMap) Alerts.LoadLocalInteractions().get(tmpMsgParts[1])).get("idCategoria") : tmpMsgParts[8];
        String tmpSoundCat = tmpCat;
        // When field 7 is "True" only the sound lookup switches to category "4"; the title below
        // still uses the original category.
        if(tmpMsgParts[7].equals("True")) tmpSoundCat = "4";

        String tmpCategory = GeneralInfo._CATEGORY.get(tmpSoundCat);
        Integer tmpSoundId = GeneralInfo._DEFAULT_SOUND.get(tmpSoundCat);
        // The default channel id carries the sound id, e.g. sound 7 gives DEFAULT_SOUND_7.
        String tmpChannelGroup = "DEFAULT_SOUND_"+tmpSoundId;

        /**
         * Checking if user has customized sound
         */
        HashMap tmpCustomInfo = UserConfiguration.LoadUserConfig();
        // A saved configuration for this category overrides the default. With GenerarSonido "1",
        // its IdSonido maps to a sound id and a per-category channel; otherwise sound id -1 and
        // the shared NONE_SOUND channel are used.
        if(tmpCustomInfo!=null && tmpCustomInfo.get(tmpCategory)!=null){
            if(((HashMap)tmpCustomInfo.get(tmpCategory)).get("GenerarSonido").equals("1")){
                tmpSoundId = GeneralInfo._SOUND_LIST.get((String) ((HashMap)tmpCustomInfo.get(tmpCategory)).get("IdSonido"));
                tmpChannelGroup = "CATEGORY_"+tmpCategory+"_SOUND_"+tmpSoundId;
            }else{
                tmpSoundId = -1;
                tmpChannelGroup = "NONE_SOUND";
            }
        }

        /**
         * A channel for each sound parameter
         */
        _CreateChannel(tmpChannelGroup, tmpSoundId);

        // Categories other than 1, 2 and 3 leave the title empty, so the heading is just "Alerta
        // ".
        String tmpTitle = tmpCat.equals("1") ? "General" : "";
        tmpTitle = tmpCat.equals("2") ? "Seguridad" : tmpTitle;
        tmpTitle = tmpCat.equals("3") ? "Ruta" : tmpTitle;

        Intent tmpActionIntent = new Intent(MyFirebaseMessagingService.this, AlertsVC.class);
        tmpActionIntent.putExtra("s_filterStr", "*");
        tmpActionIntent.putExtra("intentId", "MasAlertas");
        tmpActionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // AlertsVC cancels notification 0 when it sees intentId MasAlertas, so opening the list
        // also clears this notification.
        PendingIntent tmpActionPendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, tmpActionIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent tmpAcceptIntent = new Intent(MyFirebaseMessagingService.this, ButtonReceiver.class);
        tmpAcceptIntent.putExtra("intentId", "MarcarVisto");
        tmpAcceptIntent.putExtra("alertId", tmpMsgParts[2]);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing request-code-0 broadcast, so the
        // accept action carries the alert id of the latest notification.
        PendingIntent tmpAcceptPendingIntent = PendingIntent.getBroadcast(MyFirebaseMessagingService.this, 0, tmpAcceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The URI is the package name followed by the numeric sound id.
        Uri soundUri = Uri.parse("android.resource://"+getPackageName()+"/" +tmpSoundId);

        // An empty or "null" body falls back to the Nombre of the interaction keyed by field 1.
        String tmpBody = tmpMsgParts[9].equals("") || tmpMsgParts[9].equals("null") ? (String) ((HashMap) Alerts.LoadLocalInteractions().get(tmpMsgParts[1])).get("Nombre") : tmpMsgParts[9];

        NotificationCompat.Builder tmpNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), tmpChannelGroup)
                .setSmallIcon(R.drawable.spheregt_app_icon)
                .setContentTitle("Alerta "+tmpTitle)
                .setSubText(tmpMsgParts[4])
                .setContentText(tmpBody)
                .setAutoCancel(true)
                .setSound(soundUri)
                .addAction(R.drawable.checkicon, "Aceptar", tmpAcceptPendingIntent)
                .addAction(R.drawable.openinnew, "Ver Todas", tmpActionPendingIntent);

        // Text before the first link, without HTML tags
        int tmpLinkStart = tmpMsgParts[5].indexOf("<a");
        // Only text before the first <a tag is kept, e.g. "Road closed <a href=x>map</a>" gives
        // "Road closed "; remaining tags and backslashes are then stripped.
        String tmpBigText = tmpLinkStart >= 0 ? tmpMsgParts[5].substring(0,tmpLinkStart) : tmpMsgParts[5];
        tmpBigText = tmpBigText.replaceAll("\\<[^>]*>","");
        tmpBigText = tmpBigText.replace("\\", "");
        NotificationCompat.BigTextStyle tmpBigTextStyle = new NotificationCompat.BigTextStyle();
        tmpBigTextStyle.bigText(tmpBigText).setSummaryText("");
        tmpNotificationBuilder.setStyle(tmpBigTextStyle);

        NotificationManager tmpManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means a new alert replaces the one already shown.
        tmpManager.notify(0, tmpNotificationBuilder.build());
    }

    /**
     * Channel ids encode the sound because an Android channel's sound is fixed once the channel
     * exists; creation is requested for every notification.
     */
    private void _CreateChannel(String aChannel, int aSound){
        /**
         * A channel for each sound parameter
         */
        HashMap tmpParams = new HashMap<>();
        tmpParams.put("_CHANNEL", aChannel);
        tmpParams.put("_IMPORTANCE", NotificationManager.IMPORTANCE_DEFAULT+"");
        tmpParams.put("_NAME", aChannel);
        tmpParams.put("_SOUND", ""+aSound);
        EMNotifications._CreateChannel(tmpParams, MyFirebaseMessagingService.this);
    }

    /**
     * Handles the accept action: when intentId is MarcarVisto it marks the alert read and ignores
     * the result, and in every case it clears notification 0.
     */
    public static class ButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String tmpAction = aIntent.getStringExtra("intentId");
            EMLocalRequest._Setup(aContext);
            if(tmpAction.equals("MarcarVisto")){
                Alerts._SetAlertAsRead(aIntent.getStringExtra("alertId"), (aType, aData, aError) -> {
                });
            }

            NotificationManager tmpManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            tmpManager.cancel(0);
        }
    }
}
