/*
 * Codes match the ordinal for Session0 to Session3, but NotSet carries -1, not its ordinal 4.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Inventory session as "iparam" sends it. NotSet (-1) becomes an empty field.
 */
public enum EnSession {
    Session0(0),
    Session1(1),
    Session2(2),
    Session3(3),
    NotSet(-1);

    private final int code;

    EnSession(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
