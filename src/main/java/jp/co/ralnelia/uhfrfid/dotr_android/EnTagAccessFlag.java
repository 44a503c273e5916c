/*
 * Codes equal the ordinal for FlagA, FlagB and FlagAandB; NotSet carries -1 rather than its
 * ordinal 3.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Inventory target flag as "iparam" sends it. NotSet (-1) becomes an empty field.
 */
public enum EnTagAccessFlag {
    FlagA(0),
    FlagB(1),
    FlagAandB(2),
    NotSet(-1);

    private final int code;

    EnTagAccessFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
