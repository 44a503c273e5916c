package jp.co.ralnelia.uhfrfid.tssrfid.common;

public class StringUtils {
    /**
     * 空文字
     */
    public static final String STR_BLANK = "";

    /**
     * 左側に文字列をパッド
     *
     * @param str     対象文字列
     * @param size    文字数
     * @param padChar パッド文字
     * @return 新文字列
     */
    public static String leftPad(String str, int size, char padChar) {
        StringBuilder builder = new StringBuilder();
        int diff = size - str.length();
        while (diff > 0) {
            builder.append(padChar);
            --diff;
        }
        builder.append(str);
        return builder.toString();
    }

    /**
     * 文字列の配列を区切り文字で連結
     *
     * @param arrays 文字列配列
     * @param delim  区切り文字
     * @return 連結された新文字列
     */
    public static String join(String[] arrays, String delim) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String str : arrays) {
            // The delimiter is only added once the buffer is non-empty, so leading empty strings
            // drop out: {"", "a"} joins to "a".
            if (stringBuffer.length() > 0) {
                stringBuffer.append(delim);
            }
            stringBuffer.append(str);
        }
        return stringBuffer.toString();
    }

}
