/*
 * Hands a selected Bluetooth device to an implementer for bonding.
 */
package com.cymevan.newbluetooth;

import android.bluetooth.BluetoothDevice;

public interface Callback {
    void makeBond(BluetoothDevice bluetoothDevice);
}
