/*
 * Callbacks from the SPP link for state changes, connection, discovery, received raw bytes and
 * failures with a message.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

interface DataListener {
    void onStateChanged();
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceFound(BluetoothDevice device, String name);
    void onDataReceived(byte[] recievedData);
    void onDeviceFailed(BluetoothDevice device, String msg);
}
