package au.ixvito;

/**
 * Told by AUBluetooth once the device's link is open.
 */
public interface AUIBluetoothConnection
{
    void _OnConnected();
}
