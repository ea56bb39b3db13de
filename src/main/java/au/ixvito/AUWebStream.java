/*
 * Runs as an Android service that links a WebSocket server to a Bluetooth device. onStartCommand
 * opens the socket from the address in the start intent. Text frames from the socket drive the
 * Bluetooth side: "EXIT" closes the link, "CONNECT <device>-<pin>" connects by MAC or by
 * discovered name, and "AT+" lines are forwarded to the device. Delimited lines from the device go
 * back to the socket as JSON. The shared fields __ws, __btT and wssAddress are replaced as
 * connections change, and each state change is announced with a broadcast whose action is one of
 * the string constants.
 */
package au.ixvito;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import au.quatetia.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class AUWebStream extends Service implements AUIStreamData, AUIBluetoothConnection {
    /**
     * Intent extra key holding the WebSocket URL, read by onStartCommand.
     */
    public static final String _WSS_ADDRESS = AUWebStream.class.getName() + "._WSS_ADDRESS";
    public static final String _DEVICE_ADDRESS = AUWebStream.class.getName() + "._DEVICE_ADDRESS";
    public static final String _DEVICE_PIN = AUWebStream.class.getName() + "._DEVICE_PIN";
    /**
     * Broadcast actions sent by broadcastUpdate; _CONNECT carries one extra, either "device" or
     * "error".
     */
    public static final String _SUCCESS_WS_CONNECTION = "SUCCESS_WS_CONNECTION";
    public static final String _ERROR_WS_CONNECTION = "ERROR_WS_CONNECTION";
    public static final String _CLOSE_WS_CONNECTION = "CLOSE_WS_CONNECTION";
    public static final String _CONNECT = "CONNECT";
    public static final String _COMAND = "COMAND";
    public static final String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";
    public static final String _EXIT = "EXIT";
    /**
     * The last path segment is the channel id that ChangeConnectionWSS swaps for the connected
     * device id.
     */
    private String wssAddress = null;
    /**
     * The current Bluetooth link. Each new connection closes the previous one before replacing it,
     * and the field keeps the closed object afterwards.
     */
    private AUBluetooth __btT;
    /**
     * Set by StartWSClient. SendMessageToSocket and ChangeConnectionWSS call it directly, so both
     * need a socket to have been started first.
     */
    private WebSocket __ws;
    public AUWebStream() {}

    @Override
    public void onCreate () {
        super.onCreate();
        EMDebug._E(getClass().getName(), "onCreate");
    }

    @Override
    public IBinder onBind (Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand (Intent _intent, int _flags, int _startId) {
        if (_intent != null)
            wssAddress = _intent.getStringExtra(_WSS_ADDRESS);

        // A socket that is still open is closed first, so the service holds one at a time.
        if(wssAddress != null) {
            if(__ws != null)
                __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
            StartWSClient(wssAddress);
        }

        return super.onStartCommand(_intent, _flags, _startId);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        EMDebug._W(getClass().getName(),"onDestroy");

        if(__ws != null)
            __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS,"Service stop");
        CloseBTConnection();
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    private void CloseBTConnection(){
        if(__btT != null)
            __btT._Close();
    }

    /**
     * Returns the result of _Connect. The service is passed as both arguments, so its own
     * callbacks, such as _OnConnected, receive the link's events.
     */
    private boolean ConnectToDevice(String _device, String _pin){
        CloseBTConnection();

        __btT = new AUBluetooth(_device,_pin);
        return __btT._Connect(this, this);
    }

    /**
     * Each call builds a new OkHttpClient that retries on connection failure. newWebSocket
     * connects asynchronously, and the outcome arrives in EchoWebSocketListener as onOpen or
     * onFailure.
     */
    private void StartWSClient(String _address){
        Request _request = new Request.Builder()
                .url(_address)
                .build();

        EchoWebSocketListener _listener = new EchoWebSocketListener();

        OkHttpClient.Builder _builder = new OkHttpClient.Builder();
        _builder.retryOnConnectionFailure(true);
        OkHttpClient _client = _builder.build();

        this.__ws = _client.newWebSocket(_request, _listener);
        _client.dispatcher().executorService().shutdown();
    }

    /*********************** BLUETOOTH CONNECTION ******************************/
    @Override
    public void OnNewData(List<byte[]> _bytes) {
        // The chunks are decoded as US-ASCII and joined with no separator: for example, chunks
        // "AT" and "OK" become "ATOK", which is sent as one socket message. If decoding fails,
        // nothing is sent.
        String _message = "";
        try {
            for(byte[] _b: _bytes)
                _message += new String(_b, "US-ASCII");
        } catch(UnsupportedEncodingException _ee) {
            _ee.printStackTrace();
            return;
        }

        EMDebug._W(getClass().getName(), _message);
        SendMessageToSocket(_message);
    }

    @Override
    public void OnStopListen() {
        EMDebug._E(getClass().getName(), "Stop Listen . . .");
        SendMessageToSocket("Conexión perdida!");
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    @Override
    public void _OnConnected() {
        // Listening starts only after the connection succeeds, using '\n' as the delimiter that
        // ends each block of data passed to OnNewData.
        if(!__btT._Listen((byte)'\n', this))
            SendMessageToSocket("APP: ERROR AL CONECTAR");
    }
    /*********************-BLUETOOTH CONNECTION ******************************/

    private void SendMessageToSocket(String _message){
        // The frame is a JSON object with key "mensaje" holding the text and "usuario" and "grupo"
        // sent as empty strings.
        HashMap<String, String> _map = new HashMap<>();
        _map.put("mensaje",_message);
        _map.put("usuario","");
        _map.put("grupo","");
        JSONObject _json = new JSONObject(_map);

        __ws.send(_json.toString());
    }
    private void ChangeConnectionWSS(String _id){
        // The old id is the text after the last '/'. For example, an address ending "/123" with
        // _id "00:11:22:33:44:55" is closed and reopened as the same prefix plus
        // "/00:11:22:33:44:55". If the id is unchanged, nothing happens.
        String _oldId = wssAddress.substring(wssAddress.lastIndexOf("/") + 1, wssAddress.length());
        if(!_id.equals(_oldId)) {
            __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
            String _newAddress = wssAddress.substring(0, wssAddress.lastIndexOf("/")+1);
            wssAddress = _newAddress + _id;

            StartWSClient(wssAddress);
        }
    }

    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket normal-closure status code. The service also uses it for its own
         * closes.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket _ws, Response response) {
            EMDebug._W(getClass().getName(),"Connected");
            broadcastUpdate(_SUCCESS_WS_CONNECTION);
        }

        @Override
        public void onMessage(WebSocket _ws, ByteString bytes) {}

        @Override
        public void onMessage(WebSocket _webSocket, String _text) {

            EMDebug._W(getClass().getName(), _text);
            if(_text.equals(_EXIT)){
                CloseBTConnection();
                // The EXIT broadcast goes out only if a Bluetooth object was ever created, whether
                // or not it was connected.
                if(__btT != null)
                    broadcastUpdate(_EXIT);
            } else if(_text.startsWith("CONNECT ") && _text.length() > 8) {
                // "CONNECT 00:11:22:33:44:55-1234" gives device "00:11:22:33:44:55" and pin
                // "1234". Only the first two '-' parts are used, so a name that contains '-'
                // splits early.
                String[] _conMessage = _text.split("CONNECT ")[1].split("-");

                if(_conMessage.length < 2){
                    SendMessageToSocket("APP: INFORMACION DE CONEXIÓN INCOMPLETA");
                    return;
                }

                String _device = _conMessage[0];
                // A MAC address has six colon-separated parts; anything else is treated as a device name to discover
                if (_device.split(":").length == 6){
                    if(!ConnectToDevice(_device, _conMessage[1])) {
                        EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:" + _conMessage[0]);
                        broadcastUpdate(_CONNECT, new String[]{"error","Error al conectar con: " + _conMessage[0]});
                    } else {
                        // After a successful connect, the socket moves to a channel named after
                        // the device.
                        ChangeConnectionWSS(_device);
                        broadcastUpdate(_CONNECT, new String[]{"device",_device});
                    }
                } else {
                    CloseBTConnection();

                    // A link with no address or pin is created only to run discovery. The callback
                    // receives the devices found for _device.
                    __btT = new AUBluetooth(null,null);
                    __btT._Discover(AUWebStream.this, _device, true, _list -> {
                        if (_list.size() < 1) {
                            EMDebug._W(getClass().getName(), "No se encontro " + _device);
                            broadcastUpdate(_CONNECT, new String[]{"error", "Dispositivo: " + _device + ", no disponible"});
                            return;
                        }

                        // Only the first match is used. It is connected by its MAC address with
                        // the pin from the message.
                        BluetoothDevice _newDevice = _list.get(0);
                        if (!ConnectToDevice(_newDevice.getAddress(), _conMessage[1])) {
                            EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:" + _conMessage[0]);
                            broadcastUpdate(_CONNECT, new String[]{"error", "Error al conectar con: " + _conMessage[0]});
                        } else {
                            // The socket channel is named after the requested name, not the
                            // discovered MAC address.
                            ChangeConnectionWSS(_device);
                            broadcastUpdate(_CONNECT, new String[]{"device", _device});
                        }
                    });
                }
            } else if(_text.startsWith("AT+")) {
                // The whole text, including the "AT+" prefix, is sent to the device. It is dropped
                // silently if no Bluetooth object exists.
                if(__btT == null) return;
                if(!__btT._Send(_text))
                    SendMessageToSocket("APP: ERROR AL ENVIAR");
            }
        }

        @Override
        public void onClosing(WebSocket _webSocket, int code, String reason) {
            EMDebug._E(getClass().getName(), "Desconnected:" + reason + ". Code:" + code);
            _webSocket.close(NORMAL_CLOSURE_STATUS, null);
            broadcastUpdate(_CLOSE_WS_CONNECTION);
        }

        @Override
        public void onFailure(WebSocket _ws, Throwable t, Response response) {
            EMDebug._E("OnFailure", " . . . F A I L U R E  . . . ");

            broadcastUpdate(_ERROR_WS_CONNECTION);
            t.printStackTrace();
        }
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    /**
     * _values[0] is the extra's key and _values[1] its value, for example {"device",
     * "00:11:22:33:44:55"}.
     */
    private void broadcastUpdate(final String action, String[] _values) {
        final Intent intent = new Intent(action);
        intent.putExtra(_values[0], _values[1]);

        sendBroadcast(intent);
    }
}
