/*
 * Callback for reader connection state; HardwareController forwards each state to the client by
 * name.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public interface OnReaderStateChangedListener {
    void onReaderStateChanged(RFID_DEVICE_STATE state);
}
