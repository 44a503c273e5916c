/*
 * Operations one connected reader offers to HardwareController and its callers: inventory,
 * reading, writing, locking and killing tags, access masks, radio, Q, transmit time, buzzer and
 * session settings, and battery level. The tag decode flag set here decides whether scanned EPCs
 * reach OnScanStateChangedListener with a Tag or null.
 */
package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A connection to an RFID reader, as MidLevelApi drives it through HardwareController.
 */
public interface ReaderConnection {
    void setTagDecode(boolean isDecode);

    void clearAccessEPCList();

    void inventoryTag();

    boolean isNoRepeat();

    void setNoRepeat(boolean noRepeat);

    void readTag(int type, int offset, int size, String password);

    void writeTag(int type, int offset, byte[] data, String combineMask, String password);

    void lockTag(int type, int lock_state, String mask, String accessPassword);

    void killTag(String uii, String password);

    void stop();

    boolean setTagAccessMask(int type, int offset, int maskLength, String value);

    void clearMask();

    boolean setRadioChannel(int value);

    int getRadioChannel();

    boolean setRadioPower(int value);

    int getRadioPower();

    boolean setQValue(int value);

    int getQValue();

    boolean setTxTime(int value);

    int getTxTime();

    boolean setBuzzerVolume(int value, boolean useVibration);

    int getBuzzerVolume();

    void setSessionFlag(int flag);

    int getSessionFlag();

    int getBatteryLevel();

    /**
     * HardwareController calls this from disconnect and dispose; the object stays in
     * readerConnection afterwards, so a later setDecodeTagEPC still reaches it.
     */
    void dispose();
}
