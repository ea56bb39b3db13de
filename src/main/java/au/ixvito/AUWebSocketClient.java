/*
 * Worker that opens an OkHttp WebSocket to the URL held in _identifier and passes text and binary
 * messages on to the listener when that listener is an AUSocketEvents. onOpen marks the worker as
 * working. A close from the peer and a failure both report OnClose and then run onDestroy. A
 * failure also sets __hasFailure so that onDestroy sends no close frame. The worker asks its base
 * class for a wake lock.
 */
package au.ixvito;

import android.content.Context;

import au.quatetia.EMDebug;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class AUWebSocketClient extends AUWorker<String> {

    //Definitions for notifying service based on connections status
    public static final String _SUCCESS_WS_CONNECTION = "SUCCESS_WS_CONNECTION";
    public static final String _ERROR_WS_CONNECTION = "ERROR_WS_CONNECTION";
    public static final String _CLOSE_WS_CONNECTION = "CLOSE_WS_CONNECTION";
    public static final String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";

    private WebSocket __ws;

    /**
     * The address goes to the superclass as its identifier, which run() uses as the URL, and the
     * identifier argument becomes the name.
     */
    public AUWebSocketClient(Context context, String address, String identifier, AUWorkerEvents event_listener){
        super(context, address, identifier, event_listener);
        __hasWakeLock = true;
    }

    @Override
    public void onCreate() {
        run();
    }

    @Override
    public void run(){
        Request request = new Request.Builder().url(_identifier).build();
        AUWSListener listener = new AUWSListener();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connecting gives up after 15 seconds, and a ping every 3 seconds lets OkHttp fail the
        // socket through onFailure when pongs stop coming.
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        //ping_interval is 3 Seconds
        builder.pingInterval(3, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        __ws = client.newWebSocket(request, listener);
        // Only the client's dispatcher executor is shut down, and the open WebSocket keeps
        // running.
        client.dispatcher().executorService().shutdown(); //Release Resources
    }

    @Override
    public void onDestroy() {
        if(!__hasFailure && __ws != null) {
            // A close frame is sent only when the socket exists and has not failed; 1000 is the
            // normal-closure code.
            __ws.close(AUWSListener.NORMAL_CLOSURE_STATUS, "Stop signal");
        }
        super.onDestroy();
    }

    public void _Send(String message){
        // __ws is assigned in run(), so sending before run() has executed throws a
        // NullPointerException.
        __ws.send(message);
    }

    public void _Send(ByteString binary) {
        __ws.send(binary);
    }

    private class AUWSListener extends WebSocketListener {

        private static final int NORMAL_CLOSURE_STATUS = 1000;
        /**
         * Passed to OnClose as the code after a failure, since no close code comes from the peer
         * then.
         */
        private static final int ERROR_CLOSURE_STATUS = 1001;

        @Override
        public final void onOpen(WebSocket webSocket, Response response) {
            OnWorking();
        }

        @Override
        public final void onMessage(WebSocket webSocket, String message) {
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents)__eventListener)._OnData(message, AUWebSocketClient.this);
            }
        }

        @Override
        public final void onMessage(WebSocket webSocket, ByteString bytes) {
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents)__eventListener)._OnData(bytes.asByteBuffer(), AUWebSocketClient.this);
            }
        }

        @Override
        public final void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._E(this.getClass().getName(), "Desconnected:" + reason + ". Code:" + code);
            // Answers the peer's close with a normal-closure frame before this worker is torn
            // down.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents)__eventListener).OnClose(code, AUWebSocketClient.this);
            }
            __working = false;
            onDestroy();
        }

        @Override
        public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
            t.printStackTrace();
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents)__eventListener).OnClose(ERROR_CLOSURE_STATUS, AUWebSocketClient.this);
            }
            // Set before onDestroy so that it skips closing a socket that has already failed.
            __hasFailure = true;
            onDestroy();
        }
    }

}
