/*
 * Routes RFID reader operations by the reader kind that setdeviceName picks from the device name:
 * only the CHAINWAY_SR7 kind reaches chainwaySdkWrapper, and every other kind gets a fixed false,
 * empty, None or UnKnown_Status answer. A software tag filter (bank, bit offset, bit count,
 * pattern) is kept here and checked by checkMask against data the reader returns, before results
 * go to the OnDotrEventListener. Tag strings pass through changeToUpperLower, and report flags and
 * a no-repeat list also shape them. Connecting waits on a one-permit semaphore that the BTStatus
 * callback releases. Continuous inventory and repeated reads run on background threads that loop
 * until stopInventoryAbs clears threadReadFlag.
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR2100_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR2100_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR2200_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR2200_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR3100_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR3100_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR3200_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR3200_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR900I_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR900_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR910I_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR910_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR920I_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR920_PREFIX_TSS;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.DOTR_MAX_WAIT;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.Mask_Default;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.PWD_Default;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_CONNECT_DELAY;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_DELAY;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_MAX_POWER;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_MAX_WAIT;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_MIN_POWER;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_PREFIX;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.SR7_USER_REGION;
import static jp.co.ralnelia.uhfrfid.tssrfid.common.Constants.UnKnown_Status;

import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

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
import jp.co.ralnelia.uhfrfid.tssrfid.common.Convert;
import jp.co.ralnelia.uhfrfid.tssrfid.common.EnReaderKind;
import jp.co.ralnelia.uhfrfid.tssrfid.common.EnToUpperLower;

/**
 * One instance holds the state of one reader connection. clearParameter resets most of it when a
 * device name is set, after disconnectAbs, and when BTStatus sees the link drop.
 */
class AbstractNativeSdkWrapper {

	/**
	 * Every switch in this class branches on this value. While it is Unknown, and clearParameter
	 * sets it back to Unknown, each operation takes its default branch and fails.
	 */
	private EnReaderKind mReaderKind;// デバイス
    private String mDeviceName;// デバイス名
    private String mDeviceMac;
    ChainwaySdkWrapper chainwaySdkWrapper=null;

    /**
     * Holds one permit. connectAbs takes it before connecting, and BTStatus releases it on
     * CONNECTED, so connectAbs can take a second permit only after that callback. clearParameter
     * swaps in a fresh semaphore.
     */
    private Semaphore mSemaphore;// セマフォ
    /**
     * Written by the BTStatus callback and read by connectAbs after its timed wait. connectAbs
     * also rewrites it when its own status check decides the outcome.
     */
    private boolean isConnectSuccess;
    /**
     * Flipped on every key-down, and key-up does nothing, so it works as a latch: the first press
     * reports true, the second false.
     */
    private Boolean mReaderTrigger;
    /**
     * When false, power and power-off delay values are converted between this class's units and
     * the SR7 units. When true they go to the SDK unchanged, apart from the range clamps.
     */
    private Boolean mNativeSetting;

    /**
     * Report flags read by ReadTagThread for each tag. Each true flag appends one ",NAME=value"
     * field to the reported string.
     */
    private boolean mReportTime;
    private boolean mReportRSSI;
    private boolean mReportTemp;
    private boolean mReportChannel;
    private boolean mReportPhase;
    
    private OnDotrEventListener mDotrEventListener;// iDOTR固有イベントリスナー
    /**
     * Stored by readTagAbs and read by ReadDataThread for every tag, for its bank, word offset,
     * word count and password. It must be non-null while that thread runs.
     */
    TagAccessParameter maccessParam;
	/**
	 * Temperature sampled once when an inventory starts. ReadTagThread appends this same value to
	 * every tag when mReportTemp is set.
	 */
	private int mtemp;
	/**
	 * When true, both threads skip any tag whose string is already in mReadTagArray.
	 */
	private boolean misNoRepeat;
	/**
	 * True while a link is up. BTStatus reports a DISCONNECTED status only while this is true, and
	 * disconnectAbs clears it before disconnecting, so a requested disconnect does not also raise
	 * onLinkLost.
	 */
	private boolean isLinkFlag;

    // BLE接続状態設定
    BTStatus btStatus;
    
    //設定保持変数
    private EnToUpperLower   mToUpperLower;
    /**
     * When false, changeToUpperLower returns its input untouched, whatever mToUpperLower holds.
     */
    private Boolean mToUpperLowerFlag;
    
    /**
     * The answer the SR7 branch gives for operations it does not pass to the reader, such as
     * channels, transmit cycle, scan start and stop, and the memory-tag calls.
     */
    private Boolean mDefaultReturnStatus;
    
    /**
     * Set true only by setFilterAbs with a non-empty pattern. Any tag operation called with
     * EnMaskFlag.None clears it, and it stays cleared for later calls until setFilterAbs runs
     * again.
     */
    private Boolean mFilterFlag;
    private EnMemoryBank mMemoryBank;
    /**
     * Bit position in the bank data where mask comparison starts. For the EPC bank, setFilterAbs
     * stores offsets of 16 or more reduced by 16, so 32 becomes 16, the first bit after the PC
     * word in the PC+EPC string.
     */
    private int mMaskOffset;
    private int mMaskBits;
    /**
     * Byte form of the mask data. checkMask compares mStrMaskPattern, its Convert.asByteString
     * form, indexing it with the same bit offsets and counts as the bank data.
     */
    private byte[] mMaskPattern;
    private String mStrMaskPattern;
    /**
     * Strings already reported during the current inventory or read, used only when misNoRepeat is
     * set. InventoryTagAbs, readTagAbs, clearParameter and each thread's exit replace it with an
     * empty list.
     */
    private ArrayList<String> mReadTagArray;
    /**
     * Loop condition for both background threads. stopInventoryAbs and clearParameter clear it
     * from another thread, and volatile makes that write visible to the loop.
     */
    private volatile boolean threadReadFlag;
    /**
     * The selection flag of the current operation. UnSelectMask makes checkMask invert its match
     * result, and any other value keeps it.
     */
    private EnMaskFlag		mEnmaskFlag;
    /**
     * USER read address and length used by changeEPCMode for the EPC+TID+USER inventory mode. A
     * length of 0 is replaced there with SR7_USER_REGION.
     */
    private Integer mUSERAddress;
    private Integer mUSERDataLen;
    
	public EnReaderKind getmReaderKind() {
		return mReaderKind;
	}

	public void setmReaderKind(EnReaderKind mReaderKind) {
		this.mReaderKind = mReaderKind;
	}
	public String getmDeviceName() {
		return mDeviceName;
	}

	public void setmDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	public String getmDeviceMac() {
		return mDeviceMac;
	}

	public void setmDeviceMac(String mDeviceMac) {
		this.mDeviceMac = mDeviceMac;
	}

	public Boolean getNativeSetting() {
		return mNativeSetting;
	}

	public void setNativeSetting(Boolean mNativeSetting) {
		this.mNativeSetting = mNativeSetting;
	}
	//mToUpperLower
	public EnToUpperLower getmToUpperLower() {
		return mToUpperLower;
	}

	public void setmToUpperLower(EnToUpperLower mToUpperLower) {
		this.mToUpperLower = mToUpperLower;
	}
	//mToUpperLowerFlag
	public Boolean getmToUpperLowerFlag() {
		return mToUpperLowerFlag;
	}

	public void setmToUpperLowerFlag(Boolean mToUpperLowerFlag) {
		this.mToUpperLowerFlag = mToUpperLowerFlag;
	}

	//mDefaultReturnStatus
	public Boolean getmDefaultReturnStatus() {
		return mDefaultReturnStatus;
	}

	public void setmDefaultReturnStatus(Boolean mDefaultReturnStatus) {
		this.mDefaultReturnStatus = mDefaultReturnStatus;
	}
	
	//mUSERAddress
	public Integer getmUSERAddress() {
		return mUSERAddress;
	}

	public void setmUSERAddress(Integer mUSERAddress) {
		this.mUSERAddress = mUSERAddress;
	}

