package au.ixvito;

/**
 * A worker of AUService, run on its own thread.
 */
public interface AUIWorker extends Runnable
{
    void _Exec();

    void _Kill();

    boolean _IsWorking();
}
