/*
 * Checks how ReaderProtocol builds reader command lines: a name, comma-separated fields and a CR
 * LF ending, sent as one byte per character.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReaderProtocolTest {
    /**
     * ISO-8859-1 maps each byte to one char, so the built bytes can be compared as text.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void indexedCommandJoinsValuesWithMinusOneAsEmptyField() {
        // Compared as raw bytes to pin down the exact encoding, including the CR LF ending.
        assertArrayEquals(new byte[]{0x74, 0x78, 0x70, 0x2C, 0x32, 0x30, 0x0D, 0x0A},
                ReaderProtocol.buildIndexedCommand("txp", new int[]{20}));
        // -1 stands for an empty field, so 1, -1, 2 gives 1,,2. A null array gives the bare name.
        assertEquals("iparam,1,,2\r\n", text(ReaderProtocol.buildIndexedCommand("iparam", new int[]{1, -1, 2})));
        assertEquals("disconnect\r\n", text(ReaderProtocol.buildIndexedCommand("disconnect", null)));
    }

    @Test
    public void mixedCommandAlwaysPlacesACommaBeforeTheText() {
        assertEquals("lock,,,1,,,0x00000000,1,0,0\r\n", text(ReaderProtocol.buildMixedCommand("lock",
                new int[]{-1, -1, 1, -1, -1}, "0x00000000", new int[]{1, 0, 0})));
        // With the leading values null, the text still follows a comma directly after the name.
        assertEquals("kill,0x12345678,0,3,8\r\n",
                text(ReaderProtocol.buildMixedCommand("kill", null, "0x12345678", new int[]{0, 3, 8})));
    }

    @Test
    public void multiCommandPutsEachTextBetweenTheValueLists() {
        // The texts sit between the two value lists. In the second line, null texts become empty
        // fields and a null last list adds nothing.
        assertEquals("w,2,1,2,0x00000000,ABCD1234,1,,0\r\n", text(ReaderProtocol.buildMultiCommand("w",
                new int[]{2, 1, 2}, new String[]{"0x00000000", "ABCD1234"}, new int[]{1, -1, 0})));
        assertEquals("w,1,,\r\n", text(ReaderProtocol.buildMultiCommand("w", new int[]{1}, new String[]{null, null}, null)));
    }

    @Test
    public void commandAddsCountAndPageSizeOnlyForAPositiveCount() {
        assertEquals("br.upl\r\n", text(ReaderProtocol.buildCommand("br.upl", 0)));
        // A positive count adds the count followed by 100. A count of 0 gives the bare name.
        assertEquals("br.upl,200,100\r\n", text(ReaderProtocol.buildCommand("br.upl", 200)));
    }

    @Test
    public void toBytesSendsTheTextAsOneByteACharWithLineEnding() {
        assertArrayEquals(new byte[]{0x0D, 0x0A}, ReaderProtocol.toBytes(""));
        // A char above 0x7F still becomes a single byte, and an empty text sends only the line
        // ending.
        assertArrayEquals(new byte[]{0x67, 0x2C, (byte) 0xE9, 0x0D, 0x0A}, ReaderProtocol.toBytes("g,\u00e9"));
    }
}
