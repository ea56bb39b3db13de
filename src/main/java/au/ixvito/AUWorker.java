/*
 * Base class for background tasks that each run on their own named thread. _Exec optionally takes
 * a partial wake lock and then starts the thread, which runs this object. OnWorking marks the task
 * running and broadcasts that. _Kill and onDestroy interrupt the thread, release the wake lock
 * once, and broadcast death unless the task was killed cleanly. Every status broadcast carries the
 * worker's identifier.
 */
package au.ixvito;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class AUWorker<T> implements AUIWorker {
    public static final String _WORKER_RUNNING = AUWorker.class.getName() +"_WORKER_RUNNING";
    public static final String _WORKER_DEAD = AUWorker.class.getName() +"_WORKER_DEAD";

    public final String _identifier;
    public final String _name;
    Thread __thread;

    /**
     * Guards the release and the death notice so they happen at most once, even if onDestroy runs
     * more than once.
     */
    private boolean __isDead = false;
    protected boolean __working = false;
    protected boolean __hasFailure = false;
    /**
     * Must be set before _Exec, which is the only place the wake lock is taken.
     */
    protected boolean __hasWakeLock = false;
    /**
     * Set by _Kill so that onDestroy can tell a requested stop from the task ending on its own.
     */
    protected boolean __killSignal = false;

    private PowerManager.WakeLock __wakeLock;
    private final Context __context;
    protected AUWorkerEvents<T> __eventListener;
    String __listenerClass;

    public AUWorker(Context _c, String _identifier, String _name, AUWorkerEvents _lstnr){
        __context       = _c;
        this._identifier= _identifier;
        this._name      = _name;

        __eventListener = _lstnr;
        // Stores the listener's class name, or null when no listener is given.
        __listenerClass= (__eventListener == null)? null : __eventListener.getClass().getName();
    }

    /**
     * The cast is unchecked. The caller chooses L, and a wrong choice fails only where the result
     * is used.
     */
    public <L extends  AUWorkerEvents<T>> L _GetListener(){
        return (L) __eventListener;
    }

    protected void onCreate(){
        __thread = new Thread(this, _name);
        __thread.start();
    }

    protected Context getApplicationContext(){
        return __context;
    }

    /**
     * The wake-lock tag is the identifier followed by ":". If no PowerManager is available, the
     * task starts without a lock.
     */
    public final void _Exec(){
        if(__hasWakeLock) {
            PowerManager pManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if(pManager != null) {
                __wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, _identifier + ":");
                __wakeLock.acquire();
            }
        }

        onCreate();
    }

    protected void OnWorking(){
        __working = true;
        NotifyStatus(_WORKER_RUNNING);
    }

    public boolean _IsWorking(){
        return __working;
    }

    /**
     * The kill flag is set before onDestroy, so a clean kill sends no death broadcast.
     */
    public void _Kill(){
        __killSignal = true;
        onDestroy();
    }

    /**
     * The thread is interrupted on every call, but the lock release and the notice happen only on
     * the first. For example, _Kill with no failure stays silent, while an onDestroy reached after
     * a failure or without _Kill broadcasts _WORKER_DEAD.
     */
    protected void onDestroy(){
        if(__thread != null)
            __thread.interrupt();

        if (!__isDead) {
            if(__wakeLock != null){
                __wakeLock.release();
                __wakeLock = null;
            }
            __isDead = true;

            if(__hasFailure || !__killSignal) NotifyStatus(_WORKER_DEAD);
        }

        __working = false;
    }

    private void NotifyStatus(String _notify){
        Intent _i = new Intent(_notify);
        _i.putExtra("identifier", _identifier);
        getApplicationContext().sendBroadcast(_i);
    }
}
