/*
 * Callback for scanner events, trigger presses and scanned tags; HardwareController implements it
 * and sends each call on to the bound client as an event.
 */
package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

public interface OnScanStateChangedListener {
    void onScannerEvent(String event);

    void onScanTriggerStateChanged(boolean isPressed);

    /**
     * @param tag the decoded EPC, or null when decoding is off or the header is not supported
     */
    void onTagScanned(String epc, Tag tag, String extra, float rssi);
}