	//mUSERDataLen
	public Integer getmUSERDataLen() {
		return mUSERDataLen;
	}

	public void setmUSERDataLen(Integer mUSERDataLen) {
		this.mUSERDataLen = mUSERDataLen;
	}

	
	/**
	 * Sets the starting state. mReadTagArray is left null until clearParameter, InventoryTagAbs or
	 * readTagAbs creates it. threadReadFlag starts true here, but each thread's constructor sets
	 * it true anyway.
	 */
	AbstractNativeSdkWrapper(){
    	// 各変数の初期化を行う
    	mReaderKind = EnReaderKind.Unknown;// デバイス
        mSemaphore = new Semaphore(1);// セマフォ生成
        isConnectSuccess = false;
        mReaderTrigger = false;
        mNativeSetting = false;

        mReportTime = false;
        mReportRSSI = false;
        mReportTemp = false;
        mReportChannel = false;
        mReportPhase = false;

        maccessParam = null;
		mtemp = UnKnown_Status;
		misNoRepeat = false;
		isLinkFlag = false;
		
		btStatus = new BTStatus();
		mToUpperLower = EnToUpperLower.LOWER;
		mToUpperLowerFlag = false;
		mDefaultReturnStatus = false;
		mFilterFlag = false;
		mMemoryBank = EnMemoryBank.EPC;
		mMaskOffset = 0;
		mMaskBits = 0;
		mMaskPattern = null;
		mStrMaskPattern = "";
		mEnmaskFlag = EnMaskFlag.None;
		mUSERAddress = 0;
		mUSERDataLen = 0;
		threadReadFlag = true;
		// The only chainwaySdkWrapper this class creates. Every SR7 call goes through it, and
		// clearParameter leaves it in place.
		chainwaySdkWrapper=new ChainwaySdkWrapper();
    }

