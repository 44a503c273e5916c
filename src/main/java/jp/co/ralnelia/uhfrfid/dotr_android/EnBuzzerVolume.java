/*
 * Constants carry wire numbers: Mute, Low and High map to 0 to 2 through getValue, Unknown to -1.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Buzzer volume as "br.vol" sends and "g,br.vol" reports it. Unknown means not read yet.
 */
public enum EnBuzzerVolume {
    Mute(0),
    Low(1),
    High(2),
    Unknown(-1);

    private final int value;

    EnBuzzerVolume(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
