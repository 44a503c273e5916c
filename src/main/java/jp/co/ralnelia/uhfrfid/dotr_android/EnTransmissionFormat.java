/*
 * Has no constants, so no value of this type exists and setTransmissionFormat can only receive
 * null.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Fixed-data format that "rf.fixdata" sends. The code names no format, so none is listed.
 */
public enum EnTransmissionFormat {
    ;

    private final int code;

    EnTransmissionFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
