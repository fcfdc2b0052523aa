package www.vscomm.net.ble;

import android.bluetooth.BluetoothGatt;

import java.io.Serializable;

/**
 * Holder written by serialize and read back by deSerialization.
 */
class SYWBluetoothGatt implements Serializable{
	public BluetoothGatt gatt;
}
