package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

/**
 * ストリームコネクションイベントハンドラ
 */
interface ConnectionListener {
    /**
     * 状態変化通知
     */
    void onStateChanged();
    /**
     * 接続開始
     * @param device BluetoothDevice
     */
    void onDeviceConnected(BluetoothDevice device);
    /**
     * デバイス発見通知
     *
     * @param device BluetoothDevice
     * @param deviceType デバイスタイプ
     */
    void onDeviceFound(BluetoothDevice device, String deviceType);
    /**
     * 切断通知
     * @param device BluetoothDevice
     */
    void onDeviceDisconnected(BluetoothDevice device);
}
