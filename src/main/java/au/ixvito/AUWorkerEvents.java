package au.ixvito;

import android.content.Context;

/**
 * Receives a worker's data. AUService creates listeners by class through their public (Context)
 * constructor.
 */
public abstract class AUWorkerEvents<T>
{
    protected final Context _context;

    public AUWorkerEvents(Context context)
    {
        _context = context;
    }

    /**
     * @return false to fail the worker, which then dies and is spawned again
     */
    public abstract boolean _OnData(T data, AUWorker<T> worker);
}
