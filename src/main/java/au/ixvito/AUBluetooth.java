package au.ixvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import au.quatetia.EMDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Serial (SPP/RFCOMM) link to one Bluetooth device: pairing with its pin, connecting, reading
 * delimited messages on a thread of its own, and sending text. Without a device it only discovers.
 */
public class AUBluetooth
{
    public interface AUIDiscoverListener
    {
        void _OnDiscovered(List<BluetoothDevice> found);
    }

    private static final UUID __SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String __address, __pin;
    private BluetoothSocket __socket;
    private Thread __reader;

    public AUBluetooth(String deviceAddress, String pin)
    {
        __address = deviceAddress;
        __pin = pin;
    }

    /**
     * Pairs with the pin when not bonded yet, opens the serial socket and tells the listener.
     *
     * @return false when the link cannot be opened
     */
    public boolean _Connect(Context context, AUIBluetoothConnection listener)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || __address == null || !BluetoothAdapter.checkBluetoothAddress(__address)) return false;
        try
        {
            BluetoothDevice device = adapter.getRemoteDevice(__address);
            if (__pin != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                device.setPin(__pin.getBytes(StandardCharsets.US_ASCII));
                device.createBond();
            }
            adapter.cancelDiscovery();
            __socket = device.createRfcommSocketToServiceRecord(__SPP);
            __socket.connect();
        }
        catch (IOException | RuntimeException e)
        {
            EMDebug._E(getClass().getName(), "Connect: ", "" + e);
            _Close();
            return false;
        }
        listener._OnConnected();
        return true;
    }

    /**
     * Reads on a thread of its own; each message that ends in the delimiter goes to OnNewData
     * without it, and OnStopListen follows when the link drops.
     *
     * @return false when not connected
     */
    public boolean _Listen(byte delimiter, AUIStreamData listener)
    {
        if (__socket == null) return false;
        final InputStream in;
        try
        {
            in = __socket.getInputStream();
        }
        catch (IOException e)
        {
            return false;
        }
        __reader = new Thread(() -> {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            try
            {
                int read;
                while (!Thread.currentThread().isInterrupted() && (read = in.read(buffer)) >= 0)
                {
                    for (int i = 0; i < read; i++)
                    {
                        if (buffer[i] != delimiter)
                        {
                            message.write(buffer[i]);
                            continue;
                        }
                        listener.OnNewData(Collections.singletonList(message.toByteArray()));
                        message.reset();
                    }
                }
            }
            catch (IOException e)
            {
                EMDebug._W(getClass().getName(), "Listen: ", "" + e);
            }
            listener.OnStopListen();
        }, "AUBluetooth " + __address);
        __reader.start();
        return true;
    }

    /**
     * Sends the text as it is.
     *
     * @return false when not connected or the write fails
     */
    public boolean _Send(String text)
    {
        if (__socket == null) return false;
        try
        {
            __socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            __socket.getOutputStream().flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public void _Close()
    {
        if (__reader != null) __reader.interrupt();
        if (__socket != null)
        {
            try
            {
                __socket.close();
            }
            catch (IOException e)
            {
                EMDebug._W(getClass().getName(), "Close: ", "" + e);
            }
        }
        __socket = null;
    }

    /**
     * Looks for devices of the given name: the bonded ones, else a discovery run.
     *
     * @param firstOnly end the discovery at the first device found
     */
    public void _Discover(Context context, String deviceName, boolean firstOnly, AUIDiscoverListener listener)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> found = new ArrayList<>();
        if (adapter == null)
        {
            listener._OnDiscovered(found);
            return;
        }
        for (BluetoothDevice d : adapter.getBondedDevices())
        {
            if (deviceName.equals(d.getName())) found.add(d);
        }
        if (!found.isEmpty())
        {
            listener._OnDiscovered(found);
            return;
        }
        Context app = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
                {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d != null && deviceName.equals(d.getName())) found.add(d);
                    if (!firstOnly || found.isEmpty()) return;
                    adapter.cancelDiscovery();
                }
                app.unregisterReceiver(this);
                listener._OnDiscovered(found);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        app.registerReceiver(receiver, filter);
        if (!adapter.startDiscovery())
        {
            app.unregisterReceiver(receiver);
            listener._OnDiscovered(found);
        }
    }
}
