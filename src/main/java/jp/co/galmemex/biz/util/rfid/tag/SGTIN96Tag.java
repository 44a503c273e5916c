/*
 * Decodes the 96-bit SGTIN form of an EPC into its fields, which HardwareController puts into
 * onTagScanned events as JSON. parse turns the first 24 hex digits into a BigInteger, reads each
 * field by bit position through field, and uses the partition to split 44 bits between company
 * prefix and item reference. digits pads each number to its fixed digit count so leading zeros
 * survive. Instances are immutable and only parse creates them.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import java.math.BigInteger;
import java.util.Locale;

/**
 * SGTIN-96 by the GS1 EPC Tag Data Standard: header 8 bits, filter 3, partition 3, company prefix
 * and item reference 44 together (split by the partition), serial 38.
 */
public class SGTIN96Tag extends Tag {
    public static final short HEADER = 48;

    /** Company prefix bits by partition 0..6; the item reference takes the rest of 44 bits. */
    private static final int[] COMPANY_PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};

    private final int filter;
    private final int partition;
    private final String companyPrefix;
    private final String itemReference;
    private final long serial;

    private SGTIN96Tag(int filter, int partition, String companyPrefix, String itemReference, long serial) {
        this.filter = filter;
        this.partition = partition;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serial = serial;
    }

    /**
     * Decodes the first 96 bits of a hex EPC. Returns null when it is shorter than 24 hex digits,
     * its header is not 48 or its partition is 7.
     */
    public static SGTIN96Tag parse(String epcHex) {
        // The length check runs first, so getEpcHeader always has at least two characters; non-hex
        // digits still throw NumberFormatException.
        if(epcHex.length() < 24 || getEpcHeader(epcHex) != HEADER)
            return null;
        BigInteger bits = new BigInteger(epcHex.substring(0, 24), 16);
        // The partition sits at bits 11 to 13, right after the 8-bit header and 3-bit filter.
        int partition = (int)field(bits, 11, 3);
        if(partition >= COMPANY_PREFIX_BITS.length)
            return null;
        // Partition 5, for example, gives 24 company bits, a 7-digit company prefix and 20 item
        // reference bits printed as 6 digits.
        int companyBits = COMPANY_PREFIX_BITS[partition];
        // The company prefix has 12 - partition digits and the item reference 1 + partition.
        return new SGTIN96Tag((int)field(bits, 8, 3), partition,
                digits(field(bits, 14, companyBits), 12 - partition),
                digits(field(bits, 14 + companyBits, 44 - companyBits), 1 + partition),
                field(bits, 58, 38));
    }

    /** The value of length bits starting at bit start, counted from the most significant of 96. */
    private static long field(BigInteger bits, int start, int length) {
        // Shifts the field down to bit 0, then masks it: partition (start 11, length 3) shifts by
        // 82 and masks with 7; serial (start 58, length 38) shifts by 0. longValue keeps the low
        // 64 bits, enough for fields of at most 40 bits.
        return bits.shiftRight(96 - start - length).longValue() & ((1L << length) - 1);
    }

    /**
     * Counts run 6 to 12 for the company prefix and 1 to 7 for the item reference; digits(42, 6)
     * gives "000042", and a value longer than count is printed in full.
     */
    private static String digits(long value, int count) {
        return String.format(Locale.ROOT, "%0" + count + "d", value);
    }

    public int getFilter() {
        return filter;
    }

    public int getPartition() {
        return partition;
    }

    public String getCompanyPrefix() {
        return companyPrefix;
    }

    public String getItemReference() {
        return itemReference;
    }

    public long getSerial() {
        return serial;
    }
}
