package au.ixvito;

import java.util.List;

/**
 * Listener of the data that AUBluetooth reads from a connected device.
 */
public interface AUIStreamData
{
    /**
     * @param chunks the bytes of one delimited message, in the order read
     */
    void OnNewData(List<byte[]> chunks);

    /** The link dropped and reading stopped. */
    void OnStopListen();
}
