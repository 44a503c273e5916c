/*
 * getCode returns the bank number, 0 to 3, equal to each constant's ordinal.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnMemoryBank {
    RESERVED(0),
    EPC(1),
    TID(2),
    USER(3);

    private final int code;

    EnMemoryBank(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
