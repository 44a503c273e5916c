/*
 * Feeds raw reader bytes into ResponseBuffer and checks that nextResponse returns one response per
 * call, without its line ending, and null once nothing is left.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ResponseBufferTest {
    private final ResponseBuffer buffer = new ResponseBuffer();

    private void append(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        buffer.append(bytes, bytes.length);
    }

    @Test
    public void completeLinesComeOutOnePerCall() {
        append("ok\r\nok,30.0\r\n");
        assertEquals("ok", buffer.nextResponse());
        assertEquals("ok,30.0", buffer.nextResponse());
        assertNull(buffer.nextResponse());
    }

    @Test
    public void promptWithoutLineEndingIsALine() {
        // The prompt has no CR LF after it and is still returned as a response.
        append("$>");
        assertEquals("$>", buffer.nextResponse());
        assertNull(buffer.nextResponse());
    }

    @Test
    public void eightCrsAreRemovedAndPromptAppended() {
        // A run of eight CRs is dropped and stands for a prompt, which comes out after the line
        // that follows it.
        append("ok,1\r\n\r\r\r\r\r\r\r\rok,2\r\n");
        assertEquals("ok,1", buffer.nextResponse());
        assertEquals("ok,2", buffer.nextResponse());
        assertEquals("$>", buffer.nextResponse());
        assertNull(buffer.nextResponse());
    }

    @Test
    public void promptAfterALeftoverLineEndingComesOutWhole() {
        // The leftover CR LF yields no empty response before the prompt.
        append("\r\n$>");
        assertEquals("$>", buffer.nextResponse());
        assertNull(buffer.nextResponse());
    }

    @Test
    public void partialLineComesOutBeforeItsLineEnding() {
        append("ok,3");
        assertEquals("ok,3", buffer.nextResponse());
        // A line split across two appends comes back as two responses, ok,3 and then 0.0.
        append("0.0\r\n");
        assertEquals("0.0", buffer.nextResponse());
        assertNull(buffer.nextResponse());
    }
}
