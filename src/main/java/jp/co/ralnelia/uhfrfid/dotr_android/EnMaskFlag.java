/*
 * Codes do not follow declaration order, so commands must use getCode rather than ordinal.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Mask mode of inventory and tag access. The codes are the mode field of the access commands
 * (RfidReader.readTag): 0 off, 3 select, 2 unselect.
 */
public enum EnMaskFlag {
    None(0),
    SelectMask(3),
    UnSelectMask(2);

    private final int code;

    EnMaskFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
