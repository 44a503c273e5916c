/*
 * Checks SGTIN96Tag.parse on 24-digit hex EPCs: the filter, partition, company prefix, item
 * reference and serial it decodes. It also checks that parse returns null for another header, a
 * short EPC and partition 7, and that Tag.getEpcHeader reads the first byte.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SGTIN96TagTest {
    private static void assertTag(SGTIN96Tag tag, int filter, int partition, String companyPrefix, String itemReference, long serial) {
        assertEquals(filter, tag.getFilter());
        assertEquals(partition, tag.getPartition());
        assertEquals(companyPrefix, tag.getCompanyPrefix());
        assertEquals(itemReference, tag.getItemReference());
        assertEquals(serial, tag.getSerial());
    }

    @Test
    public void decodesTheGs1Example() {
        assertTag(SGTIN96Tag.parse("3074257BF7194E4000001A85"), 3, 5, "0614141", "812345", 6789);
    }

    @Test
    public void partitionSplitsCompanyPrefixAndItemReference() {
        // Partition 0 gives a 12-digit company prefix and a 1-digit item reference; partition 6 in
        // the next line gives 6 and 7 digits, so each split totals 13.
        assertTag(SGTIN96Tag.parse("302072FA646851FFFFFFFFFF"), 1, 0, "123456789012", "7", 274877906943L);
        assertTag(SGTIN96Tag.parse("3018000A84B5A1C000000001"), 0, 6, "000042", "1234567", 1);
    }

    @Test
    public void refusesOtherHeadersShortEpcsAndPartition7() {
        // Three null cases: an E2 header, 22 hex digits instead of 24, and partition 7.
        assertNull(SGTIN96Tag.parse("E2801160600002000000AAAA"));
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A"));
        assertNull(SGTIN96Tag.parse("307C00000000000000000000"));
    }

    @Test
    public void headerIsTheFirstByte() {
        assertEquals(48, Tag.getEpcHeader("3074257BF7194E4000001A85"));
        // The header is read from lower-case input as short as two bytes.
        assertEquals(0xE2, Tag.getEpcHeader("e280"));
    }
}
