/*
 * Reader session states, with codes in steps of ten; RfidReader.setState stores one and passes it
 * to whichever links currently exist.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

enum ReaderState
{
    NONE(0),
    BT_CONNECTING(10),
    BT_CONNECT(11),
    DOTR_CONNECTING(20),
    DOTR_CONNECT(21),
    STOPPING(30),
    READY(40),
    INVENTORY(50),
    READ(60),
    WRITE(70),
    UPLOAD(80),
    HEARTBEAT_TIMEOUT(90),
    LOCK(100),
    SCAN_CODE(110),
    BT_CHANGING(120);

    private final int code;

    private ReaderState(int code) {
        this.code = code;
    }
}
