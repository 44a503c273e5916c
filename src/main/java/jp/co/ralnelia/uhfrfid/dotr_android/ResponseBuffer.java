/*
 * Collects the bytes received from the reader as text and splits that text into replies. append
 * adds bytes, decoded according to the data mode. nextResponse removes and returns the next line
 * or the prompt, and takeSegment cuts out a span. The methods that touch the buffer are
 * synchronized, so the reading thread's appends do not interleave with a consumer's reads.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.io.IOException;

class ResponseBuffer {
    public final String tag = this.getClass().getSimpleName();
    private StringBuilder buffer = new StringBuilder();
    private char[] charBuffer = null;
    private int charBufferSize = 0;
    private ReaderState dataMode;

    ResponseBuffer() {
        this.dataMode = ReaderState.NONE;
    }

    /**
     * Returns [offset, offset + length) and also drops everything in front of it; for example
     * "\r\n$>x" with (2, 2) returns "$>" and leaves "x".
     */
    public synchronized String takeSegment(int offset, int length) {
        String ret = this.buffer.substring(offset, length + offset);
        this.buffer.delete(0, length + offset);
        return ret;
    }

    public synchronized void clear() {
        this.buffer.setLength(0);
        this.buffer.delete(0, this.buffer.length());
        this.charBuffer = null;
        this.charBufferSize = 0;
    }

    public void setDataMode(ReaderState mode) {
        this.dataMode = mode;
    }

    /**
     * SCAN_CODE data is decoded as Shift_JIS; in other modes each byte becomes one char from 0 to
     * 255, the inverse of the cut in ReaderProtocol.toBytesWithEol. If decoding fails, the chunk
     * is only printed and is lost.
     */
    public synchronized void append(byte[] bytes, int length) {
        if(this.getDataMode() == ReaderState.SCAN_CODE) {
            try {
                this.buffer.append(new String(bytes, 0, length, "Shift_JIS"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if(this.charBufferSize < length) {
                // The scratch array grows to twice the chunk size and is then reused: a first
                // 1024-byte chunk allocates 2048 chars.
                this.charBufferSize = length << 1;
                this.charBuffer = new char[this.charBufferSize];
            }

            for(int i = 0; i < length; ++i) {
                this.charBuffer[i] = (char)(bytes[i] & 255);
            }

            this.buffer.append(this.charBuffer, 0, length);
        }

    }

    public ReaderState getDataMode() {
        return this.dataMode;
    }

    /**
     * Returns null for an empty buffer, and also for whitespace-only text, because the first split
     * line is then empty.
     */
    public synchronized String nextResponse() {
        if("".equals(this.buffer.toString())) {
            return null;
        } else {
            int eightCrsIx = this.buffer.indexOf(new String(ReaderProtocol.eightCrs));
            if(eightCrsIx >= 0) {
                this.buffer.delete(eightCrsIx, eightCrsIx + 8);
                // The prompt is appended at the end of the buffer, not put where the eight crs
                // were.
                this.buffer.append("$>");
            }

            String plainResponse = this.buffer.toString();
            String lineEnding = ReaderProtocol.getLineEnding();
            String trimmed = plainResponse.trim();
            // Where trimmed starts in the buffer: the leading whitespace goes with the segment.
            int lead = plainResponse.indexOf(trimmed);

            int terminatorIx = trimmed.indexOf("$>");
            // The prompt is taken only when it opens the trimmed text; for "\r\n$>" lead is 2, so
            // takeSegment(2, 2) returns "$>" and empties the buffer.
            if(terminatorIx >= 0 && trimmed.replace("\n", "").indexOf("$>") == 0) {
                return this.takeSegment(lead + terminatorIx, 2);
            } else {
                String[] lines = trimmed.split(lineEnding);
                if(lines.length > 0) {
                    String response = lines[0];
                    if(response != null && response.length() > 0) {
                        if(response.length() + lineEnding.length() <= this.buffer.length() || response.startsWith("") || response.startsWith("$online=0")) {
                            // Removes the leading whitespace, the line and one ending: for
                            // "\r\nok,80\r\n" with lineMode 1, lead is 2 and 2 + 2 + 5 = 9 chars
                            // go, and "ok,80" is returned.
                            this.buffer.delete(0, Math.min(this.buffer.length(), lead + lineEnding.length() + response.length()));
                            return response;
                        }
                    }
                }

                return null;
            }
        }
    }
}
