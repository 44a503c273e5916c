/*
 * getCode gives each channel's number: 5, 11, 17, then every channel from 23 to 38. ALL carries 0
 * and None -1, neither being a channel number.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Radio channels. The code is the channel number that "chs" sends and "g,chs" reports. ALL and
 * None are never sent.
 */
public enum EnChannel {
    Ch05(5),
    Ch11(11),
    Ch17(17),
    Ch23(23),
    Ch24(24),
    Ch25(25),
    Ch26(26),
    Ch27(27),
    Ch28(28),
    Ch29(29),
    Ch30(30),
    Ch31(31),
    Ch32(32),
    Ch33(33),
    Ch34(34),
    Ch35(35),
    Ch36(36),
    Ch37(37),
    Ch38(38),
    ALL(0),
    None(-1);

    private final int code;

    EnChannel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