    /**
     * Only the CHAINWAY_SR7 kind initialises the SDK, so setdeviceName must run first. Every other
     * kind returns false without touching the SDK.
     */
    boolean initReader(Context context){
    	boolean ret;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	ret = chainwaySdkWrapper.initSR7(context);
	        	break;
	        default:
	        	ret = false;
	        	break;
    	}
    	return ret;
    }
    
    boolean initSR7(Context context){
    	return chainwaySdkWrapper.initSR7(context);
    }

    boolean freeSR7(){
    	return chainwaySdkWrapper.freeSR7();
    }

    /**
     * デバイス名を設定し、リーダー種別を判定する
     * @param deviceName デバイス名
     */
    public void setdeviceName(String deviceName)
    {
    	// 変数の初期化を行う
    	clearParameter();
    	// clearParameter has just reset the MAC, the filter, the report flags and the semaphore,
    	// so naming a device discards those settings. mReaderKind is assigned again below.
    	mDeviceName = deviceName;
		mReaderKind = EnReaderKind.Unknown;// デバイス
        // A null or empty name counts as DOTR. DOTR prefixes are tested before SR7_PREFIX, so a
        // name matching both is DOTR. A name matching none also falls back to DOTR, so only
        // SR7_PREFIX names reach the SR7 branches.
        if(deviceName == null || "".equalsIgnoreCase(deviceName))
        {
        	mReaderKind = EnReaderKind.DOTR;
        }else{
            // 前方一致でリーダー種別を判定する
            if(deviceName.startsWith(DOTR900_PREFIX) || deviceName.startsWith(DOTR910_PREFIX_TSS) || deviceName.startsWith(DOTR920_PREFIX_TSS) || deviceName.startsWith(DOTR2100_PREFIX) || deviceName.startsWith(DOTR2200_PREFIX) ||
            	deviceName.startsWith(DOTR3100_PREFIX) || deviceName.startsWith(DOTR3200_PREFIX) || deviceName.startsWith(DOTR3100_PREFIX_TSS) || deviceName.startsWith(DOTR3200_PREFIX_TSS) || 
            	deviceName.startsWith(DOTR2100_PREFIX_TSS) || deviceName.startsWith(DOTR2200_PREFIX_TSS) || deviceName.startsWith(DOTR900I_PREFIX_TSS) || deviceName.startsWith(DOTR910I_PREFIX_TSS) || 
            	deviceName.startsWith(DOTR920I_PREFIX_TSS) )
            {
            	mReaderKind = EnReaderKind.DOTR;// デバイス
            }else{
            	if(deviceName.startsWith(SR7_PREFIX))
                {
                	mReaderKind = EnReaderKind.CHAINWAY_SR7;// デバイス
                }else{
                	mReaderKind = EnReaderKind.DOTR;// デバイス
                }
            }
        }

        this.setmDeviceName(mDeviceName);
        this.setmReaderKind(mReaderKind);
    }
    
    /**
     * Read by both threads for every tag, so changing it during an inventory affects the tags that
     * follow.
     */
    boolean isNoRepeatAbs(){
    	return misNoRepeat;
    }
    
    void setNoRepeatAbs(boolean noRepeat){
    	misNoRepeat = noRepeat;
    }

	/**
	 * Only the first comma-separated field changes case, and later fields are appended unchanged.
	 * With UPPER, "3000ab,RSSI=x" becomes "3000AB,RSSI=x". split with limit 0 drops trailing empty
	 * fields, so "ab,," becomes "AB". A null value throws NullPointerException once the flag is
	 * on.
	 */
	public String changeToUpperLower(String value) {
    	if(!this.getmToUpperLowerFlag())
    		return value;
    	
		int i=0;
		String[] tagvalues = value.split(",", 0);
		
		String ret;
		if(this.getmToUpperLower() == EnToUpperLower.UPPER)
			ret = tagvalues[0].toUpperCase();
		else
			ret = tagvalues[0].toLowerCase();
		
		if(tagvalues.length>1){
			// i skips index 0, which is already in ret, so each later field is re-joined with a
			// single comma.
			for(String str : tagvalues){
				if(i>0){
					ret+= "," + str; 
				}
				i++;
			}
		}
		return ret;
	}

	/**
	 * Chooses what the reader returns with each inventoried tag so checkMask has the bank it
	 * needs. Any non-EPC mask bank, including TID and RESERVED, selects the EPC+TID+USER mode. An
	 * EPC mask, or no filter, uses plain EPC mode.
	 */
	private void changeEPCMode()
    {
        if( mFilterFlag == true )
        {
            if( mMemoryBank.equals(EnMemoryBank.EPC) )
            {
                chainwaySdkWrapper.setEPCModeSR7();
            }
            else
            {
                // The replacement value is stored, so later calls keep SR7_USER_REGION instead of
                // 0.
                if( this.getmUSERDataLen() == 0 )
                {
                	this.setmUSERDataLen(SR7_USER_REGION);
                }
                chainwaySdkWrapper.setEPCAndTIDUserModeSR7(this.getmUSERAddress(), this.getmUSERDataLen());
            }
        }
        else
        {
            chainwaySdkWrapper.setEPCModeSR7();
        }
    }

    /**
     * フィルタリング
     * @param info 対象データ
     * @return true:フィルタ後に一致,false:フィルタ後に不一致
     */
    private boolean checkMask(UHFTAGInfo info)
    {
        boolean result = false;
    	// Returns false when no filter is set. Every caller checks mFilterFlag first, so this
    	// branch is not reached from the shown callers.
    	if (mFilterFlag == true) {
            if(mMaskPattern == null)
                return false;

            String bankData = null;

            switch(mMemoryBank){
                case TID:
                    bankData = info.getTid();
                    break;
                case USER:
                    bankData = info.getUser();
                    break;
                case RESERVED:
                    bankData = info.getReserved();
                    break;
                default:
                    // The EPC bank, and any other bank value, is compared as PC followed by EPC,
                    // the same string the write, lock and kill paths send as filter data. A
                    // missing PC or EPC rejects the tag.
                    if(info.getPc() == null || info.getEPC() == null){
                        return false;
                    }else {
                        bankData = info.getPc() + info.getEPC();
                    }
                    break;
            }
            if( bankData != null )
            {
                // Converts the hex bank data into the same representation as mStrMaskPattern so
                // both can be compared position by position with bit offsets.
                String bankBits = Convert.asByteString(Convert.asByteArray(bankData));
                // Positions before the mask offset are dropped. For example, offset 16 removes the
                // 16 PC bits from PC+EPC. If the data is shorter than the offset, the whole string
                // is kept and compared from its start.
                if( bankBits.length() >= mMaskOffset )
                {
                	bankBits = bankBits.substring(mMaskOffset);
                }
                boolean isCheckOk = false;
                
                // An exact match of the remaining data counts. Otherwise only the first mMaskBits
                // positions of both are compared, and that needs both strings to be at least
                // mMaskBits long. With mMaskBits 8, a 16-position pattern and 80 remaining
                // positions, only the first 8 decide.
                if( bankBits.equals(mStrMaskPattern))
                {
                    isCheckOk = true;
                }
                else
                {
                    if(mStrMaskPattern.length() >= mMaskBits)
                    {
                        if( bankBits.length() >= mMaskBits )
                        {
                            if (bankBits.substring(0, mMaskBits).equals(mStrMaskPattern.substring(0, mMaskBits)))
                                isCheckOk = true;
                        }
                    }
                }
                // With UnSelectMask a match gives false and a mismatch true, so the call keeps
                // only tags that do not match. Null bank data gives false under every flag.
                result = true;
                if(mEnmaskFlag.equals(EnMaskFlag.UnSelectMask)){
                    if(isCheckOk){
                        result = false;
                    }
                }else{
                    result = isCheckOk;
                }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Installs the key callback and then raises onConnected, so a listener learns of the
     * connection only after key events are wired. The listener must already be set, or both calls
     * throw NullPointerException.
     */
    private void setKeyEventSR7(){
        setKeyEventCallbackSR7(new KeyEventCallback()
        {
            @Override
            public void onKeyDown(int keyCode)
            {
                if(mReaderTrigger == true)
                    mReaderTrigger = false;
                else
                    mReaderTrigger = true;
                getDotrEventListenerAbs().onTriggerChaned(mReaderTrigger);
            }

            @Override
            public void onKeyUp(int keyCode)
            {

            }
        });
        getDotrEventListenerAbs().onConnected();
    }
    
    boolean connectAbs(String deviceMac) {
    	boolean ret;
    	// Cleared first so a success left from an earlier attempt cannot count for this one.
    	isConnectSuccess = false;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	// An open connection returns true at once. The semaphore is not touched, the key
	        	// callback is not re-registered and onConnected is not raised again.
	        	if(getConnectStatusAds()){
	        		ret = true;
	        	}else{
		            try {
		                // Takes the single permit. The second acquire below can then succeed only
		                // after BTStatus releases it on CONNECTED. On success both takes leave the
		                // semaphore empty until clearParameter replaces it.
		                mSemaphore.acquire();//セマフォ待ち（削除されるまでの）
		                connectSR7(deviceMac, btStatus);
		                // Waits up to SR7_DELAY ms for the CONNECTED callback. BTStatus releases
		                // the permit before setting isConnectSuccess, so this thread can wake
		                // while the flag is still false. The else branch therefore sleeps and asks
		                // the reader directly.
		                if(mSemaphore.tryAcquire(SR7_DELAY, TimeUnit.MILLISECONDS) == true) {
		                    if(isConnectSuccess == true) {
		                        // The pause of SR7_CONNECT_DELAY ms comes before the key callback
		                        // is registered and onConnected is raised.
		                        Thread.sleep(SR7_CONNECT_DELAY);
		                        setKeyEventSR7();
		                    }else{
		                        Thread.sleep(SR7_CONNECT_DELAY);
		                        if(chainwaySdkWrapper.getConnectStatusSR7() == ConnectionStatus.CONNECTED) {
		                            isConnectSuccess = true;
		                            isLinkFlag = true;
		                            setKeyEventSR7();
		                        }else{
		                            isConnectSuccess = false;
		                            isLinkFlag = false;
			                        // A failed connection is closed through disconnectAbs. That
			                        // raises onDisconnected and runs clearParameter, which sets
			                        // the reader kind to Unknown, so setdeviceName must run again
			                        // before retrying.
			                        disconnectAbs();
		                        }
		                    }
		                    ret = isConnectSuccess;
		                }else{
		                    // No CONNECTED callback came: the permit taken above goes back, so
		                    // a retry does not block in acquire.
		                    mSemaphore.release();
		                    ret = isConnectSuccess;
		                }
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		                // After an interrupt the method returns whatever the callback has set so
		                // far.
		                ret = isConnectSuccess;
		            }
	        	}
	            break;
	        default:
	        	// No other reader kind can connect here, so the result is always the false set
	        	// above.
	        	ret = isConnectSuccess;
	        	break;
    	}
    	return ret;
    }

    /**
     * Clears isLinkFlag before disconnecting so the DISCONNECTED callback raises no onLinkLost. It
     * then frees the SDK, raises onDisconnected and runs clearParameter, which leaves the reader
     * kind Unknown. Other kinds return false and keep their state.
     */
    boolean disconnectAbs(){
    	boolean ret;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	ret = true;
	        	isLinkFlag = false;
        		disconnectSR7();
        		freeSR7();
	            getDotrEventListenerAbs().onDisconnected();
	            break;
	        default:
	           	ret = false;
    	}
    	if(ret)
    		clearParameter();
    	return ret;
    }
 
 
    /**
     * btStatus is always the BTStatus field, whose getStatus releases the semaphore connectAbs
     * waits on.
     */
    void connectSR7(String deviceMac,ConnectionStatusCallback<Object> btStatus) {
    	chainwaySdkWrapper.connectSR7(deviceMac, btStatus);
    }

    void disconnectSR7()
    {
    	chainwaySdkWrapper.disconnectSR7();
    }
    /**
     * Sets only the time and RSSI flags. Channel, temperature and phase keep their earlier values.
     * Returns true for any reader kind.
     */
    boolean setInventoryReportModeAbs(boolean report_time, boolean report_rssi)
    {
    	mReportTime = report_time;
    	mReportRSSI = report_rssi;
    	return true;
    }
    
    /**
     * The CH and PH fields this enables always carry UnKnown_Status, because ReadTagThread has no
     * per-tag channel or phase value. TEMP carries the temperature sampled when the inventory
     * started.
     */
    boolean setInventoryReportModeAbs(boolean report_time, boolean report_rssi, boolean report_channel, 
    			boolean report_temp, boolean report_phase)
    {
    	mReportTime = report_time;
    	mReportRSSI = report_rssi;
    	mReportChannel = report_channel;
    	mReportTemp = report_temp;
    	mReportPhase = report_phase;
    	return true;
    }

    /**
     * Other reader kinds get an empty string, not null.
     */
    String getFirmwareVersionAbs(){
    	String ret;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	ret = chainwaySdkWrapper.getVersionSR7();
	            break;
	        default:
	        	ret = "";
    	}
    	return ret;
    }

    /**
     * Asks the SDK on every call instead of using a cached flag. Only CONNECTED counts as
     * connected.
     */
    boolean getConnectStatusAds(){
    	boolean ret;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	if(chainwaySdkWrapper.getConnectStatusSR7() == ConnectionStatus.CONNECTED) {
	        		ret = true;
	        	}else{
		        	ret = false;
	        	}
	            break;
	        default:
	           	ret = false;
    	}
    	return ret;
    }
    void setKeyEventCallbackSR7(KeyEventCallback ecb)
    {
    	chainwaySdkWrapper.setKeyEventCallbackSR7(ecb);
    }

    /**
     * Returns the SDK power value as it comes, without the attenuation conversion that
     * setRadioPowerAbs applies.
     */
    int getRadioPowerAbs(){
    	int ret = UnKnown_Status;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
            	ret = chainwaySdkWrapper.getPowerSR7();
                break;
            default:
                ret = UnKnown_Status;
            	break;
        };
        
        return ret;
    }

    /**
     * A fixed constant for SR7. The reader is not queried.
     */
    int getMaxRadioPowerAbs(){
    	int ret = UnKnown_Status;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = SR7_MAX_POWER;
                break;
            default:
            	ret = UnKnown_Status;
                break;
        };
        return ret;
    }

    /**
     * Nothing is read from the reader. SR7 gives ALL when mDefaultReturnStatus is true and None
     * otherwise, and other kinds always get None.
     */
    EnChannel[] getRadioChannelAbs(){
    	EnChannel[] ret = {EnChannel.None};
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                if(getmDefaultReturnStatus())
                	ret = new EnChannel[] {EnChannel.ALL};
                break;
            default:
                ret = new EnChannel[] {EnChannel.None};
                break;
        };
        return ret;
    }

    EnChannel950[] getRadioChannel950Abs(){
    	EnChannel950[] ret = {EnChannel950.None};
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                if(getmDefaultReturnStatus())
                	ret = new EnChannel950[] {EnChannel950.ALL};
                break;
            default:
                ret = new EnChannel950[] {EnChannel950.None};
                break;
        };
        return ret;
    }

    /**
     * Unless mNativeSetting is set, the argument is attenuation from maximum: 5 becomes
     * SR7_MAX_POWER − 5. Results below SR7_MIN_POWER are raised to it. There is no upper clamp, so
     * a negative attenuation passes a value above SR7_MAX_POWER to the SDK.
     */
    boolean setRadioPowerAbs(int power){
    	Boolean ret = false;
    	
        switch (this.getmReaderKind()) {
        case CHAINWAY_SR7: 
            if( getNativeSetting() == false )
            {
                // 最大出力からの減衰値を出力値に変換する
                power = getMaxRadioPowerAbs() - power;
            }
            if(power < SR7_MIN_POWER)
            	power = SR7_MIN_POWER;
        	ret = chainwaySdkWrapper.setPowerSR7(power);
        	break;
        default:
            ret = false;
            break;
        };
        return ret;
    }

    /**
     * The requested channels are ignored. SR7 returns mDefaultReturnStatus, so success means only
     * that the flag is set.
     */
    boolean setRadioChannelAbs(EnChannel... enChannels){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    boolean setRadioChannel950Abs(EnChannel950... EnChannel950s){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    /**
     * No parameters are reset on the reader. The SR7 answer is mDefaultReturnStatus.
     */
    boolean setDefaultParameterAbs(){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    /**
     * Every volume except Mute and Unknown turns the beep on, and those two turn it off. The
     * result is the SDK's answer. Other kinds return false without any call.
     */
    boolean setBuzzerVolumeAbs(EnBuzzerVolume enBuzz){
    	boolean ret=false;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = EnBuzzerVolume.Mute != enBuzz && EnBuzzerVolume.Unknown != enBuzz;
                ret = chainwaySdkWrapper.setBeepSR7(ret);
                break;
            default:
                break;
        };

        return ret;
    }

    /**
     * Synchronized on this object, like stopInventoryAbs, so a stop waits for a buffer read
     * already in progress. ReadTagThread calls it in a tight loop.
     */
    synchronized List<UHFTAGInfo> readTagFromBufferListSR7(){
    	return chainwaySdkWrapper.readTagFromBufferListSR7();
    }


    boolean startInventoryTagSR7(){
    	return chainwaySdkWrapper.startInventoryTagSR7();
    }
    
    /**
     * The timeout argument is not used on this path.
     */
    boolean InventoryTagAbs(boolean singleTag, EnMaskFlag selFlag, int timeout)
    {
    	boolean ret = false;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7: 
            	// Sampled once per call. Every tag from the continuous inventory reports this same
            	// TEMP value.
            	mtemp = getTemperatureAbs();
                this.mEnmaskFlag = selFlag;
                // EnMaskFlag.None turns the filter off for this and all later calls. Other flags
                // do not turn it on; they only use the filter setFilterAbs left.
                if( selFlag.equals(EnMaskFlag.None))
                {
                    mFilterFlag = false;
                }
                // The inventory mode must be chosen before reading so that a non-EPC mask bank is
                // present in the returned tag data.
                changeEPCMode();
                if(singleTag)
                {
                    // One inventory round. No tag, or a tag rejected by the mask, gives false with
                    // no event.
                    UHFTAGInfo info = inventorySingleTagSR7();
                    if( info != null )
                    {
                        if( mFilterFlag )
                        {
                            if ( !checkMask(info) )
                            {
                                return false;
                            }
                        }
                        // The reported value is PC followed by EPC, case-adjusted.
                        String epc = info.getPc() + info.getEPC();
                        getDotrEventListenerAbs().onInventoryEPC(changeToUpperLower(epc));
                        ret = true;
                    }
                }
                else
                {
                    // A fresh list makes no-repeat apply per inventory. The method returns right
                    // after starting the inventory, and tags arrive later through onInventoryEPC
                    // until stopInventoryAbs is called.
                    mReadTagArray = new ArrayList<String>();
                    ret = startInventoryTagSR7();
                    // The thread's constructor sets threadReadFlag true before start, overriding
                    // any earlier stop. It runs only when the inventory started.
                    if(ret)
                    {
                        Thread thread = new ReadTagThread();
                        thread.start();
                    }
                }
                break;
            default:
                break;
        };
        
        return ret;
    }

    /**
     * Starts ReadDataThread, which reports each tag's data through onReadTagData until
     * stopInventoryAbs clears threadReadFlag.
     */
    boolean readTagAbs(TagAccessParameter access, boolean multi, EnMaskFlag selFlag, int timeout)
    {
    	boolean ret = false;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                // The thread reads bank, offset, count and password from this object for every
                // tag, so it must not be null.
                maccessParam = access;
                mReadTagArray = new ArrayList<String>();
                this.mEnmaskFlag = selFlag;

                if( selFlag.equals(EnMaskFlag.None))
                {
                    mFilterFlag = false;
                }
                
                // Plain EPC mode is enough here because ReadDataThread reads the mask bank from
                // each tag itself.
                chainwaySdkWrapper.setEPCModeSR7();
                Thread thread = new ReadDataThread();
                thread.start();
                break;
            default:
                break;
        };

        return ret;
    }
    
    boolean writeTagAbs(TagAccessParameter access, String writeData, boolean multi, EnMaskFlag selFlag, int timeout)
    {
    	boolean ret = false;
    	 try {
	        switch (this.getmReaderKind()) {
	            case CHAINWAY_SR7: 
	            	{
		                // The password must fit in 32 unsigned bits, from 0 to 0xFFFFFFFF.
		                // Anything outside that range returns false before the reader is used.
		                if(access.getPassword() <0)  
		                    return false;
		                else if(access.getPassword() > 0xFFFFFFFFL)
		                    return false;

		                this.mEnmaskFlag = selFlag;
		                if( selFlag.equals(EnMaskFlag.None))
		                {
		                    mFilterFlag = false;
		                }

		                chainwaySdkWrapper.setEPCModeSR7();
		                // Only one tag is written: the one returned by this single inventory. No
		                // tag gives false.
		                UHFTAGInfo info = inventorySingleTagSR7();
		                Log.d("ContentValues", "[readtagData]:" + info);
		                if( info != null )
		                {
		                    Log.d("ContentValues", "[PC]:" + info.getPc() + "[EPC]:" + info.getEPC() + "[TID]:"+ info.getTid() + "[USER]:"+ info.getUser() + "[Reserved]:"+ info.getReserved());
		                    String  _readData;
		                    
		                    // The tag's own PC+EPC becomes the filter data, so the write is
		                    // addressed to that tag.
		                    _readData = info.getPc() + info.getEPC();
		                    // Eight lowercase hex digits, zero-padded: password 0x1234 becomes
		                    // "00001234".
		                    String  _writePwd = String.format("%1$08x", access.getPassword());
		                    int     _filterBnk = 1;
		                    int     _filterOfst = 16;
		                    // The filter count is in bits: 28 hex characters are 7 words, or 112
		                    // bits. Integer division drops a partial word, so 30 characters also
		                    // give 112. The filter offset of 16 is in the same unit.
		                    int     _filterCnt = _readData.length()/4*16;

		                    int     _writeBnk;
		                    // TID cannot be written and returns false. USER maps to bank 3,
		                    // RESERVED to 0, and everything else to 1.
		                    switch(access.getMemoryBank()){
		                        case TID:
		                            return false;
		                        case USER:
		                            _writeBnk = 3;
		                            break;
		                        case RESERVED:
		                            _writeBnk = 0;
		                            break;
		                        default:
		                            _writeBnk = 1;
		                            break;
		                    }
		                    // Word offset and count come from the caller unchanged, with no range
		                    // check here.
		                    int     _writeOfst = access.getWordOffset();
		                    int     _writeCnt = access.getWordCount();
		                    String  _readData_check = null;
		                    
		                    if ( mFilterFlag == true )
		                    {
		                        int filterBnk;
		                        switch(mMemoryBank){
		                            case TID:
		                                filterBnk = 2;
		                                break;
		                            case USER:
		                                filterBnk = 3;
		                                break;
		                            case RESERVED:
		                                filterBnk = 0;
		                                break;
		                            default:
		                                filterBnk = 1;
		                                break;
		                        }
		                        // The mask bank is read fresh from the same tag with password
		                        // "00000000", from word 0 through the word holding the last
		                        // masked bit, since checkMask applies the bit offset itself. A
		                        // returned value replaces that bank in info so checkMask sees it;
		                        // on null, the inventory value stays.
		                        _readData_check = readDataSR7(PWD_Default, _filterBnk, _filterOfst, _filterCnt, _readData, filterBnk, 0, (mMaskOffset + mMaskBits + 15)/16);
		                        // Only the TID, USER and RESERVED masks use the fresh read. For an
		                        // EPC mask the result is discarded, and checkMask compares the
		                        // inventoried PC+EPC.
		                        if(_readData_check != null){
		                            switch(mMemoryBank){
		                                case TID:
		                                    info.setTid(_readData_check);
		                                    break;
		                                case USER:
		                                    info.setUser(_readData_check);
		                                    break;
		                                case RESERVED:
		                                    info.setReserved(_readData_check);
		                                    break;
		                            }
		                        }
		                        // A mismatch returns false before anything is written.
		                        if( !checkMask(info) )
		                        {
		                            return false;
		                        }
		                    }

		                    Log.d("ContentValues", "[filterBank]:" + _filterBnk  +"[filterOffset]:" + _filterOfst + "[filterCount]:" + _filterCnt + "[_readData]:" + _readData + 
		                    		"[writeBank]:"+ _writeBnk + "[writeOffset]:" + _writeOfst + "[writeCount]:"+ _writeCnt + "[_writeData]:"+ writeData);
		                    // A true result raises onWriteTagData with the PC+EPC read before the
		                    // write. After an EPC-bank write, the reported value is therefore the
		                    // tag's previous identifier.
		                    ret = writeDataSR7(_writePwd, _filterBnk, _filterOfst, _filterCnt, _readData, _writeBnk, _writeOfst, _writeCnt, writeData);
		                    
		                    if (ret == true)
		                    {
		                        getDotrEventListenerAbs().onWriteTagData(changeToUpperLower(_readData));
		                    }
		                }
	                }
	                break;
	            default:
	            	ret = false;
	                break;
	        };
    	 }catch (ArrayIndexOutOfBoundsException e) {
    		 e.printStackTrace();
    		 ret = false;
    	 }catch (Exception e) {
    		 e.printStackTrace();
    		 ret = false;
		}
        return ret;
    }

    /**
     * Nothing is sent to the reader. SR7 returns mDefaultReturnStatus, and other kinds false.
     */
    boolean uploadMemoryTagAbs(){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }
    boolean clearMemoryTagAbs(){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    /**
     * Stops the SDK inventory and clears threadReadFlag, so each running thread leaves its loop at
     * its next check. Other kinds return false and leave the flag alone.
     */
    synchronized boolean stopInventoryAbs()
    {
    	boolean ret = false;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7: 
            	ret = chainwaySdkWrapper.stopInventorySR7();
                threadReadFlag = false;
                break;
            default:
                break;
        };

        return ret;
    }

    /**
     * Synchronized on this object, so it cannot run while a buffer read or a stop is in progress.
     */
    synchronized int getBatteryLevelAbs(){
    	int ret = UnKnown_Status;
    	
        switch (this.getmReaderKind()) {
	        case CHAINWAY_SR7:
	        	ret = chainwaySdkWrapper.getBatterySR7();
	        	break;
	        default:
	            ret = UnKnown_Status;
	            break;
        };

        return ret;
    }

    /**
     * Other kinds get EnSession.NotSet without an SDK call.
     */
    EnSession getSessioAbs(){
    	EnSession ret = EnSession.NotSet;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	ret = chainwaySdkWrapper.getSessioSR7();
	            break;
	        default:
	            ret = EnSession.NotSet;
    	}
    	return ret;
    }

    boolean setSessionAbs(EnSession session){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
            	ret = chainwaySdkWrapper.setSessionSR7(session);
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    EnTagAccessFlag getTagAccessFlagAbs(){
    	EnTagAccessFlag ret = EnTagAccessFlag.NotSet;
    	switch (this.getmReaderKind()){
	        case CHAINWAY_SR7:
	        	ret = chainwaySdkWrapper.getTagAccessFlagSR7();
	            break;
	        default:
	            ret = EnTagAccessFlag.NotSet;
    	}
    	return ret;
    }

    /**
     * Unlike the other setters, this does not check the reader kind: any flag except FlagAandB
     * goes to the SDK. FlagAandB returns false.
     */
    boolean setTagAcessFlagAbs(EnTagAccessFlag tagFlag){
    	boolean ret;
    	
        if (tagFlag != EnTagAccessFlag.FlagAandB) {
            ret = chainwaySdkWrapper.setTagAcessFlagSR7(tagFlag);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * SR7 gives 0 when mDefaultReturnStatus is true and UnKnown_Status otherwise. The reader is
     * not asked.
     */
    int getTxCycleAbs(){
    	int ret = UnKnown_Status;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                if(getmDefaultReturnStatus())
                	ret = 0;
                break;
            default:
                ret = UnKnown_Status;
                break;
        };
        return ret;
    }

    /**
     * The time value is ignored. SR7 returns mDefaultReturnStatus.
     */
    boolean setTxCycleAbs(int time){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    /**
     * Neither scan call reaches the reader. Both return mDefaultReturnStatus for SR7.
     */
    boolean startScanAbs(){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    boolean stopScanAbs(){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };

        return ret;
    }

    int getQvalueAbs(){
    	int ret = UnKnown_Status;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = chainwaySdkWrapper.getQvalueSR7();
                break;
            default:
                ret = UnKnown_Status;
                break;
        };
        return ret;
    }

    /**
     * There is no default branch, so other kinds keep the initial false.
     */
    boolean setQvalueAbs(int qvalue){
    	boolean ret = false;
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = chainwaySdkWrapper.setQvalueSR7(qvalue);
                break;
        };
        return ret;
    }

    /**
     * 読み込みフィルターを設定する
     * @param bank 対象メモリバンク
     * @param offsetbit オフセットビット数
     * @param countbit 対象ビット数
     * @param data 対象データ
     * @return true:設定済み,false:未対応のリーダー
     */
    boolean setFilterAbs(EnMemoryBank bank, int offsetbit, int countbit, String data){
    	boolean ret = false;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7: 
                // Empty data or Mask_Default clears the filter and resets the bank to EPC,
                // ignoring bank, offset and count. A null data string throws NullPointerException.
                if( (data.length() == 0) || (data.equals(Mask_Default)) )
                {
                    mFilterFlag = false;
                    mMemoryBank = EnMemoryBank.EPC;
                    mMaskOffset = 0;
                    mMaskBits = 0;
                    mMaskPattern = null;
                    mStrMaskPattern = "";
                }
                else
                {
                    mFilterFlag = true;
                    mMemoryBank = bank;
                    // For EPC the stored offset lines up with the PC+EPC string that checkMask
                    // builds: 32 becomes 16, and 8 stays 8. Offsets below 16 are kept as given.
                    if(mMemoryBank.equals(EnMemoryBank.EPC)){
                        if(offsetbit < 16){
                            mMaskOffset = offsetbit;
                        }else{
                        mMaskOffset = offsetbit- 16;
                        }
                    }else{
                        mMaskOffset = offsetbit;
                    }
                    // The bit count is not checked against the pattern. A count longer than the
                    // pattern string can then match only when the remaining bank data equals the
                    // pattern exactly.
                    mMaskBits = countbit;
                    mMaskPattern = Convert.asByteArray(data);
                    mStrMaskPattern = Convert.asByteString(mMaskPattern);
                }
                // Both setting and clearing return true for SR7. Other kinds return false and
                // leave the filter unchanged.
                ret = true;
                break;
            default:
                ret = false;
                break;
        };
        return ret;
    }
    
    /**
     * Called by InventoryTagAbs at each start, so a slow SDK answer delays every inventory.
     */
    int getTemperatureAbs(){
    	int ret = UnKnown_Status;
    	
        switch (this.getmReaderKind()) {
	    case CHAINWAY_SR7:
	    	ret = chainwaySdkWrapper.getTemperatureSR7();
	    	break;
	    default:
	        ret = UnKnown_Status;
	        break;
	    };
	
	    return ret;
    }
    
    /**
     * An exception from the SDK call becomes UnKnown_Status. The outer catch also turns a
     * NullPointerException into UnKnown_Status.
     */
    int getLinkProfileAbs(){
    	int ret = UnKnown_Status;
        try{
            switch (this.getmReaderKind()) {
                case CHAINWAY_SR7:
                    try {
                    	ret = chainwaySdkWrapper.getRFLinkSR7();
                    } catch (Exception e) {
                    	ret = UnKnown_Status;
                    }
                    break;
                default:
                    ret = UnKnown_Status;
                    break;
            };
        }catch(NullPointerException e){
        	e.printStackTrace();
        	ret = UnKnown_Status;
        }
        return ret;
    }

    boolean setLinkProfileAbs(int index){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                // The index goes to the SDK unchanged. Its answer is the result.
                ret = chainwaySdkWrapper.setRFLinkSR7(index);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    boolean setTransmissionFormatAbs(EnTransmissionFormat transmissionFormat){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                ret = getmDefaultReturnStatus();
                break;
            default:
                ret = false;
                break;
        };
        return ret;
    }

    /**
     * Unless mNativeSetting is set, the value is divided by 60: 600 becomes 10, and 30 becomes 0.
     * Any result below 1, or at or above SR7_MAX_WAIT, is replaced by SR7_MAX_WAIT, so 0, and 30
     * in non-native mode, both set SR7_MAX_WAIT.
     */
    boolean setPowerOffDelayAbs(int power){
    	boolean ret;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
    			if( getNativeSetting() == false )
    			{
                    power /= 60;
    			}
    			if(power < 1 || power >=  SR7_MAX_WAIT)
    				power =  SR7_MAX_WAIT;
    			ret = chainwaySdkWrapper.setReaderAwaitSleepTimeSR7(power);
                break;
            default:
                ret = false;
                break;
        };
        return ret;
    }

    /**
     * SR7 reports Mute when mDefaultReturnStatus is true and Unknown otherwise. The reader is not
     * asked.
     */
    EnBuzzerVolume getBuzzerVolumeAbs(){
    	EnBuzzerVolume ret = EnBuzzerVolume.Unknown;
    	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                if(getmDefaultReturnStatus())
                	ret = EnBuzzerVolume.Mute;
                break;
            default:
                ret = EnBuzzerVolume.Unknown;
                break;
        };

        return ret;
    }

    /**
     * The inverse of setPowerOffDelayAbs. In non-native mode the SDK value is multiplied by 60 and
     * capped at DOTR_MAX_WAIT, so 10 becomes 600. In native mode the raw value is returned.
     */
    int getPowerOffDelayAbs(){
       	int ret = UnKnown_Status;
       	
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7: 
            	ret = chainwaySdkWrapper.getReaderAwaitSleepTimeSR7();
            	if( getNativeSetting() == false )
                {
            		ret *= 60;
            		if(ret > DOTR_MAX_WAIT)
        				ret = DOTR_MAX_WAIT;
                }
                break;
            default:
                ret = UnKnown_Status;
                break;
        };
        return ret;
    }

    boolean lockTagMemoryAbs(long password, boolean multi, EnMaskFlag selFlag, int timeout, EnTagLockFlag... locks)
    {
        boolean ret = false;
        
        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                // The same 32-bit range check as writeTagAbs. The password is later formatted as
                // eight hex digits.
                if(password <0)  
                    return false;
                else if(password >  0xFFFFFFFFL)
                    return false;

                this.mEnmaskFlag = selFlag;
                if( selFlag.equals(EnMaskFlag.None))
                {
                    mFilterFlag = false;
                }

                chainwaySdkWrapper.setEPCModeSR7();
                // Only the tag found by this single inventory is locked. No tag leaves ret false.
                UHFTAGInfo info = chainwaySdkWrapper.inventorySingleTagSR7();
                if(info != null)
                {
                    String _readData;

                    _readData = info.getPc() + info.getEPC();
                    // An empty locks array, or one where every code comes back empty, ends with
                    // false.
                    ret = false;
                    int filterBnk;//フィルターバンク領域名：0(RFU)、1(EPC)、2(TID)、3(USER)。
                    int filterOfst = 16;//フィルターオフセットアドレス。
                    int filterCnt = _readData.length()/4*16;//フィルターマッチングされるデータ(EPC)の長さ。
                    String lockCode; //ロックコード

                    // Each lock flag gets its own lock code and its own lock call. The loop stops
                    // at the first failed call, and locks already applied stay on the tag.
                    for(EnTagLockFlag lock : locks){
                        int LockBnk;//ロック(16)／アンロック(32)の種別
                        ArrayList<Integer> selectOper = new ArrayList<Integer>();
                        // Each flag chooses a select value and the lock (16) or unlock (32) kind.
                        // A flag not listed uses EPCLock's select value with the unlock kind.
                        switch (lock){
                            case EPCLock:
                                selectOper.add(0x30);
                                LockBnk = 16;
                                break;
                            case TIDLock:
                                selectOper.add(0x40);
                                LockBnk = 16;
                                break;
                            case TIDUnlock:
                                selectOper.add(0x40);
                                LockBnk = 32;
                                break;
                            case USERLock:
                                selectOper.add(0x50);
                                LockBnk = 16;
                                break;
                            case USERUnlock:
                                selectOper.add(0x50);
                                LockBnk = 32;
                                break;
                            case AccessPwdLock:
                                selectOper.add(0x20);
                                LockBnk = 16;
                                break;
                            case AccessPwdUnlock:
                                selectOper.add(0x20);
                                LockBnk = 32;
                                break;
                            case KillPwdLock:
                                selectOper.add(0x10);
                                LockBnk = 16;
                                break;
                            case KillPwdUnlock:
                                selectOper.add(0x10);
                                LockBnk = 32;
                                break;
                            default:
                                selectOper.add(0x30);
                                LockBnk = 32;
                                break;
                        }
                        //generateLockCodeを呼び出し、LockCodeを生成します。
                        lockCode = chainwaySdkWrapper.generateLockCodeSR7(selectOper, LockBnk);

                        String lockPwd = String.format("%1$08x", password);
                        // A null or empty code skips this flag without failing the call.
                        if( lockCode == null ||  lockCode.isEmpty())
                        {
                            continue;
                        }
                        // The mask is rechecked for every lock flag by reading the mask bank
                        // again. A mismatch returns ret as it stands: false on the first flag, or
                        // the earlier lock result later, with no locked event in either case.
                        if ( mFilterFlag == true )
                        {
                            switch(mMemoryBank){
                                case TID:
                                    filterBnk = 2;
                                    break;
                                case USER:
                                    filterBnk = 3;
                                    break;
                                case RESERVED:
                                    filterBnk = 0;
                                    break;
                                default:
                                    filterBnk = 1;
                                    break;
                            }
                            //フィルター対象バンクのデータを読み出し、マスク条件と照合します。
                            String _readData_check = readDataSR7(PWD_Default, 1, filterOfst, filterCnt, _readData, filterBnk, 0, (mMaskOffset + mMaskBits + 15)/16);
                            if(_readData_check != null){
                                switch(mMemoryBank){
                                    case TID:
                                        info.setTid(_readData_check);
                                        break;
                                    case USER:
                                        info.setUser(_readData_check);
                                        break;
                                    case RESERVED:
                                        info.setReserved(_readData_check);
                                        break;
                                }
                            }
                            if( !checkMask(info) )
                            {
                                return ret;
                            }
                        }
                        //lockMemoryを呼び出し、生成したlockcodeとユーザー入力の情報に基づいて、タグのメモリにロックを掛けます。
                        ret = chainwaySdkWrapper.lockMemSR7(lockPwd, 1, filterOfst, filterCnt, _readData, lockCode);
                        if(!ret){
                            break;
                        }
                    }
                }
                // ret can be true only when info was non-null and at least one lock call
                // succeeded. The event carries the tag's PC+EPC.
                if (ret == true)
                {
                    getDotrEventListenerAbs().onTagMemoryLocked(changeToUpperLower(info.getPc() + info.getEPC()));
                }
                break;
            default:
                break;
        };

        return ret;
    }

    /**
     * Kills one tag found by a single inventory, as lockTagMemoryAbs locks it; onTagMemoryLocked
     * reports it.
     */
    boolean killTagAbs(long password, boolean multi, EnMaskFlag selFlag, int timeout)
    {
        boolean ret = false;

        switch (this.getmReaderKind()) {
            case CHAINWAY_SR7:
                // The kill password uses the same 0 to 0xFFFFFFFF range and the same eight-digit
                // hex format as the lock password.
                if(password <0)
                    return false;
                else if(password >  0xFFFFFFFFL)
                    return false;

                this.mEnmaskFlag = selFlag;
                if( selFlag.equals(EnMaskFlag.None))
                {
                    mFilterFlag = false;
                }

                chainwaySdkWrapper.setEPCModeSR7();
                UHFTAGInfo info = chainwaySdkWrapper.inventorySingleTagSR7();
                if(info != null)
                {
                    String _readData = info.getPc() + info.getEPC();
                    int filterCnt = _readData.length()/4*16;
                    if ( mFilterFlag == true )
                    {
                        int filterBnk;
                        switch(mMemoryBank){
                            case TID:
                                filterBnk = 2;
                                break;
                            case USER:
                                filterBnk = 3;
                                break;
                            case RESERVED:
                                filterBnk = 0;
                                break;
                            default:
                                filterBnk = 1;
                                break;
                        }
                        // The mask bank is read with PWD_Default, covering words from 0 through
                        // the one holding the last masked bit. On null, the inventory value stays
                        // in info for checkMask.
                        String _readData_check = readDataSR7(PWD_Default, 1, 16, filterCnt, _readData, filterBnk, 0, (mMaskOffset + mMaskBits + 15)/16);
                        if(_readData_check != null){
                            switch(mMemoryBank){
                                case TID:
                                    info.setTid(_readData_check);
                                    break;
                                case USER:
                                    info.setUser(_readData_check);
                                    break;
                                case RESERVED:
                                    info.setReserved(_readData_check);
                                    break;
                            }
                        }
                        if( !checkMask(info) )
                        {
                            return false;
                        }
                    }
                    // Password 0xFFFFFFFF is sent as "ffffffff". The tag is selected by filter
                    // bank 1, offset 16 and its PC+EPC bit count.
                    ret = chainwaySdkWrapper.killTagSR7(String.format("%1$08x", password), 1, 16, filterCnt, _readData);
                    if (ret == true)
                    {
                        getDotrEventListenerAbs().onTagMemoryLocked(changeToUpperLower(_readData));
                    }
                }
                break;
            default:
                break;
        };

        return ret;
    }

    boolean setEPCModeSR7(){
    	return chainwaySdkWrapper.setEPCModeSR7();
    }
    
    boolean setEPCAndTIDModeSR7(){
    	return chainwaySdkWrapper.setEPCAndTIDModeSR7();
    }
    
    boolean setEPCAndTIDUserModeSR7(int address, int length){
    	return chainwaySdkWrapper.setEPCAndTIDUserModeSR7(address, length);
    }

    String readDataSR7(String accessPassword, int memoryBank, int wordOffset, int wordCount){
    	return chainwaySdkWrapper.readDataSR7(accessPassword, memoryBank, wordOffset, wordCount);
    }

    /**
     * Filtered form of the read. Every caller here passes filter bank 1, offset 16, the PC+EPC bit
     * count and the PC+EPC hex as filter data, and treats a null return as a failed read.
     */
    String readDataSR7(String accessPassword, int filterBank, int filterOffset, int filterCount,
            		String filterData, int memoryBank, int wordOffset, int wordCount){
    	return chainwaySdkWrapper.readDataSR7(accessPassword, filterBank, filterOffset, filterCount, filterData, 
    			memoryBank, wordOffset, wordCount);
    }

    boolean writeDataSR7(String accessPassword, int memoryBank, int wordOffset, int wordCount, String data){
    	return chainwaySdkWrapper.writeDataSR7(accessPassword, memoryBank, wordOffset, wordCount, data);
    }

    /**
     * Filtered form of the write. writeTagAbs passes the same filter fields as the read and uses
     * the boolean as its own result.
     */
    boolean writeDataSR7(String accessPassword, int filterBank, int filterOffset, int filterCount, String filterData, 
    		int writeBank, int writeOffset, int writeCount, String writeData)
    {
    	return chainwaySdkWrapper.writeDataSR7(accessPassword, filterBank, filterOffset, filterCount, filterData, 
    			writeBank, writeOffset, writeCount, writeData);
    }
    
    UHFTAGInfo inventorySingleTagSR7(){
    	return chainwaySdkWrapper.inventorySingleTagSR7();
    }

    /**
     * iDOTR固有イベントリスナーを取得します。
     * @return iDOTR固有イベントリスナー
     */
    public OnDotrEventListener getDotrEventListenerAbs()
    {
        return mDotrEventListener;
    }

    /**
     * iDOTR固有イベントリスナーを設定します。
     * @param listener iDOTR固有イベントリスナー
     */
    public void setOnDotrEventListenerAbs(OnDotrEventListener listener)
    {
        // Connect, disconnect, link loss, inventory and read all call the listener without a null
        // check, so it must be set before connectAbs.
        mDotrEventListener = listener;
    }

    
    boolean clearFilterSR7(){
    	return chainwaySdkWrapper.clearFilterSR7();
    	
    }
    
    /**
     * Resets connection, filter, report and thread state, including mReaderKind to Unknown and the
     * device name and MAC. It keeps the listener, the case-conversion settings,
     * mDefaultReturnStatus, chainwaySdkWrapper and btStatus.
     */
    private void clearParameter()
    {
    	   // 各変数の初期化を行う
    	mReaderKind = EnReaderKind.Unknown;// デバイス
        mDeviceName = "";// デバイス名
        mDeviceMac = "";// デバイスMACアドレス
        // A fresh one-permit semaphore discards permits taken by an earlier connectAbs, so the
        // next connection can acquire again.
        mSemaphore = new Semaphore(1);// セマフォ生成
        isConnectSuccess = false;
        mReaderTrigger = false;
        mNativeSetting = false;

        mReportTime = false;
        mReportRSSI = false;
        mReportTemp = false;
        mReportChannel = false;
        mReportPhase = false;

        maccessParam = null;
		mtemp = UnKnown_Status;
		misNoRepeat = false;
		mReadTagArray = new ArrayList<String>();
		isLinkFlag = false;
		// Clearing the flag makes any running background thread leave its loop at its next check.
		threadReadFlag = false;
		mFilterFlag = false;
		mMemoryBank = EnMemoryBank.EPC;
		mMaskOffset = 0;
		mMaskBits = 0;
		mMaskPattern = null;
		mStrMaskPattern = "";
		mEnmaskFlag = EnMaskFlag.None;
		setmUSERAddress(0);
		setmUSERDataLen(0);
    }

    // BluetoothSPP接続状態設定クラス
    class BTStatus implements ConnectionStatusCallback<Object>{
        /**
         * CONNECTED releases the permit connectAbs waits on and marks the link up. DISCONNECTED
         * while linked raises onLinkLost and onDisconnected, then clears all parameters. Any other
         * status only clears isConnectSuccess.
         */
        @Override
        public void getStatus(ConnectionStatus connectionStatus, Object device) {
        	if(connectionStatus == ConnectionStatus.CONNECTED) {
                // The permit is released before the flags are set, which is why connectAbs checks
                // the reader status again when it wakes and finds isConnectSuccess still false.
                mSemaphore.release();
                isConnectSuccess = true;
                isLinkFlag = true;
        	}else if (connectionStatus == ConnectionStatus.DISCONNECTED){
        		// When the link was not marked up, as after disconnectAbs or a failed connect, no
        		// events are raised and nothing is cleared.
        		if(isLinkFlag){
                    getDotrEventListenerAbs().onLinkLost();
                    getDotrEventListenerAbs().onDisconnected();
                    clearParameter();
        		}
        	}else{
        		isConnectSuccess = false;
        	}
        }
    }
    
    /**
     * Repeatedly inventories one tag, reads the requested bank from that tag using its PC+EPC as
     * filter, applies the mask, and reports onReadTagData with the data first and the PC+EPC
     * second.
     */
    class ReadDataThread extends Thread
    {
        /**
         * Setting the flag when the thread is created overrides any earlier stop, so the thread
         * runs until the next stopInventoryAbs or clearParameter.
         */
        public ReadDataThread(){threadReadFlag = true;}
        
        /**
         * The lock is the thread object itself, not the wrapper, so it does not serialise with
         * stopInventoryAbs.
         */
        public synchronized void run() {
            while(threadReadFlag) {
                // When no tag is found the loop starts again at once, with no pause.
                UHFTAGInfo info = inventorySingleTagSR7();
                if(info != null)
                {
                    String _readData = changeToUpperLower(info.getPc() + info.getEPC());
                    // The tag is marked as seen before its data is read. A tag whose read fails or
                    // fails the mask is therefore not tried again while no-repeat is on.
                    if(isNoRepeatAbs())
                    {
                        if(mReadTagArray.contains(_readData))
                            continue;
                        else
                            mReadTagArray.add(_readData);
                    }
                    String  _readData_show;
                    
                    int     _readBnk;
                    switch(maccessParam.getMemoryBank()){
                        case TID:
                            _readBnk = 2;
                            break;
                        case USER:
                            _readBnk = 3;
                            break;
                        case RESERVED:
                            _readBnk = 0;
                            break;
                        default:
                            _readBnk = 1;
                            break;
                    }
                    int     _readOfst = maccessParam.getWordOffset();
                    int     _readCnt = maccessParam.getWordCount();

                    // The caller's access password is used for the data read and also for the
                    // mask-bank read below, unlike the write, lock and kill paths, which read the
                    // mask bank with PWD_Default.
                    String  _readPwd = String.format("%1$08x", maccessParam.getPassword());

                    int     _filterBnk = 1;
                    int     _filterOfst = 16;
                    // The bit count comes from the case-adjusted PC+EPC length. For example, 28
                    // hex characters give 112 bits.
                    int     _filterCnt = _readData.length()/4*16;

                    _readData_show = readDataSR7(_readPwd , _filterBnk , _filterOfst, _filterCnt, _readData , _readBnk , _readOfst, _readCnt);
                    
                    // A failed read skips the tag without an event.
                    if(_readData_show == null)
                    {
                        continue;
                    }

                    if(_readData_show != null)
                    {
                        if ( mFilterFlag == true )
                        {
                            int filterBnk;
                            switch(mMemoryBank){
                                case TID:
                                    filterBnk = 2;
                                    break;
                                case USER:
                                    filterBnk = 3;
                                    break;
                                case RESERVED:
                                    filterBnk = 0;
                                    break;
                                default:
                                    filterBnk = 1;
                                    break;
                            }
                        	
                            String _readData_check = readDataSR7(_readPwd, 1, _filterOfst, _filterCnt, _readData, filterBnk, 0, (mMaskOffset + mMaskBits + 15)/16);
                            if(_readData_check != null){
                                switch(mMemoryBank){
                                    case TID:
                                        info.setTid(_readData_check);
                                        break;
                                    case USER:
                                        info.setUser(_readData_check);
                                        break;
                                    case RESERVED:
                                        info.setReserved(_readData_check);
                                        break;
                                }
                            }
                            if( !checkMask(info) )
                            {
                                continue;
                            }
                        }

                        // Both strings pass through changeToUpperLower. The PC+EPC has already
                        // been converted above, so only the read data changes here.
                        getDotrEventListenerAbs().onReadTagData( changeToUpperLower(_readData_show), changeToUpperLower(_readData));

                    }
                }
            }
            // Clears the seen list on exit, so the next read starts with no tags marked.
            mReadTagArray = new ArrayList<String>();
        }
    }

    /**
     * Drains the SDK's inventory buffer, filters each tag with checkMask against the data the
     * current inventory mode returns, applies no-repeat, appends report fields and raises
     * onInventoryEPC.
     */
    class ReadTagThread extends Thread
    {
        public ReadTagThread(){threadReadFlag = true;}

        public synchronized void run() {
            while(threadReadFlag) {
                List<UHFTAGInfo> list = readTagFromBufferListSR7();
                // An empty poll loops straight back, with no pause.
                if(list == null)
                {
                    continue;
                }
                for(UHFTAGInfo info: list)
                {
                    String CntValue = changeToUpperLower(info.getPc()+info.getEPC());
                    Log.d("ContentValues", "[PC]:" + info.getPc() + "[EPC]:" + info.getEPC() + "[TID]:" + info.getTid() + "[USER]:" + info.getUser() + "[Reserved]:" + info.getReserved() + "[RSSI]:" + info.getRssi());
                    if( mFilterFlag )
                    {
                        if( !checkMask(info) )
                        {
                            continue;
                        }
                    }

                    // Tags are compared by case-adjusted PC+EPC before any report field is added,
                    // so changing TIME or RSSI values do not defeat the repeat check.
                    if(isNoRepeatAbs())
                    {
                        if(mReadTagArray.contains(CntValue))
                            continue;
                        else
                            mReadTagArray.add(CntValue);
                    }

                    // Fields are appended in a fixed order: TIME, RSSI, CH, TEMP, PH. With time
                    // and RSSI on, a tag reads "PCEPC,TIME=<ms>,RSSI=<value>".
                    if(mReportTime == true)
                        CntValue += ",TIME=" + System.currentTimeMillis();
                    if(mReportRSSI == true){
                        CntValue += ",RSSI=" + info.getRssi();
                    }
                    if(mReportChannel == true)
                        CntValue += ",CH=" + UnKnown_Status;
                    if(mReportTemp == true)
                        CntValue += ",TEMP=" + mtemp;
                    if(mReportPhase == true)
                        CntValue += ",PH=" + UnKnown_Status;
                    // The second conversion changes only the first field, which is already
                    // converted, so the appended fields keep their case.
                    getDotrEventListenerAbs().onInventoryEPC(changeToUpperLower(CntValue));
                }
            }
            // Clears the seen list when the loop ends, so a later inventory reports every tag
            // again.
            mReadTagArray = new ArrayList<String>();
        }
    }
}
