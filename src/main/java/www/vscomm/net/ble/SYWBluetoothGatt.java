package www.vscomm.net.ble;

import android.bluetooth.BluetoothGatt;

import java.io.Serializable;

/**
 * Holder written by serialize and read back by deSerialization. The gatt is a live connection and
 * not serializable, so it is not written and comes back null.
 */
class SYWBluetoothGatt implements Serializable{
	public transient BluetoothGatt gatt;
}
