/*
 * Forwards reader calls to a DOTR_Util instance held in mDotrUtil, one method per operation,
 * returning its results unchanged. Most of its public methods match TssRfid methods by name and
 * parameters, though the class does not declare that it implements the interface. initDOTR must
 * run before any forwarding method, since each dereferences mDotrUtil without a null check, and
 * after releaseDOTR they need initDOTR again. A separate AbstractNativeSdkWrapper is created only
 * by initSdkWrapper and reached only through getmAbsSdkReader; none of the forwarding methods use
 * it.
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import jp.co.ralnelia.uhfrfid.dotr_android.DOTR_Util;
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

/**
 * Tss Rfid wrapper delegating to the DOTR native sdk
 */
class TssRfidService {
	/**
	 * Null until initDOTR runs and again after releaseDOTR.
	 */
	private DOTR_Util mDotrUtil = null;
	/**
	 * Set only by initSdkWrapper; each call replaces the previous object with a new one.
	 */
	private AbstractNativeSdkWrapper mAbstractNativeSdkWrapper = null;

	public AbstractNativeSdkWrapper getmAbsSdkReader() {
		return mAbstractNativeSdkWrapper;
	}
	/**
	 * initDOTR(false) keeps an existing DOTR_Util and creates one only if none is held;
	 * initDOTR(true) releases the current one first, so a new instance always results. A listener
	 * set on the old instance is not carried to the new one, so setOnDotrEventListener must be
	 * called again after a reset.
	 */
	public void initDOTR(boolean bReset){
		if(bReset)
			releaseDOTR();
		if(mDotrUtil == null) {
			mDotrUtil = new DOTR_Util();
		}
	}

	/**
	 * Clears the listener on the old instance before dropping the reference; disconnect is not
	 * called here, so call it beforehand if the link should be closed.
	 */
	public void releaseDOTR(){
		if(mDotrUtil == null) return;

		mDotrUtil.setOnDotrEventListener(null);
		mDotrUtil = null;
	}

	public void initSdkWrapper(){
		mAbstractNativeSdkWrapper = new AbstractNativeSdkWrapper();
	}

	/**
	 * The no-repeat flag is read and written on the current DOTR_Util, so after initDOTR(true) the
	 * new instance starts with whatever DOTR_Util sets by default, not the earlier value.
	 */
	public boolean isNoRepeat(){
		return mDotrUtil.isNoRepeat();
	}

	public void setNoRepeat(boolean bNoRepeat){
		mDotrUtil.setNoRepeat(bNoRepeat);
	}

	public void setOnDotrEventListener(OnDotrEventListener onDotrListener){
		mDotrUtil.setOnDotrEventListener(onDotrListener);
	}

	public boolean connect(String strBluetoothAddress){
		return mDotrUtil.connect(strBluetoothAddress);
	}

	public boolean disconnect(){
		return mDotrUtil.disconnect();
	}

	public boolean isConnect(){
		return mDotrUtil.isConnect();
	}

	public boolean inventoryTag(boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam){
		return mDotrUtil.inventoryTag(modeAntPowerReportOn, selFlag, dwAccessParam);
	}

	public boolean readTag(TagAccessParameter tagAccess, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam){
		return mDotrUtil.readTag(tagAccess, modeAntPowerReportOn, selFlag, dwAccessParam);
	}

	public boolean writeTag(TagAccessParameter tagAccess, String szData, boolean modeAntPowerReportOn,EnMaskFlag selFlag,int dwAccessParam){
		return mDotrUtil.writeTag(tagAccess, szData, modeAntPowerReportOn, selFlag, dwAccessParam);
	}

	/**
	 * Unlike TssRfid.setTagAccessMask, this method declares no DecoderException.
	 */
	public boolean setTagAccessMask(EnMemoryBank enBank, int iBitPtr,int iLength, byte[] szMask){
		return mDotrUtil.setTagAccessMask(enBank, iBitPtr, iLength, szMask);
	}

	public boolean uploadMemoryTag(){
		return mDotrUtil.uploadMemoryTag();
	}

	public boolean clearMemoryTag(){
		return mDotrUtil.clearMemoryTag();
	}
	public boolean stop(){
		return mDotrUtil.stop();
	}

	public void clearAccessEPCList(){
		mDotrUtil.clearAccessEPCList();
	}

	public boolean setBuzzerVolume(EnBuzzerVolume enVolume, boolean bWriteFlash){
		return mDotrUtil.setBuzzerVolume(enVolume, bWriteFlash);
	}

