/*
 * Pairs upper or lower case with ids 1 and 2; getType returns the matching constant and falls back
 * to UPPER for any other id.
 */
package jp.co.ralnelia.uhfrfid.tssrfid.common;

public enum EnToUpperLower {
    UPPER(1),
    LOWER(2);

    private final int id;

    EnToUpperLower(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static EnToUpperLower getType(int id) {
        for (EnToUpperLower type : EnToUpperLower.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return EnToUpperLower.UPPER;
    }
}
