/*
 * Pins Convert's hex parsing, counters, dBm conversion, PC building and bit strings with worked
 * values.
 */
package jp.co.ralnelia.uhfrfid.tssrfid.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest {
    @Test
    public void hexToBytesPadsAnOddTrailingNibble() {
        assertArrayEquals(new byte[0], Convert.asByteArray(""));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, Convert.asByteArray("0aFF"));
        // "ABC" is a byte and a half, so the odd last digit becomes a high nibble over a zero low
        // nibble: 0xC0.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xC0}, Convert.asByteArray("ABC"));
    }

    @Test
    public void incrementKeepsTheWidthAndPrefixes0001OnOverflow() {
        assertEquals("0a", Convert.incHexString("09"));
        assertEquals("100", Convert.incHexString("0ff"));
        // 0xff + 1 no longer fits in two digits, so the expected text is 0001 followed by 00, the
        // same as for decimal 99 below.
        assertEquals("000100", Convert.incHexString("ff"));
        assertEquals("200", Convert.incDecString("199"));
        assertEquals("000100", Convert.incDecString("99"));
    }

    @Test
    public void dBmToMilliwattsRoundsThreeValuesAndFloorsTheRest() {
        // 10^(23/10) is 199.5, and 24 and 27 dBm give 251.2 and 501.2, expected as 200, 250 and
        // 500; 5 dBm gives 3.16, floored to 3 and shown as 3.1.
        assertEquals(200, Convert.dBm2mW(23));
        assertEquals(250, Convert.dBm2mW(24));
        assertEquals(500, Convert.dBm2mW(27));
        assertEquals(1000, Convert.dBm2mW(30));
        assertEquals(3, Convert.dBm2mW(5));
        assertEquals("250", Convert.dBm2mWString(24));
        assertEquals("3.1", Convert.dBm2mWString(5));
        assertEquals("10", Convert.dBm2mWString(10));
        assertEquals("1000", Convert.dBm2mWString(30));
    }

    @Test
    public void uiiGetsAPcWithItsWordCount() {
        // 24 digits make 6 words, and 6 << 11 is 0x3000; 9 digits count as 2 whole words, which
        // gives 0x1000.
        assertEquals("3000E2801160600002000000AAAA", Convert.uii2EpcString("E2801160600002000000AAAA"));
        assertEquals("1000ABCDEF012", Convert.uii2EpcString("ABCDEF012"));
    }

    @Test
    public void bytesToBitsMostSignificantFirst() {
        assertEquals("1010010100000001", Convert.asByteString(new byte[]{(byte) 0xA5, 0x01}));
    }
}
