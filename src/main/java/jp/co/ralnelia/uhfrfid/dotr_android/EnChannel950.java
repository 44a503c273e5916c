/*
 * Holds only ALL (0) and None (-1), so getCode returns one of those two.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 950 MHz channels. The code names no channel beyond ALL and None.
 */
public enum EnChannel950 {
    ALL(0),
    None(-1);

    private final int code;

    EnChannel950(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
