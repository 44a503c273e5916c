/*
 * Base of decoded EPCs; getEpcHeader throws on fewer than two characters or on non-hex digits.
 */
package jp.co.galmemex.biz.util.rfid.tag;

/**
 * A decoded EPC. Subclasses hold the fields of one encoding scheme.
 */
public abstract class Tag {
    /**
     * Returns the EPC header, the first byte of the hex EPC. For example, "3074..." gives 48
     * (SGTIN-96).
     */
    public static short getEpcHeader(String epcHex) {
        return Short.parseShort(epcHex.substring(0, 2), 16);
    }
}
