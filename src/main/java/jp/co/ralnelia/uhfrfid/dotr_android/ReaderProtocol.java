/*
 * Builds the text commands sent to the reader as bytes and turns numeric error codes into
 * messages. Each command builder joins a command name and comma-separated fields, then hands the
 * text to toBytesWithEol. That method appends the line ending chosen by the shared static
 * lineMode. ResponseBuffer reads the same lineMode through getLineEnding to split replies, so
 * changing lineMode changes both what is sent and how answers are cut.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

class ReaderProtocol {
    /**
     * crlf and cr are the two endings getLineEndingBytes can return; they hold the same characters
     * as the strings getLineEnding returns for the same lineMode.
     */
    public static final byte[] crlf = new byte[]{13, 10};
    public static final byte[] cr = new byte[]{13};

    public static final byte[] emptyBytes = new byte[]{};
    /**
     * ResponseBuffer.nextResponse looks for this run of eight cr bytes in received text and
     * replaces it with a prompt.
     */
    public static final byte[] eightCrs = new byte[]{13, 13, 13, 13, 13, 13, 13, 13};
    public static final byte[] noData = new byte[]{};
    /**
     * Shared by every caller and read on each call: 1 selects the two-byte crlf ending, and any
     * other value selects the single cr.
     */
    public static int lineMode = 1;
    public static final byte[] promptTerminator = new byte[]{36, 62};
    public static final byte[] crlfSend = new byte[]{13, 10};
    public static final byte[] crlfRecv = new byte[]{13, 10};
    public static final byte[] crlfEnd = new byte[]{13, 10};
    public static final byte[] noBytes = new byte[0];

    ReaderProtocol() {
    }

    /**
     * Gives the size of getLineEndingBytes, which toBytesWithEol uses both to size its output and
     * to bound its copy loop.
     */
    public static int getLineEndingLength() {
        return lineMode == 1 ? 2 : 1;
    }

    /**
     * Codes 9, 10, 12, 13 and 14, any code above 15 and any negative code all fall to "Unknown
     * error"; case 15 is last, so it needs no break.
     */
    public static final String getTagErrorMessage(int errorNumber) {
        String ret = "";
        switch(errorNumber) {
            case 0:
                ret = "Other error";
                break;
            case 1:
                ret = "The Tag does not support the specified parameters or feature";
                break;
            case 2:
                ret = "The Interrogator did not authenticate itself with sufficient privileges for the Tag to perform the operation";
                break;
            case 3:
                ret = "Memory location does not exist or the PC value is not supported by the tag";
                break;
            case 4:
                ret = "Memory location is locked";
                break;
            case 5:
                ret = "Catch-all for errors specified by the cryptographic suite";
                break;
            case 6:
                ret = "The Interrogator did not encapsulate the command in an AuthComm or SecureComm as required";
                break;
            case 7:
                ret = "The operation failed because the Response Buffer overflowed";
                break;
            case 8:
                ret = "The command failed because the Tag is in a security timeout";
                break;
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            default:
                ret = "Unknown error";
                break;
            case 11:
                ret = "Tag has insufficient power to perform the memory write";
                break;
            case 15:
                ret = "Tag does not support error-specific codes";
        }

        return ret;
    }

    /**
     * Chooses one of two code tables by model: DOTR900, DOTR910 and DOTR920 use the second table,
     * and every other model, including a null model, uses the first. A code with no case keeps
     * "Internal Use"; for example code 8 gives "Read Count Invalid" for other models but "Internal
     * Use" for DOTR910.
     */
    public static final String getWriteErrorMessage(int errorCode, DeviceModel model) {
        String ret = "Internal Use";
        if (model != DeviceModel.DOTR900 && model != DeviceModel.DOTR910 && model != DeviceModel.DOTR920) {
            switch(errorCode) {
                case 1:
                    ret = "Handle Mismatch";
                    break;
                case 2:
                    ret = "CRC error on tag response";
                    break;
                case 3:
                    ret = "No tag Reply";
                    break;
                case 4:
                    ret = "Invalid Password";
                    break;
                case 5:
                    ret = "Zero Kill Password";
                    break;
                case 6:
                    ret = "Tag Lost";
                    break;
                case 7:
                    ret = "CMD Format Error";
                    break;
                case 8:
                    ret = "Read Count Invalid";
                    break;
                case 9:
                    ret = "Out of retries";
            }
        } else {
            switch(errorCode) {
                case 1:
                    ret = "Read after write verify failed";
                    break;
                case 2:
                    ret = "Problem transmitting tag command";
                    break;
                case 3:
                    ret = "CRC error on tag response to write";
                    break;
                case 4:
                    ret = "CRC error on the read packet when verifying the write";
                    break;
                case 5:
                    ret = "Maximum retry's on the write exceeded";
                    break;
                case 6:
                    ret = "Failed waiting for read data from tag, possible timeout";
                    break;
                case 7:
                    ret = "Failure requesting a new tag handle";
                    break;
                case 10:
                    ret = "Error waiting for tag response, possible timeout";
                    break;
                case 11:
                    ret = "CRC error on tag response to a kill";
                    break;
                case 12:
                    ret = "Problem transmitting 2nd half of tag kill";
                    break;
                case 13:
                    ret = "Tag responded with an invalid handle on first kill command";
                    break;
                case 15:
                    ret = "Bad Access Password";
                    break;
                case 14:
                default:
                    ret = "Internal Use";
            }
        }

        return ret;
    }

    public static final String getLineEnding() {
        return lineMode == 1 ? "\r\n" : "\r";
    }

    public static final byte[] getLineEndingBytes() {
        return lineMode == 1 ? crlf : cr;
    }

    /**
     * The offset and the fixed field 100 are added only for a positive offset: ("x", 5) gives
     * "x,5,100" plus the line ending, while an offset of 0 or below sends cmd alone.
     */
    public static final byte[] buildCommand(String cmd, int offset) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        if(offset > 0) {
            sb.append(",");
            sb.append(offset);
            sb.append(",");
            sb.append("100");
        }

        return toBytesWithEol(sb.toString());
    }

    /**
     * With an empty cmd the text is one comma plus at most the first value, and any further values
     * are ignored; a null commandValues then throws at the length check. Otherwise each value is
     * preceded by a comma, and -1 leaves its field empty: ("x", {3, -1, 7}) gives "x,3,,7".
     */
    public static final byte[] buildIndexedCommand(String cmd, int[] commandValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        if("".equals(cmd)) {
            sb.append(',');
            if(commandValues.length > 0) {
                sb.append(commandValues[0]);
            }
        } else if(commandValues != null && commandValues.length > 0) {
            for(int i = 0; i < commandValues.length; ++i) {
                sb.append(',');
                if(commandValues[i] != -1) {
                    sb.append(commandValues[i]);
                }
            }
        }

        return toBytesWithEol(sb.toString());
    }

    /**
     * Fields come in a fixed order: leading values, then the password, then trailing values. -1
     * leaves a value's field empty.
     */
    public static final byte[] buildMixedCommand(String cmd, int[] leadingValues, String password, int[] trailingValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        int i;
        if(leadingValues != null && leadingValues.length > 0) {
            for(i = 0; i < leadingValues.length; ++i) {
                sb.append(',');
                if(leadingValues[i] != -1) {
                    sb.append(leadingValues[i]);
                }
            }
        }

        // The password's comma is always written, so a null password still holds its place as an
        // empty field: ("x", {1}, null, {2}) gives "x,1,,2".
        sb.append(",");
        if(password != null) {
            sb.append(password);
        }

        if(trailingValues != null && trailingValues.length > 0) {
            for(i = 0; i < trailingValues.length; ++i) {
                sb.append(',');
                if(trailingValues[i] != -1) {
                    sb.append(trailingValues[i]);
                }
            }
        }

        return toBytesWithEol(sb.toString());
    }

    /**
     * Each string field gets its own comma even when it is null, but a null stringValues array
     * adds no field at all: ("x", null, {"A", null}, {5}) gives "x,A,,5".
     */
    public static final byte[] buildMultiCommand(String cmd, int[] leadingValues, String[] stringValues, int[] trailingValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        int i;
        if(leadingValues != null && leadingValues.length > 0) {
            for(i = 0; i < leadingValues.length; ++i) {
                sb.append(',');
                if(leadingValues[i] != -1) {
                    sb.append(leadingValues[i]);
                }
            }
        }

        if(stringValues != null) {
            for(i = 0; i < stringValues.length; ++i) {
                sb.append(",");
                String s = stringValues[i];
                if(s != null) {
                    sb.append(s);
                }
            }
        }

        if(trailingValues != null && trailingValues.length > 0) {
            for(i = 0; i < trailingValues.length; ++i) {
                sb.append(',');
                if(trailingValues[i] != -1) {
                    sb.append(trailingValues[i]);
                }
            }
        }

        return toBytesWithEol(sb.toString());
    }

    public static final byte[] toBytes(String source) {
        // The concatenation turns a null source into the text "null" instead of throwing.
        return toBytesWithEol("" + source);
    }

    /**
     * Only codes 1 to 12 have messages; 0 and every other value give "Unknown Error".
     */
    public static final String getScannerErrorMessage(int errorNumber) {
        String ret;
        switch(errorNumber) {
            case 1:
                ret = "[Normal error] Is not specified, common error occurred";
                break;
            case 2:
                ret = "[Initialize error] An error occurred during initialization scanner";
                break;
            case 3:
                ret = "[Stop error] Reserved";
                break;
            case 4:
                ret = "[Verify Checksum] It was a checksum error occurs in data received from the scanner";
                break;
            case 5:
                ret = "[Verify OpCode] It was received from the scanner is invalid opcode";
                break;
            case 6:
                ret = "[UART Timeout] This timeout occurred during communication scanner";
                break;
            case 7:
                ret = "[Unknown Engine] Not know the scanner engine type";
                break;
            case 8:
                ret = "[Invalid Command] The invalid command";
                break;
            case 9:
                ret = "[Invalid OpCode] The invalid OpCode";
                break;
            case 10:
                ret = "[Invalid Parameter] The invalid parameter";
                break;
            case 11:
                ret = "[Buffer OverRun] The length of the bar code was received exceeds the buffer size";
                break;
            case 12:
                ret = "[Scanner Busy] The scanner is currently running";
                break;
            default:
                ret = "Unknown Error";
        }

        return ret;
    }

    /**
     * Keeps only the low 8 bits of each char, so any char above 255 is cut rather than encoded.
     * For example "ab" with lineMode 1 becomes 4 bytes: the two chars followed by crlf. lineMode
     * is read again on every pass of the ending loop, so it must not change during the call.
     */
    public static final byte[] toBytesWithEol(String source) {
        char[] data = source.toCharArray();
        byte[] ret = new byte[data.length + getLineEndingLength()];
        int i = 0;

        int j;
        // j is the write position shared by both loops; after this loop it equals data.length,
        // which is where the line ending starts.
        for(j = 0; i < data.length; ++i) {
            ret[j] = (byte)(data[i] & 255);
            ++j;
        }

        for(i = 0; i < getLineEndingLength(); ++i) {
            ret[j] = getLineEndingBytes()[i];
            ++j;
        }

        return ret;
    }
}
