/*
 * Holds shared static constants: name prefixes for telling reader models apart, field prefixes for
 * parameter text, default mask and password strings, and SR7 and DOTR delay, power and wait
 * limits; it has no logic or mutable state.
 */
package jp.co.ralnelia.uhfrfid.tssrfid.common;

public class Constants {

    // デバイス名の接頭辞による機種判別
    public static final String DOTR900_PREFIX = "HQ_UHF_READER";
    public static final String DOTR2100_PREFIX = "DOTR2100-";
    public static final String DOTR2100_PREFIX_TSS = "TSS2100-";
    public static final String DOTR2200_PREFIX = "DOTR2200-";
    public static final String DOTR2200_PREFIX_TSS = "TSS2200-";
    /**
     * Unlike the 2100 and 2200 prefixes, this one has no trailing hyphen, so any name starting
     * with these six characters matches.
     */
    public static final String DOTR3100_PREFIX = "DOTR31";
    public static final String DOTR3100_PREFIX_TSS = "TSS31";
    public static final String DOTR3200_PREFIX = "DOTR32";
    public static final String DOTR3200_PREFIX_TSS = "TSS32";
    public static final String DOTR910I_PREFIX_TSS = "TSS91JI-";
    public static final String DOTR910_PREFIX_TSS = "TSS91JJ-";
    public static final String DOTR920I_PREFIX_TSS = "TSS92JI-";
    public static final String DOTR920_PREFIX_TSS = "TSS92JJ-";
    public static final String DOTR900I_PREFIX_TSS = "BLE SPP";


    // マスクの初期値
    public static final String Mask_Default = "0000";

    // パラメータ
    public static final String PWD_Default = "00000000";
    /**
     * Each of these prefixes includes its trailing '=' as part of a key=value field name in
     * parameter text.
     */
    public static final String PH_PREFIX = "PH=";
    public static final String RSSI_PREFIX = "RSSI=";
    public static final String TINE_PREFIX = "TIME=";
    public static final String TEMP_PREFIX = "TEMP=";
    public static final String CH_PREFIX = "CH=";
    public static final String SR7_PREFIX = "SR7_";
    public static final String TEXT_EMPTY = "";

    // SR7 delay
    public static final Integer SR7_DELAY = 10000;
    public static final Integer SR7_CONNECT_DELAY = 100;

    // SR7 max power
    public static final Integer SR7_MAX_POWER = 30;
    /**
     * Together with SR7_MAX_POWER this gives an SR7 power range of 5 to 30.
     */
    public static final Integer SR7_MIN_POWER = 5;

    // wait setting
    public static final Integer SR7_MAX_WAIT = 120;
    /**
     * The DOTR wait ceiling is sixty times the SR7 one (7200 against 120).
     */
    public static final Integer DOTR_MAX_WAIT = 7200;
    public static final Integer SR7_USER_REGION = 32;

    // Unknown reader status
    public static final Integer UnKnown_Status = -1;

}
