/*
 * Reader connection states; HardwareController sends each by name and clears isConnected on
 * Disconnected.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public enum RFID_DEVICE_STATE {
    Finding,
    Connected,
    Disconnected
}
