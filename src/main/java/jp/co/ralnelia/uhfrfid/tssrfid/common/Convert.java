/*
 * Static, stateless helpers that convert hex text to bytes, increment hex or decimal digit strings
 * with ripple carry, turn dBm into milliwatt numbers or text, prefix a UII with a length-bearing
 * PC word and render bytes as binary digits.
 */
package jp.co.ralnelia.uhfrfid.tssrfid.common;

public class Convert {

    // 16進文字列をバイト配列に変換 (ユーティリティ)
    public static byte[] asByteArray(String s) {
        int i;
        byte[] ret;

        if ("".equals(s)) {
            return new byte[0];
        }

        // Odd-length input gets a trailing zero nibble, so "ABC" becomes "ABC0" and yields {0xAB,
        // 0xC0}; a null string throws a NullPointerException here.
        if (s.length() % 2 == 1) {
            // 奇数桁なら末尾に0を付ける。
            s = s + "0";
        }

        ret = new byte[(s.length() + 1) / 2];
        for (i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(i * 2, (i + 1) * 2), 16);
        }
        return ret;
    }

    /**
     * 16進数変換処理
     * <p/>
     * 16進数の文字列をインクリメント
     *
     * @param hex 元の文字列
     * @return 加算後文字列
     */
    public static String incHexString(String hex) {

        int size = hex.length();
        byte[] val = new byte[size];
        byte carry = 1;

        for (int i = 0; i < size; i++) {
            val[i] = (byte) Integer.parseInt(hex.substring(size - i - 1, size - i), 16);
        }
        // Digits are stored least significant first, so this loop carries upward until it meets a
        // digit below f: "0FF" becomes "100".
        for (int i = 0; i < size; i++) {
            if (val[i] != 0x0f) {
                val[i] += 1;
                carry = 0;
                break;
            }
            val[i] = 0;
        }
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ret.insert(0, Integer.toHexString(val[i] & 0x0f));
        }
        // This is reached only when every digit was f, so "FF" becomes "000100"; output is
        // lowercase whatever the input case.
        if (carry != 0) {
            ret.insert(0, "0001");
        }
        return ret.toString();
    }

    /**
     * 10進数変換処理
     * <p/>
     * 10進数の文字列をインクリメント
     *
     * @param dec 元の文字列
     * @return 加算後文字列
     */
    public static String incDecString(String dec) {

        int size = dec.length();
        byte[] val = new byte[size];
        byte carry = 1;

        for (int i = 0; i < size; i++) {
            val[i] = (byte) Integer.parseInt(dec.substring(size - i - 1, size - i), 10);
        }
        for (int i = 0; i < size; i++) {
            if (val[i] != 0x09) {
                val[i] += 1;
                carry = 0;
                break;
            }
            val[i] = 0;
        }
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ret.insert(0, Integer.toString(val[i] & 0x0f, 10));
        }
        // This is the same carry-out case in decimal: "99" gives "000100", while "199" gives
        // "200".
        if (carry != 0) {
            ret.insert(0, "0001");
        }
        return ret.toString();
    }

    public static int dBm2mW(int dBm) {
        // These three inputs bypass the formula, which would floor 23, 24 and 27 dBm to 199, 251
        // and 501.
        if (dBm == 23) {
            return 200;
        } else if (dBm == 24) {
            return 250;
        } else if (dBm == 27) {
            return 500;
        }
        return (int) Math.floor(Math.pow(10.0, dBm / 10.0));
    }

    public static String dBm2mWString(int dBm) {
        if (dBm == 23) {
            return "200";
        } else if (dBm == 24) {
            return "250";
        } else if (dBm == 27) {
            return "500";
        }
        // The value is computed in tenths of a milliwatt so that results under 10 mW keep one
        // decimal: 5 dBm gives 31 tenths and "3.1", while larger values drop the fraction.
        int v = (int) Math.floor(Math.pow(10.0, dBm / 10.0) * 10);
        if (v < 100) {
            return String.valueOf((double) v / 10);
        } else {
            return String.valueOf(v / 10);
        }
    }

    public static String uii2EpcString(String uii) {
        // The UII length in 16-bit words (four hex characters each) is shifted into the top five
        // bits: a 24-character UII gives 6 << 11 = 0x3000, so the result starts with "3000".
        String pc = String.format("%04x", (uii.length() / 4) << 11);
        return pc.concat(uii);
    }

    // バイト列を2進数文字列に変換
    public static String asByteString(byte[] data) {
        int i, j;
        String ret = "";

        for (i = 0; i < data.length; i++) {
            byte b = data[i];
            for (j = 0; j < 8; j++) {
                // Reads the top bit and then shifts it out, emitting bits most significant first;
                // 0xA5 becomes "10100101".
                ret += String.format("%d", (b & 0x80) / 0x80);
                b <<= 1;
            }
        }
        return ret;
    }

}
