/*
 * Declares the reader operations offered to callers: Bluetooth connection and event listener
 * setup, tag inventory, read, write, lock and kill, and getters and setters for buzzer, radio
 * power and channels, session, Q value, report format and link profile.
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import jp.co.ralnelia.uhfrfid.dotr_android.EnBuzzerVolume;
import jp.co.ralnelia.uhfrfid.dotr_android.EnChannel;
import jp.co.ralnelia.uhfrfid.dotr_android.EnChannel950;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.EnSession;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagAccessFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagLockFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTransmissionFormat;
import jp.co.ralnelia.uhfrfid.dotr_android.OnDotrEventListener;
import jp.co.ralnelia.uhfrfid.dotr_android.TagAccessParameter;

import org.apache.commons.codec.DecoderException;

/**
 * TssRfid interface
 */
public interface TssRfid {
	/**
	 * Takes the Bluetooth address as a string and reports success as a boolean, as disconnect
	 * does.
	 */
	boolean connect(String strBluetoothAddress);
	boolean isConnect();
	void setOnDotrEventListener(OnDotrEventListener onDotrListener);
	boolean disconnect();
	/**
	 * inventoryTag, readTag, writeTag, lockTagMemory and killTag all take modeAntPowerReportOn,
	 * selFlag and dwAccessParam, in that order.
	 */
	boolean inventoryTag(boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam);
	boolean readTag(TagAccessParameter tagAccess, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam);
	boolean writeTag(TagAccessParameter tagAccess, String szData, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam);
	/**
	 * The only method here declaring a checked exception: DecoderException from Apache Commons
	 * Codec, which callers must catch or declare.
	 */
	boolean setTagAccessMask(EnMemoryBank enBank, int iBitPtr,int iLength, byte[] szMask) throws DecoderException;
	void setNoRepeat(boolean modeNoRepeat);
	boolean isNoRepeat();
	boolean uploadMemoryTag();
	boolean clearMemoryTag();
	boolean stop();
	void clearAccessEPCList();
	/**
	 * Being public, void and without arguments, any implementation of this method also overrides
	 * Object.finalize.
	 */
	void finalize();
	boolean setBuzzerVolume(EnBuzzerVolume enVolume, boolean bWriteFlash);
	public boolean setPowerOffDelay(int dwPowerOffDelay, boolean bWriteFlash);
	public boolean setRadioPower(int dbRadioPower);
	/**
	 * Varargs, so callers may pass one EnChannel, several, or an array; setRadioChannel950 works
	 * the same way with EnChannel950.
	 */
	public boolean setRadioChannel(EnChannel... enChannels);
	public boolean setRadioChannel950(EnChannel950... enChannels);
	public boolean setDefaultParameter();
	public boolean setInventoryReportMode(boolean bCsv,boolean boMode);
	/**
	 * Overload that replaces the single boMode flag with one hide flag per memory area.
	 */
	public boolean setInventoryReportMode(boolean bCsv,boolean PC_EPC_Hide, boolean TID_Hide, boolean USER_Hide, boolean RESERVED_Hide);
	public String getFirmwareVersion();
	public EnBuzzerVolume getBuzzerVolume();
	public int getPowerOffDelay();
	public int getRadioPower();
	public int getMaxRadioPower();
	public EnChannel[] getRadioChannel();
	public EnChannel950[] getRadioChannel950();
	public int getBatteryLevel();
	boolean setSession(EnSession enSession);
	EnSession getSession();
	public boolean setQValue(int dwQValue);
	public int getQValue();
	boolean setTagAccessFlag(EnTagAccessFlag enTagAccessFlag);
	EnTagAccessFlag getTagAccessFlag();
	boolean setTxCycle(int dwTxCycle);
	int getTxCycle();
	boolean setDebugMode(boolean enableDebugScan);
	boolean lockTagMemory(long ulPassword, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam, EnTagLockFlag... enLockState);
	boolean killTag(long ulPassword, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam);
	boolean startScan();
	public boolean stopScan();
	public boolean setLinkProfile(int dwLinkProfile);
	public int getLinkProfile();
	boolean setTransmissionFormat(EnTransmissionFormat eFormat);
}
