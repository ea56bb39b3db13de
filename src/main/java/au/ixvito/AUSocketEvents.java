package au.ixvito;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Receives what a WebSocket worker (AUWebSocketClient) gets: text through _OnData(String, ...),
 * bytes and the close code.
 */
public abstract class AUSocketEvents extends AUWorkerEvents<String>
{
    public AUSocketEvents(Context context)
    {
        super(context);
    }

    public abstract boolean _OnData(ByteBuffer data, AUWorker<String> worker);

    /**
     * @param code the peer's close code, or 1001 when the connection failed
     */
    public abstract void OnClose(int code, AUWorker<String> worker);
}