	public boolean setPowerOffDelay(int dwPowerOffDelay, boolean bWriteFlash){
		return mDotrUtil.setPowerOffDelay(dwPowerOffDelay, bWriteFlash);
	}

	public boolean setRadioPower(int dbRadioPower){
		return mDotrUtil.setRadioPower(dbRadioPower);
	}

	/**
	 * The varargs parameter arrives as an array and is passed on as one array argument;
	 * setRadioChannel950 does the same.
	 */
	public boolean setRadioChannel(EnChannel... enChannels){
		return mDotrUtil.setRadioChannel(enChannels);
	}

	public boolean setRadioChannel950(EnChannel950... enChannels){
		return mDotrUtil.setRadioChannel950(enChannels);
	}

	public boolean setDefaultParameter(){
		return mDotrUtil.setDefaultParameter();
	}

	public boolean setInventoryReportMode(boolean bCsv,boolean boMode){
		return mDotrUtil.setInventoryReportMode(bCsv, boMode);
	}

	public boolean setInventoryReportMode(boolean bCsv,boolean PC_EPC_Hide, boolean TID_Hide, boolean USER_Hide, boolean RESERVED_Hide){
		return mDotrUtil.setInventoryReportMode(bCsv, PC_EPC_Hide, TID_Hide, USER_Hide, RESERVED_Hide);
	}

	public String getFirmwareVersion(){
		return mDotrUtil.getFirmwareVersion();
	}

	public EnBuzzerVolume getBuzzerVolume(){
		return mDotrUtil.getBuzzerVolume();
	}

	public int getPowerOffDelay(){
		return mDotrUtil.getPowerOffDelay();
	}

	public int getRadioPower(){
		return mDotrUtil.getRadioPower();
	}

	public int getMaxRadioPower(){
		return mDotrUtil.getMaxRadioPower();
	}

	public EnChannel[] getRadioChannel(){
		return mDotrUtil.getRadioChannel();
	}

	public EnChannel950[] getRadioChannel950(){
		return mDotrUtil.getRadioChannel950();
	}

	public int getBatteryLevel(){
		return mDotrUtil.getBatteryLevel();
	}

	public boolean setSession(EnSession enSession){
		return mDotrUtil.setSession(enSession);
	}

	public EnSession getSession(){
		return mDotrUtil.getSession();
	}

	public boolean setQValue(int dwQValue){
		return mDotrUtil.setQValue(dwQValue);
	}

	public int getQValue(){
		return mDotrUtil.getQValue();
	}

	public boolean setTagAccessFlag(EnTagAccessFlag enTagAccessFlag){
		return mDotrUtil.setTagAccessFlag(enTagAccessFlag);
	}

	public EnTagAccessFlag getTagAccessFlag(){
		return mDotrUtil.getTagAccessFlag();
	}

	public boolean setTxCycle(int dwTxCycle){
		return mDotrUtil.setTxCycle(dwTxCycle);
	}

	public int getTxCycle(){
		return mDotrUtil.getTxCycle();
	}

	public boolean setDebugMode(boolean enableDebugScan){
		return mDotrUtil.setDebugMode(enableDebugScan);
	}

	/**
	 * enLockState stays a varargs array and is forwarded with the other arguments in the same
	 * order.
	 */
	public boolean lockTagMemory(long ulPassword, boolean modeAntPowerReportOn,
								 EnMaskFlag selFlag,
								 int dwAccessParam, EnTagLockFlag... enLockState){
		return mDotrUtil.lockTagMemory(ulPassword, modeAntPowerReportOn, selFlag, dwAccessParam, enLockState);
	}

	public boolean killTag(long ulPassword, boolean modeAntPowerReportOn, EnMaskFlag selFlag, int dwAccessParam){
		return mDotrUtil.killTag(ulPassword, modeAntPowerReportOn, selFlag, dwAccessParam);
	}

	public boolean startScan(){
		return mDotrUtil.startScan();
	}

	public boolean stopScan(){
		return mDotrUtil.stopScan();
	}

	public boolean setLinkProfile(int link){
		return mDotrUtil.setLinkProfile(link);
	}

	public int getLinkProfile(){
		return mDotrUtil.getLinkProfile();
	}

	public boolean setTransmissionFormat(EnTransmissionFormat format){
		return mDotrUtil.setTransmissionFormat(format);
	}

}
