/*
 * Android Service that hosts AUWorker instances keyed by id, stores each worker's id, name, worker
 * class and listener class in a local table through EMLocalRequest, and rebuilds them by
 * reflection in onCreate. Bound clients reach it through AUServiceBinder to add, run, look up or
 * remove workers. _AddWorker saves the row before spawning, while _RunWorker spawns without
 * saving. A broadcast receiver for AUWorker._WORKER_DEAD respawns the reported worker three
 * seconds later. _Start launches the service, and on Android O and later it starts it in the
 * foreground with notification extras that StartForeground reads.
 */
package au.ixvito;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;

import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AUService extends Service {

    /**
     * Keys are the class name joined directly to a suffix, giving for example
     * "au.ixvito.AUServiceFOREGROUND".
     */
    public static final String _ACTION_FOREGROUND =         AUService.class.getName() + "FOREGROUND";
    public static final String _EXTRA_NOTIFICATION_ACTIVITY_NAME =         AUService.class.getName() + "EXTRA_ACTIVITY_NAME";
    public static final String _EXTRA_NOTIFICATION_SMALL_ICON =         AUService.class.getName() + "EXTRA_SMALL_ICON";
    public static final String _EXTRA_NOTIFICATION_TITLE =         AUService.class.getName() + "_EXTRA_NOTIFICATION_TITLE";

    /**
     * Running workers keyed by id: SpawnWorker adds to it, RemoveWorker and onDestroy take entries
     * out, and CanRun uses it to refuse duplicate ids.
     */
    protected final Map<String, AUWorker> __workers = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //Binder returning this service
    private final IBinder binder = new AUServiceBinder();
    public final class AUServiceBinder extends Binder {
        public AUService getService() {
            return AUService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels are set up on every start command, so the foreground channel exists before
        // StartForeground builds its notification.
        EMNotifications._InitNotificationChannels(BuildConfig._NOTIFICATIONS, getApplicationContext());
        EMNotifications._InitNotificationChannels(BuildConfig._NOTIFICATIONS_FG, getApplicationContext());

        if(intent != null){
            EMDebug._I(this.getClass().getName(), "Action:" + intent.getAction());
            if(_ACTION_FOREGROUND.equals(intent.getAction())){
                StartForeground(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static void _SaveConnectionInfo(String connection_id, String remote_configuration){

    }

    private final BroadcastReceiver __workerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dead worker is found by its "identifier" extra; an id missing from the map
            // leaves worker null, and the resulting exception inside run() is caught and printed.
            String workerId = intent.getStringExtra("identifier");
            EMDebug._E(this.getClass().getName(), "Worker:", intent.getAction());
            if(AUWorker._WORKER_DEAD.equals(intent.getAction())) {
                AUWorker worker = __workers.get(workerId);
                // The respawn reuses the old worker's id, name, class and listener class.
                // SpawnWorker replaces the map entry under the same id before the old instance is
                // killed, so the map keeps the new worker.
                new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  try {
                                      //Kill the dead worker once its replacement has been spawned
                                      if(SpawnWorker(worker._identifier, worker._name, worker.getClass().getName(), worker.__listenerClass) != null){
                                          worker._Kill();
                                      }
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }
                              }
                          }, 3 * 1000L/*Milis seconds*/);
            }
        }
    };

    private static final String __TABLE_NAME = AUService.class.getSimpleName();
    /**
     * The key set doubles as the column list for loading and saving; the same key set is used in
     * both places, so the column order matches.
     */
    private static final HashMap<String, String> __TABLE_COLUMNS;
    static {
        __TABLE_COLUMNS = new HashMap<>();
        //Create table for Workers
        __TABLE_COLUMNS.put("id", "TEXT PRIMARY KEY");
        __TABLE_COLUMNS.put("name", "TEXT");
        __TABLE_COLUMNS.put("class_worker", "TEXT");
        __TABLE_COLUMNS.put("class_events", "TEXT DEFAULT NULL");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EMLocalRequest._Setup(this.getApplicationContext());
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);

        EMDebug._I(this.getClass().getName(), "onCreate");
        // Registered on the application context so that onDestroy can unregister it from that same
        // context.
        this.getApplicationContext().registerReceiver(__workerReceiver, new IntentFilter(AUWorker._WORKER_DEAD));

        //Load Workers
        List<HashMap<String,String>> workers = EMLocalRequest._Load(__TABLE_NAME, "", __TABLE_COLUMNS.keySet().toArray(new String[]{}));
        // Each stored row is respawned on its own; a row whose class cannot be loaded prints its
        // exception and the loop goes on with the next one.
        if(workers != null && workers.size() >= 1){
            for(HashMap<String,String> work: workers){
                try {
                    SpawnWorker(work.get("id"), work.get("name"), work.get("class_worker"), work.get("class_events"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getApplicationContext().unregisterReceiver(__workerReceiver);
        EMDebug._E(this.getClass().getName(), "onDestroy");
        // Every hosted worker is killed and the map is emptied, so the service keeps no worker
        // references after it is destroyed.
        for(AUWorker aw : __workers.values()){
            aw._Kill();
        }
        __workers.clear();
    }

    private void StartForeground(Intent intent){

        String activityName = intent.getStringExtra(_EXTRA_NOTIFICATION_ACTIVITY_NAME);
        // An activity name that is missing or cannot be found leaves this null, and the
        // notification then gets no content intent.
        Class<Activity> activityClass = null;
        if(activityName != null){
            try {
                activityClass = (Class<Activity>)Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        Notification.Builder builder = EMNotifications._GetNotificationBuilder(getApplicationContext(), BuildConfig._NOTIFICATIONS_FG_CHANNEL_ID_DEFAULT);
        Map<String,String>notificationInfo = BuildConfig._NOTIFICATIONS_FG.get(BuildConfig._NOTIFICATIONS_FG_CHANNEL_KEY_DEFAULT);
        int smallIcon = intent.getIntExtra(_EXTRA_NOTIFICATION_SMALL_ICON, 0);
        // An icon extra of 0 counts as absent, and the resource named by the channel's
        // _DEFAULT_ICON in mipmap is used instead; getIdentifier returns 0 when nothing matches,
        // so no icon is set.
        if(smallIcon == 0){
            smallIcon = getResources().getIdentifier(notificationInfo.get("_DEFAULT_ICON"), "mipmap", getPackageName());
        }
        if(smallIcon > 0) {
            builder.setSmallIcon(smallIcon);
        }
        if(activityClass != null) {
            Intent openActivity = new Intent(getApplicationContext(), activityClass);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), -1/*This request is not used */, openActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        String ttl = intent.getStringExtra(_EXTRA_NOTIFICATION_TITLE);
                // The title extra wins; without it the channel's _DEFAULT_TITLE is used.
                builder.setContentTitle("" + (ttl == null ? notificationInfo.get("_DEFAULT_TITLE") : ttl))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true);
        startForeground(-1, builder.build());
    }

    //Worker getters
    @SuppressWarnings("TypeParameterExplicitlyExtendsObject")
    public <W>W _GetWorker(Class<? extends AUWorker> worker_class){
        // Looks up the simple class name, the id that _AddWorker(Class, ...) gives the worker.
        return _GetWorker(worker_class.getSimpleName());
    }
    /**
     * Unchecked cast to whatever type the caller expects, so a wrong type fails with
     * ClassCastException at the call site; an unknown id returns null.
     */
    @SuppressWarnings("TypeParameterExplicitlyExtendsObject")
    public <W>W _GetWorker(String worker_id){
        return (W)__workers.get(worker_id);
    }
    //All Workers
    public Map<String, AUWorker> _GetWorkers(){
        // Returns a copy, so callers cannot add or remove entries, though the worker objects
        // themselves are shared.
        return new HashMap<>(__workers);
    }

    //Add New Worker
    public <L, W extends AUWorker<L>> W _AddWorker(Class<W> worker, Class<? extends AUWorkerEvents<L>> worker_listener_class) throws Exception {
        // The id is the simple name and the name is the full name, so AULocationWorker gets id
        // "AULocationWorker" and name "au.ixvito.AULocationWorker".
        return _AddWorker(worker.getSimpleName(), worker.getName(), worker, worker_listener_class);
    }

    //======================Database Worker=================
    public <L, W extends AUWorker<L>> W _AddWorker(String worker_id, String worker_name, Class<W> worker, Class<? extends AUWorkerEvents<L>> worker_listener_class) throws Exception{
        // CanRun throws for an abstract listener class and returns false when the id is already
        // running.
        if(!CanRun(worker_id, worker_listener_class)){
            return null;
        }

        String eventListenerClass = worker_listener_class == null ? null : worker_listener_class.getName();
        HashMap<String, String> workerValues = new HashMap<>();
        workerValues.put("id", worker_id);
        workerValues.put("name", worker_name);
        workerValues.put("class_worker", worker.getName());
        workerValues.put("class_events", eventListenerClass);

        List<HashMap<String, String>> list = new ArrayList<>();
        list.add(workerValues);
        // Any non-null result from _SaveV2 is handled as a failure, and the worker is then not
        // spawned.
        List<HashMap<String, String>> id = EMLocalRequest._SaveV2(__TABLE_NAME, list, __TABLE_COLUMNS.keySet().toArray(new String[]{}));
        if(id != null){
            EMDebug._E(this.getClass().getName(), "Database error***************************");
            return null;
        }


        //Start worker
        return SpawnWorker(worker_id, worker_name, workerValues.get("class_worker"), workerValues.get("class_events"));
    }

    /**
     * An abstract listener class is rejected here because SpawnWorker later creates the listener
     * by reflection.
     */
    private boolean CanRun(String worker_id, Class<? extends AUWorkerEvents<?>> worker_listener_class) throws InvalidClassException{
        //Whether is allow an instance
        if(worker_listener_class != null && Modifier.isAbstract(worker_listener_class.getModifiers())){
            throw new InvalidClassException("Abstract class not allowed");
        }

        if(__workers.containsKey(worker_id)){
            EMDebug._I(this.getClass().getName(), "Worker '", worker_id, "' already running");
            return false;
        }
        else{
            return true;
        }
    }

    //======================Execute Worker=======
    public <L, W extends AUWorker<L>> W _RunWorker(String worker_id, String worker_name, Class<W> worker, Class<? extends AUWorkerEvents<L>> worker_listener_class) throws Exception {
        if(!CanRun(worker_id, worker_listener_class)) {
            return null;
        }
        // Nothing is written to the table, so a worker started this way is not restored the next
        // time the service is created.
        return SpawnWorker(worker_id, worker_name, worker.getName(), worker_listener_class == null ? null : worker_listener_class.getName());
    }

    public boolean _RemoveWorker(String worker_id){
        AUWorker worker = __workers.get(worker_id);
        if(worker == null){
            EMDebug._E(this.getClass().getName(), "Worker not found:"+worker_id);
            return false;
        }
        else{
            return RemoveWorker(worker, true);
        }
    }

    /**
     * With notify false only the row is deleted, and the worker keeps running and stays in the
     * map; a failed delete returns false and leaves everything unchanged.
     */
    private boolean RemoveWorker(AUWorker worker, boolean notify){
        //Quotes are doubled so the identifier stays inside the SQL string literal
        if(EMLocalRequest._Perform("DELETE FROM "+__TABLE_NAME+" WHERE id ='"+String.valueOf(worker._identifier).replace("'", "''")+"'")) {
            if (notify) {
                __workers.remove(worker._identifier);
                worker._Kill();
            }
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * The listener class needs a public (Context) constructor and the worker class a public
     * (Context, String, String, AUWorkerEvents) constructor; reflection exceptions reach the
     * caller. An existing entry with the same id is overwritten without being killed, and _Exec
     * runs only after the worker is in the map.
     */
    private <W extends AUWorker>W SpawnWorker(String worker_id, String worker_name, String worker, String events)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        if(worker == null){
            EMDebug._E(this.getClass().getName(), worker_name, "(", worker_id, "): null worker class");
            return null;
        }

        AUWorkerEvents event_listener = null;
        if (events != null) {
            Class listenerClass = Class.forName(events);
            event_listener = (AUWorkerEvents) listenerClass.getConstructor(Context.class).newInstance(getApplicationContext());
        }
        Class classWorker = Class.forName(worker);
        W w = (W)classWorker.getConstructor(Context.class, String.class, String.class, AUWorkerEvents.class)
                .newInstance(getApplicationContext(), worker_id, worker_name, event_listener);
        __workers.put(worker_id, w);
        w._Exec();
        return w;
    }

    public static <S> void _Start(Context context, Class<? extends AUService> service, Class<? extends Activity> intentCalling, int iconResourceID, String notificationTitle){
        Intent i = new Intent(context, service);
        // Below Android O the intent has no action, so onStartCommand never calls StartForeground;
        // from O on it carries the foreground action and the notification extras.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(i);
        }
        else{
            i.setAction(_ACTION_FOREGROUND);
            i.putExtra(_EXTRA_NOTIFICATION_ACTIVITY_NAME, intentCalling.getName());
            i.putExtra(_EXTRA_NOTIFICATION_SMALL_ICON, iconResourceID);
            i.putExtra(_EXTRA_NOTIFICATION_TITLE, notificationTitle);
            context.startForegroundService(i);
        }
    }
}
