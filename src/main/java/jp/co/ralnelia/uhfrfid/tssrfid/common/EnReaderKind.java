/*
 * Ties each reader kind to an integer id; getType scans values() for a match and returns Unknown
 * for any id without one.
 */
package jp.co.ralnelia.uhfrfid.tssrfid.common;

public enum EnReaderKind {

    // デバイス種別
    DOTR(1),
    CHAINWAY_SR7(2),
    Unknown(-1);

    private final int id;

    EnReaderKind(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static EnReaderKind getType(int id) {
        for (EnReaderKind type : EnReaderKind.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return EnReaderKind.Unknown;
    }

}
