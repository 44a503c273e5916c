package jp.co.ralnelia.uhfrfid.dotr_android;

enum DeviceModel
{
	DOTR900(0),
    DOTR910(1),
    DOTR920(2),
    DOTR2100(3),
    DOTR2200(4),
    DOTR900I(5),
    DOTR910I(6),
    DOTR920I(7),
    DOTR3100(8),
    DOTR3200(9),
    Unknown(-1);

    private final int code;

    private DeviceModel(int code) {
        this.code = code;
    }
}
