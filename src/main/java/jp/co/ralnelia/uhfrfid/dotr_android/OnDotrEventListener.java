/*
 * Callback set on DOTR_Util through setOnDotrEventListener; DotrReader calls it for connection
 * changes, trigger changes, inventoried EPCs, tag read, write, upload and lock results, and
 * scanned codes.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Reader events from DotrReader. onReadTagData gets the read data first and the PC+EPC second.
 */
public interface OnDotrEventListener {
    void onConnected();
    void onDisconnected();
    void onLinkLost();
    void onTriggerChaned(boolean triggerd);
    void onScanTriggerChanged(boolean triggerd);
    void onInventoryEPC(String epc);
    void onReadTagData(String data, String epc);
    void onWriteTagData(String epc);
    void onUploadTagData(String data);
    void onTagMemoryLocked(String epc);
    void onScanCode(String code);
}
