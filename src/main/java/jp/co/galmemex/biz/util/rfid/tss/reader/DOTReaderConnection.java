/*
 * Wraps a Bluetooth UHF RFID reader, driven through TssRfidUtill, behind the ReaderConnection
 * interface, and turns the reader's callbacks into calls on the scan and reader-state listeners.
 * The constructor finds the target device, posts the connect step to the main looper and blocks
 * until that step records success or failure. Inventory, read, write, lock and kill all pass the
 * mask mode left by the last setTagAccessMask, until clearMask resets it. writeTag waits for its
 * result by polling m_writeState, which the onWriteTagData callback advances. Every listener
 * notification in the class is posted to the main looper rather than made on the callback thread.
 */
package jp.co.galmemex.biz.util.rfid.tss.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnBuzzerVolume;
import jp.co.ralnelia.uhfrfid.dotr_android.EnChannel;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.EnSession;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagAccessFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagLockFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.OnDotrEventListener;
import jp.co.ralnelia.uhfrfid.dotr_android.TagAccessParameter;
import jp.co.ralnelia.uhfrfid.tssrfid.TssRfidUtill;

/**
 * Registers itself as the reader's OnDotrEventListener in the constructor's connect step and
 * unregisters in dispose, so the callback methods at the end of the class only fire between those
 * two points.
 */
public class DOTReaderConnection implements ReaderConnection, OnDotrEventListener {

    /**
     * WRITE_WAIT is set just before a device write, and onWriteTagData moves it to WRITE_SUCCESS
     * or WRITE_FAILURE. WRITE_TIMEOUT is only used inside writeTag, when 5 seconds pass without
     * either result.
     */
    public static final int WRITE_WAIT = -1;
    public static final int WRITE_SUCCESS = 0;
    public static final int WRITE_TIMEOUT = 1;
    public static final int WRITE_FAILURE = 2;


    /**
     * Passed to every inventory, read, write, lock and kill call. setTagAccessMask switches it to
     * SelectMask, and only clearMask sets it back to None.
     */
    private EnMaskFlag	mMaskMode = EnMaskFlag.None;
    /**
     * When true, the tag callbacks try to turn the EPC into a Tag object. Only the SGTIN96 header
     * is decoded; any other header yields null.
     */
    private boolean m_isTagDecode = false;

    /**
     * Tracks the constructor's connect step: READY before it starts, WAIT while the posted connect
     * task is pending, then FAILURE or SUCCESS as set by that task.
     */
    public static int CONNECTION_STATE_WAIT = 0;
    public static int CONNECTION_STATE_FAILURE = 1;
    public static int CONNECTION_STATE_SUCCESS = 2;
    public static int CONNECTION_STATE_READY = -1;

    private final Context mContext;
    /**
     * All listener calls go through this main-looper handler, so listeners run on the main thread
     * whatever thread the reader callback arrived on.
     */
    private final Handler mHandlerForListener = new Handler(Looper.getMainLooper());
    private final Handler mHandlerForToast;
    /**
     * Either a MAC address in colon form or a regular expression matched against bonded device
     * names. A null value leaves both the address and the name below null.
     */
    private final String mDeviceNamePattern;
    private String mDeviceMacAddress = null;
    private String mDeviceName = null;
    private final OnReaderStateChangedListener mReaderStateChangedListener;
    private final OnScanStateChangedListener mScanListener;
    /**
     * Atomic because the constructor polls it while the main-looper task writes it.
     */
    private AtomicInteger mConnectionState = new AtomicInteger(CONNECTION_STATE_READY);
    /**
     * Written by onWriteTagData on the reader's callback thread and polled by writeTag on the
     * caller's thread, which is why it is atomic.
     */
    public AtomicInteger m_writeState = new AtomicInteger(WRITE_WAIT);

    /**
     * Created inside the posted connect task and set back to null by dispose.
     */
    private TssRfidUtill mDotrUtil;

    /**
     * Blocks the calling thread until the reader has connected or failed. On failure it throws
     * DeviceOperationException with ERR003.
     */
    public DOTReaderConnection(Context context, String targetDeviceNamePattern, OnReaderStateChangedListener readerStateChangedListener, OnScanStateChangedListener scanListener) {

        mContext = context;
        mHandlerForToast = new Handler(context.getMainLooper());
        mDeviceNamePattern = targetDeviceNamePattern;
        mReaderStateChangedListener = readerStateChangedListener;
        mScanListener = scanListener;

        final String TAG = "DOTReaderConnection";

        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Finding));

        if(mDeviceNamePattern != null) {
            Log.d(TAG, "target device pattern : " + mDeviceNamePattern);
            // Twelve hex digits in six colon-separated pairs are used directly as the address. In
            // that case no bonded-device lookup happens and the device name stays null.
            if(mDeviceNamePattern.matches("[0-9a-fA-F][0-9a-fA-F](:[0-9a-fA-F][0-9a-fA-F]){5}")) {
                mDeviceMacAddress = mDeviceNamePattern;
            } else {
                final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                final Set<BluetoothDevice> deviceSet = bluetoothManager.getAdapter().getBondedDevices();

                Pattern deviceNamePattern = null;
                try {
                    deviceNamePattern = Pattern.compile(mDeviceNamePattern); // 正規表現を使って名前の一致を確認するパターン
                } catch(PatternSyntaxException e) {
                    // 正規表現のパターンとして使えないので無視
                }

                // An invalid expression leaves deviceNamePattern null, so no bonded device is
                // matched and the address stays null.
                if(deviceNamePattern != null) {
                    // Every bonded device whose whole name matches is visited. When several match,
                    // the last one in the set's iteration order is kept.
                    for (BluetoothDevice device : deviceSet) {
                        String deviceName = device.getName();
                        if (deviceName != null && deviceNamePattern.matcher(deviceName).matches()) {
                            mDeviceMacAddress = device.getAddress();
                            mDeviceName = deviceName;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "target device address : " + (mDeviceMacAddress != null ? mDeviceMacAddress : "null"));
        Log.d(TAG, "target device name : " + (mDeviceName != null ? mDeviceName: "null"));

        // Set before posting, so the wait loop below cannot see a terminal state from before the
        // task has run.
        mConnectionState.set(CONNECTION_STATE_WAIT);

        // The reader object is created and connected on the main looper. The outcome is published
        // only through mConnectionState, which the loop below waits on.
        mHandlerForListener.post(
                () -> {
                    mDotrUtil = new TssRfidUtill();
                    mDotrUtil.setOnDotrEventListener(DOTReaderConnection.this);
                    // The name passed here is null when a MAC address was given directly or when
                    // no bonded name matched.
                    mDotrUtil.initReader(mContext, this.mDeviceName);

                    // On failure, Disconnected is posted after the earlier Finding, and FAILURE
                    // ends the constructor's wait with ERR003.
                    if(!mDotrUtil.connect(mDeviceMacAddress)) {
                        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                        mConnectionState.set(CONNECTION_STATE_FAILURE);
                    } else {
                        mConnectionState.set(CONNECTION_STATE_SUCCESS);
                        // Report mode is configured only after a successful connect.
                        mDotrUtil.setInventoryReportMode(true, true);
                    }
                }
        );

        // object enable
        while(mConnectionState.get() == CONNECTION_STATE_WAIT) {
            // wait
            try {
                // Polls in 100 ms steps. An interrupt ends construction with a RuntimeException
                // wrapping it.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if(mConnectionState.get() == CONNECTION_STATE_FAILURE) {
            // 初期化に失敗しているのでエラー
            throw new DeviceOperationException(mContext.getString(R.string.ERR003));
        }
    }

    /**
     * Selects the target by its EPC, using a mask on the EPC bank from offset 32 with four bits
     * per hex digit, then kills it with the hex kill password. For example, a 24-digit EPC gives a
     * 96-bit mask, and password "1A2B" parses to 6699.
     */
    public void killTag(String uii, String password) {
        if(password.equals(""))
            password = "0";
        long pswd = 0;
        try {
            // Parsing as unsigned accepts the full 32-bit range, so "FFFFFFFF" becomes 4294967295.
            // Nine or more digits, or non-hex text, raise NumberFormatException, which is reported
            // as ERR005.
            pswd = Integer.toUnsignedLong(Integer.parseUnsignedInt(password, 16));
            if(pswd < 0)
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        } catch (NumberFormatException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // The mask set here stays active for later operations until clearMask is called.
        this.setTagAccessMask(1, 32, uii.length()*4, uii);
        mDotrUtil.killTag(pswd, true, mMaskMode, 0);
    }

    /**
     * Only callbacks that arrive after this call see the new setting.
     */
    public void setTagDecode(boolean isDecode) {
        m_isTagDecode = isDecode;
    }
    /**
     * Stops the reader first so no more reports arrive, then disconnects and posts Disconnected
     * only if the reader still reports being connected. The listener is detached and the reader
     * dropped, so a second call finds mDotrUtil null and does nothing.
     */
    @Override
    public void dispose() {
        // レポートが来ないように
        if(mDotrUtil != null) {
            mDotrUtil.stop();
            if(mDotrUtil.isConnect()) {
                mDotrUtil.disconnect();
                mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
            }
            mDotrUtil.setOnDotrEventListener(null);
            mDotrUtil = null;
        }
    }

    public void clearAccessEPCList() {
        mDotrUtil.clearAccessEPCList();
    }

    /**
     * Starts an inventory with the current mask mode. Results arrive later through onInventoryEPC.
     */
    public void inventoryTag() {
        mDotrUtil.inventoryTag(false, mMaskMode, 0);
    }

    public boolean isNoRepeat() {
        return mDotrUtil.isNoRepeat();
    }

    /**
     * type picks the bank (0 RESERVED, 1 EPC, 2 TID, 3 USER), and offset and size are word counts,
     * negatives rejected. This only starts the read; the data arrives through onReadTagData, which
     * hands it to onTagScanned.
     */
    public void readTag(int type, int offset, int size, String password) {
        TagAccessParameter memoryParam = new TagAccessParameter();
        EnMemoryBank enMemoryBank;
        long pswd = 0;

        if(offset < 0)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        if(size < 0)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));

        // Password is a hex string of up to 32 bits and an empty string means 0. A non-hex or
        // negative string, or one over 32 bits, is rejected with ERR005.
        if(password.equals(""))
            password = "0";
        try {
            pswd = Integer.toUnsignedLong(Integer.parseUnsignedInt(password, 16));
            if(pswd < 0) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }
        } catch (NumberFormatException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // writeTag and setTagAccessMask use the same type-to-bank mapping. Any other type is
        // ERR005.
        switch(type) {
            case 0:
                enMemoryBank = EnMemoryBank.RESERVED;
                break;
            case 1:
                enMemoryBank = EnMemoryBank.EPC;
                break;
            case 2:
                enMemoryBank = EnMemoryBank.TID;
                break;
            case 3:
                enMemoryBank = EnMemoryBank.USER;
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        memoryParam.setMemoryBank(enMemoryBank);
        memoryParam.setWordOffset(offset);
        memoryParam.setWordCount(size);
        memoryParam.setPassword(pswd);
        // Uses whatever mask mode the last setTagAccessMask or clearMask left in place.
        mDotrUtil.readTag(memoryParam, false, mMaskMode, 0);
    }

    /**
     * Writes data to the chosen bank of the tag whose EPC equals combineMask, then waits up to 5
     * seconds for the outcome. It returns normally on success, throws ERR008 on timeout and ERR007
     * when the reader replies with an error.
     */
    public void writeTag(int type, int offset, byte[] data, String combineMask, String password) {
        TagAccessParameter memoryParam = new TagAccessParameter();
        EnMemoryBank enMemoryBank;
        long pswd = 0;


        if(offset < 0)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));

        if(password.equals(""))
            password = "0";
        try {
            pswd = Integer.toUnsignedLong(Integer.parseUnsignedInt(password, 16));
            if(pswd < 0) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }
        } catch (NumberFormatException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        switch(type) {
            case 0:
                enMemoryBank = EnMemoryBank.RESERVED;
                break;
            case 1:
                enMemoryBank = EnMemoryBank.EPC;
                break;
            case 2:
                enMemoryBank = EnMemoryBank.TID;
                break;
            case 3:
                enMemoryBank = EnMemoryBank.USER;
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        memoryParam.setMemoryBank(enMemoryBank);
        memoryParam.setWordOffset(offset);
        // The byte count is halved to give 16-bit words, so 4 bytes write 2 words. Integer
        // division means 5 bytes also give 2 words.
        memoryParam.setWordCount(data.length / 2);
        memoryParam.setPassword(pswd);

        // The reader receives the payload as a hex string built from the bytes.
        String dataString = BinaryConverter.toHexString(data);

        // mask the write target by its EPC (EPC bank, offset 32bit)
        m_writeState.set(WRITE_WAIT);

        // The mask length is four bits per hex digit of combineMask, as setTagAccessMask requires;
        // for example, 24 digits give 96 bits. The call also leaves the mask mode at SelectMask
        // for the write below.
        this.setTagAccessMask(1, 32, combineMask.length()*4, combineMask);
        // The start time is taken before the write is issued, so the 5000 ms limit also covers the
        // device call itself.
        long startTime =  SystemClock.elapsedRealtime();
        mDotrUtil.writeTag(memoryParam, dataString, true, mMaskMode, 0);
        int finish = WRITE_SUCCESS;
        // Polls every 100 ms. The loop ends as soon as the callback has stored success or failure,
        // or once the elapsed time passes 5000 ms.
        while(true) {
            if((m_writeState.get() == WRITE_SUCCESS) || (m_writeState.get() == WRITE_FAILURE)) {
                break;
            }
            long nowTime =  SystemClock.elapsedRealtime();
            if(nowTime > startTime +5000 /* for 5 seconds timeout */) {
                finish = WRITE_TIMEOUT;
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // The reader is stopped in every outcome before the result is turned into an exception.
        stop();

        if(finish == WRITE_TIMEOUT) {
            // timeout
            throw new DeviceOperationException(mContext.getString(R.string.ERR008));
        }
        // The timeout check runs first, so a result that lands after the deadline is still
        // reported as ERR008.
        if(m_writeState.get() == WRITE_FAILURE) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        return;
    }

    /**
     * Maps type bits to one lock flag (0x01 kill password, 0x02 access password, 0x10 EPC, 0x20
     * TID, 0x40 USER), where lock_state 1 locks and 0 unlocks. Only one flag is sent, so the last
     * matching check wins: type 0x12 with lock_state 1 gives EPCLock. With none of these bits set,
     * the default EPCUnlock is sent.
     */
    public void lockTag(int type, int lock_state, String mask, String accessPassword) {

        EnTagLockFlag lockType = EnTagLockFlag.EPCUnlock;

        if((lock_state != 0) && (lock_state != 1))
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));

        if((type & 0x01) != 0) {
            if(lock_state == 0)
                lockType = EnTagLockFlag.KillPwdUnlock;
            else
                lockType = EnTagLockFlag.KillPwdLock;
        }
        if((type & 0x02) != 0) {
            if(lock_state == 0)
                lockType = EnTagLockFlag.AccessPwdUnlock;
            else
                lockType = EnTagLockFlag.AccessPwdLock;
        }
        if((type & 0x10) != 0) {
            if(lock_state == 0)
                lockType = EnTagLockFlag.EPCUnlock;
            else
                lockType = EnTagLockFlag.EPCLock;
        }
        if((type & 0x20) != 0) {
            if(lock_state == 0)
                lockType = EnTagLockFlag.TIDUnlock;
            else
                lockType = EnTagLockFlag.TIDLock;
        }
        if((type & 0x40) != 0) {
            if(lock_state == 0)
                lockType = EnTagLockFlag.USERUnlock;
            else
                lockType = EnTagLockFlag.USERLock;
        }

        // An empty access password means 0. Otherwise the text is parsed as unsigned 32-bit hex,
        // and anything unparsable is ERR005.
        if(accessPassword.equals(""))
            accessPassword = "0";
        long passwaord = 0;
        try {
            passwaord = Integer.toUnsignedLong(Integer.parseUnsignedInt(accessPassword, 16));
            if(passwaord < 0)
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        } catch (NumberFormatException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // Sent with the current mask mode, so the tag addressed is the one selected by the last
        // setTagAccessMask.
        mDotrUtil.lockTagMemory(passwaord, true, mMaskMode, 0, lockType);
    }

    public void setNoRepeat(boolean noRepeat) {
        mDotrUtil.setNoRepeat(noRepeat);
    }

    /**
     * writeTag and dispose also call this to halt the reader.
     */
    public void stop() {
        mDotrUtil.stop();
    }

    /**
     * Chooses which tag later operations address. value is a hex string, and maskLength must equal
     * four bits per digit, so "E2001234" needs 32. Bad arguments throw ERR005, a rejection by the
     * reader throws ERR006, and otherwise the method returns true.
     */
    public boolean setTagAccessMask(int type, int offset, int maskLength, String value) {

        EnMemoryBank enMemoryBank;

        if(offset < 0)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        if(maskLength < 0)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));

        if(maskLength != value.length()*4)
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));

        switch(type) {
            case 0:
                enMemoryBank = EnMemoryBank.RESERVED;
                break;
            case 1:
                enMemoryBank = EnMemoryBank.EPC;
                break;
            case 2:
                enMemoryBank = EnMemoryBank.TID;
                break;
            case 3:
                enMemoryBank = EnMemoryBank.USER;
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // The mode is switched before the device call. It stays SelectMask for inventory, read,
        // write, lock and kill until clearMask.
        mMaskMode = EnMaskFlag.SelectMask;
        if(!mDotrUtil.setTagAccessMask(enMemoryBank, offset, maskLength, BinaryConverter.toBytes(value)))
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        return true;
    }

    /**
     * Only the local mode is reset. Later operations pass None instead of SelectMask.
     */
    public void clearMask() {
        mMaskMode = EnMaskFlag.None;
    }

    /**
     * Accepts 0 to 30 inclusive and passes the value unchanged.
     */
    public boolean setQValue(int value) {
        if(value < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if(value > 30) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        return mDotrUtil.setQValue(value);
    }

    public int getQValue() {
        return mDotrUtil.getQValue();
    }

    /**
     * With a reader maximum of 25, a value of 30 is capped to 25 and sends 0 to the reader, while
     * a value of 10 sends 15.
     */
    public boolean setRadioPower(int value) {
        int tempValue = value;

        if(value < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if(value > 30) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        if(value > mDotrUtil.getMaxRadioPower())
            tempValue = mDotrUtil.getMaxRadioPower();

        // the device value is reversed: maximum power minus the requested value
        return mDotrUtil.setRadioPower(mDotrUtil.getMaxRadioPower() - tempValue);
    }

    /**
     * Returns the reader's value as is. The subtraction applied in setRadioPower is not reversed
     * here.
     */
    public int getRadioPower() {

        return mDotrUtil.getRadioPower();
    }

    /**
     * value is a channel bit set, expanded by convertChannelsToArray before it is sent.
     */
    public boolean setRadioChannel(int value) {
        EnChannel[] enChannel;

        enChannel = convertChannelsToArray(value);

        return mDotrUtil.setRadioChannel(enChannel);
    }

    /**
     * Reads the reader's channel list and packs it back into the same bit set.
     */
    public int getRadioChannel() {
        EnChannel[] enChannel;
        enChannel = mDotrUtil.getRadioChannel();
        return convertChannelsFromArray(enChannel);
    }

    /**
     * Accepts 40 to 400 inclusive and passes the value unchanged as the transmit cycle.
     */
    public boolean setTxTime(int value) {
        if(value < 40) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if(value > 400) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        return mDotrUtil.setTxCycle(value);
    }

    public int getTxTime() {
        return mDotrUtil.getTxCycle();
    }

    /**
     * 100 maps to High, 50 to 99 to Low, and 0 to 49 to Mute. Anything else, including values over
     * 100, is ERR005.
     */
    public boolean setBuzzerVolume(int value, boolean useVibration) {

        if(value == 100)
            return mDotrUtil.setBuzzerVolume(EnBuzzerVolume.High, useVibration);
        else if((value >= 50) && (value < 100))
            return mDotrUtil.setBuzzerVolume(EnBuzzerVolume.Low, useVibration);
        else if((value >= 0) && (value < 50))
            return mDotrUtil.setBuzzerVolume(EnBuzzerVolume.Mute, useVibration);
        else
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
    }

    /**
     * Maps back to 100, 50 or 0, so setting 75 and then reading returns 50. Any value other than
     * High and Low reads as 0.
     */
    public int getBuzzerVolume() {
        EnBuzzerVolume buzzerVolume = mDotrUtil.getBuzzerVolume();
        if(buzzerVolume == EnBuzzerVolume.High)
            return 100;
        else if(buzzerVolume == EnBuzzerVolume.Low)
            return 50;
        else
            return 0;
    }

    /**
     * Flag 0 sets FlagA, 1 sets FlagB and 2 sets both.
     */
    public void setTagAccessFlag(int flag) {
        switch(flag) {
            case 0:
                mDotrUtil.setTagAccessFlag(EnTagAccessFlag.FlagA);
                break;
            case 1:
                mDotrUtil.setTagAccessFlag(EnTagAccessFlag.FlagB);
                break;
            case 2:
                mDotrUtil.setTagAccessFlag(EnTagAccessFlag.FlagAandB);
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
    }

    /**
     * Session 0 is paired with both flags, while sessions 1 to 3 use FlagA only. The flag is set
     * before the session, and an unknown value throws before either call.
     */
    public void setSessionFlag(int flag) {
        switch(flag) {
            case 0:
                setTagAccessFlag(2);
                mDotrUtil.setSession(EnSession.Session0);
                break;
            case 1:
                setTagAccessFlag(0);
                mDotrUtil.setSession(EnSession.Session1);
                break;
            case 2:
                setTagAccessFlag(0);
                mDotrUtil.setSession(EnSession.Session2);
                break;
            case 3:
                setTagAccessFlag(0);
                mDotrUtil.setSession(EnSession.Session3);
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
    }

    /**
     * Returns -1 when the reader reports a session outside 0 to 3.
     */
    public int getSessionFlag() {
        EnSession session = mDotrUtil.getSession();
        if(session == EnSession.Session0)
            return 0;
        else if(session == EnSession.Session1)
            return 1;
        else if(session == EnSession.Session2)
            return 2;
        else if(session == EnSession.Session3)
            return 3;
        else
            return -1;
    }

    /**
     * A reading of -1 passes through unchanged. Other readings are clamped to 0..100, so 120
     * becomes 100 and -5 becomes 0.
     */
    public int getBatteryLevel() {
        int batteryLevel = mDotrUtil.getBatteryLevel();
        if(batteryLevel == -1) {
            return -1;
        } else {
            return Math.max(0, Math.min(100, batteryLevel));
        }
    }



    /**
     * Each recognised channel sets one bit: Ch05, Ch11, Ch17 and Ch23 use 0x01 to 0x08, Ch24 to
     * Ch38 use bits 4 to 18, ALL uses 0x1000000 and None uses 0x10000000. Repeats OR into the same
     * bit, other values add nothing and an empty array gives 0. For example, [Ch05, Ch17] gives
     * 0x05.
     */
    public static int convertChannelsFromArray(EnChannel[] channel) {
        int bitFlag = 0x00;

        for(int i = 0; i < channel.length; i++) {
            if(channel[i] ==  EnChannel.Ch05)
                bitFlag |= 0x01;
            else if(channel[i] ==  EnChannel.Ch11)
                bitFlag |= 0x02;
            else if(channel[i] ==  EnChannel.Ch17)
                bitFlag |= 0x04;
            else if(channel[i] ==  EnChannel.Ch23)
                bitFlag |= 0x08;
            else if(channel[i] ==  EnChannel.Ch24)
                bitFlag |= 0x10;
            else if(channel[i] ==  EnChannel.Ch25)
                bitFlag |= 0x20;
            else if(channel[i] ==  EnChannel.Ch26)
                bitFlag |= 0x40;
            else if(channel[i] ==  EnChannel.Ch27)
                bitFlag |= 0x80;
            else if(channel[i] ==  EnChannel.Ch28)
                bitFlag |= 0x100;
            else if(channel[i] ==  EnChannel.Ch29)
                bitFlag |= 0x200;
            else if(channel[i] ==  EnChannel.Ch30)
                bitFlag |= 0x400;
            else if(channel[i] ==  EnChannel.Ch31)
                bitFlag |= 0x800;
            else if(channel[i] ==  EnChannel.Ch32)
                bitFlag |= 0x1000;
            else if(channel[i] ==  EnChannel.Ch33)
                bitFlag |= 0x2000;
            else if(channel[i] ==  EnChannel.Ch34)
                bitFlag |= 0x4000;
            else if(channel[i] ==  EnChannel.Ch35)
                bitFlag |= 0x8000;
            else if(channel[i] ==  EnChannel.Ch36)
                bitFlag |= 0x10000;
            else if(channel[i] ==  EnChannel.Ch37)
                bitFlag |= 0x20000;
            else if(channel[i] ==  EnChannel.Ch38)
                bitFlag |= 0x40000;
            else if(channel[i] ==  EnChannel.ALL)
                bitFlag |= 0x1000000;
            else if(channel[i] ==  EnChannel.None)
                bitFlag |= 0x10000000;
        }

        return bitFlag;
    }
    /**
     * Does the reverse of convertChannelsFromArray and lists channels in ascending bit order. Bits
     * outside the table are ignored, so 0x05 gives [Ch05, Ch17] and 0 gives an empty array.
     */
    public static EnChannel[] convertChannelsToArray(int channel) {
        ArrayList<EnChannel>  enChannel = new ArrayList<EnChannel>();

        if((channel & 0x01) != 0)
            enChannel.add(EnChannel.Ch05);
        if((channel & 0x02) != 0)
            enChannel.add(EnChannel.Ch11);
        if((channel & 0x04) != 0)
            enChannel.add(EnChannel.Ch17);
        if((channel & 0x08) != 0)
            enChannel.add(EnChannel.Ch23);
        if((channel & 0x10) != 0)
            enChannel.add(EnChannel.Ch24);
        if((channel & 0x20) != 0)
            enChannel.add(EnChannel.Ch25);
        if((channel & 0x40) != 0)
            enChannel.add(EnChannel.Ch26);
        if((channel & 0x80) != 0)
            enChannel.add(EnChannel.Ch27);
        if((channel & 0x100) != 0)
            enChannel.add(EnChannel.Ch28);
        if((channel & 0x200) != 0)
            enChannel.add(EnChannel.Ch29);
        if((channel & 0x400) != 0)
            enChannel.add(EnChannel.Ch30);
        if((channel & 0x800) != 0)
            enChannel.add(EnChannel.Ch31);
        if((channel & 0x1000) != 0)
            enChannel.add(EnChannel.Ch32);
        if((channel & 0x2000) != 0)
            enChannel.add(EnChannel.Ch33);
        if((channel & 0x4000) != 0)
            enChannel.add(EnChannel.Ch34);
        if((channel & 0x8000) != 0)
            enChannel.add(EnChannel.Ch35);
        if((channel & 0x10000) != 0)
            enChannel.add(EnChannel.Ch36);
        if((channel & 0x20000) != 0)
            enChannel.add(EnChannel.Ch37);
        if((channel & 0x40000) != 0)
            enChannel.add(EnChannel.Ch38);
        if((channel & 0x1000000) != 0)
            enChannel.add(EnChannel.ALL);
        if((channel & 0x10000000) != 0)
            enChannel.add(EnChannel.None);

        return enChannel.toArray(new EnChannel[enChannel.size()]);
    }

    /**
     * Splits a comma-separated record: the first field is the EPC, and the rest are key=value
     * pairs. TIME fills unixtime, while RSSI or s fill rssi, with the later pair winning; unknown
     * keys are ignored. For example, "3000E200,TIME=12345,RSSI=-60.5" gives epc "3000E200",
     * unixtime 12345 and rssi -60.5.
     */
    public static TagElementTSS parseRawTag(String data) {
        TagElementTSS tag = new TagElementTSS();

        // 最初はタグID、それ以降はタグID以外
        String[] split = data.split(",");
        if(split.length >= 1) {
            tag.epc = split[0];
        }
        for(int i = 1;i< split.length;i++) {
            String[] subSplit = split[i].split("=");

            if("TIME".equals(subSplit[0])) {
                tag.unixtime = Long.parseLong(subSplit[1]);
            }
            if("RSSI".equals(subSplit[0])) {
                tag.rssi = Float.parseFloat(subSplit[1]);
            }
            if("s".equals(subSplit[0])) {
                tag.rssi = Float.parseFloat(subSplit[1]);
            }
        }

        return tag;
    }

    /**
     * タグ情報 <br>
     *
     */
    public static class TagElementTSS {
        /** 時刻. Left null when the record has no TIME field. */
        public Long unixtime;
        /**
         * The first record field as it stands. The callbacks strip its first four characters
         * before reporting it.
         */
        public String epc;
        /**
         * Stays 0 when the record has no RSSI or s field.
         */
        public float rssi;
    }



    /**
     * Reports both the scanner event "Connected" and the Connected reader state.
     */
    @Override
    public void onConnected() {
        final String TAG = "DOTReaderConnection";
        Log.d(TAG, "Connected");
        mHandlerForListener.post(
                () -> {
                    mScanListener.onScannerEvent("Connected");
                    mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Connected);
                }
        );
    }

    /**
     * Only the scanner event is posted here. The Disconnected reader state comes from dispose,
     * onLinkLost or a failed connect in the constructor.
     */
    @Override
    public void onDisconnected() {
        final String TAG = "DOTReaderConnection";
        Log.d(TAG, "Disconnected");
        mHandlerForListener.post(
                () -> {
                    mScanListener.onScannerEvent("Disconnected");
                }
        );
    }

    @Override
    public void onLinkLost() {
        final String TAG = "DOTReaderConnection";
        Log.d(TAG, "LinkLost");
        mHandlerForListener.post(
                () -> {
                    mScanListener.onScannerEvent("LinkLost");
                    mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected);
                }
        );
    }

    /**
     * Posts the "TriggerChanged" event first, then the pressed state.
     */
    @Override
    public void onTriggerChaned(boolean isPressed) {
        final String TAG = "DOTReaderConnection";
        Log.d(TAG, "TriggerChaned - " + (isPressed ? "triggered" : "release "));
        mHandlerForListener.post(
                () -> {
                    mScanListener.onScannerEvent("TriggerChanged");
                    mScanListener.onScanTriggerStateChanged(isPressed);
                }
        );
    }

    /**
     * Records that are null, start with "ERR:", are shorter than 14 characters or have an empty
     * first field are dropped and only logged. The rest are parsed, optionally decoded and posted
     * to onTagScanned.
     */
    @Override
    public void onInventoryEPC(String epc) {
        final String TAG = "DOTReaderConnection";

        if(epc == null) {
            return;
        }
        if(epc.startsWith("ERR:")) {
            // エラーのときは直前のEPCが再度表示される場合がある、再表示されるのは望まない
            Log.w(TAG, "TagError - " + epc);
            return;
        }
        if(epc.length() < 14) {
            // エラーらしいけど、わからない、あまりに短すぎるので無視
            Log.w(TAG, "TagError - too short(" + epc.length());
            return;
        }

        TagElementTSS parsedTag = parseRawTag(epc);
        if(parsedTag.epc.equals("")) {
            // EPCがないのに取得できる・・？
            Log.w(TAG, "NoTag");
            return;
        }
        // The first four characters of the EPC field are not part of the reported EPC. The
        // remainder is what listeners receive and what gets decoded.
        String tagEpc = parsedTag.epc.substring(4);

        String extra = null;

        Tag fullTag;
        // A header needs at least two characters, so shorter EPCs are never decoded.
        if(!m_isTagDecode || (tagEpc.length() < 2)) {
            fullTag = null;
        } else {
            short header = Tag.getEpcHeader(tagEpc);
            switch (header) {
                case SGTIN96Tag.HEADER:
                    fullTag = SGTIN96Tag.parse(tagEpc);
                    break;
                default:
                    fullTag = null;
                    break;
            }
        }
        // Inventory results pass a null extra, unlike onReadTagData, which passes the epc
        // argument.
        mHandlerForListener.post(
                () -> mScanListener.onTagScanned(tagEpc, fullTag, extra, parsedTag.rssi)
        );
    }

    /**
     * Handles read results the same way as inventory results, but parses the data string and
     * forwards the epc argument to listeners as extra. Unlike onInventoryEPC, there are no null or
     * length checks here.
     */
    @Override
    public void onReadTagData(String epc, String data) {
        final String TAG = "DOTReaderConnection";

        if(data.startsWith("ERR:")) {
            // エラーのときは直前のEPCが再度表示される場合がある、再表示されるのは望まない
            Log.w(TAG, "TagError - " + data);
            return;
        }

        TagElementTSS parsedTag = parseRawTag(data);
        if(parsedTag.epc.equals("")) {
            // EPCがないのに取得できる・・？
            Log.w(TAG, "NoTag");
            return;
        }
        String tagEpc = parsedTag.epc.substring(4);

        Tag fullTag = null;

        if(!m_isTagDecode || (tagEpc.length() < 2)) {
            fullTag = null;
        } else {
            short header = Tag.getEpcHeader(tagEpc);
            switch (header) {
                case SGTIN96Tag.HEADER:
                    fullTag = SGTIN96Tag.parse(tagEpc);
                    break;
                default:
                    fullTag = null;
                    break;
            }
        }
        // The copy exists because the lambda needs an effectively final variable, and fullTag is
        // assigned more than once.
        Tag finalFullTag = fullTag;
        mHandlerForListener.post(
                () -> mScanListener.onTagScanned(tagEpc, finalFullTag, epc, parsedTag.rssi)
        );
    }

    /**
     * Within this class, only this callback and writeTag's reset write m_writeState. Any reply not
     * starting with "ERR:" counts as success.
     */
    @Override
    public void onWriteTagData(String data) {

        if(data.startsWith("ERR:")) {
            m_writeState.set(WRITE_FAILURE);
        } else {
            m_writeState.set(WRITE_SUCCESS);
        }
    }

    /**
     * Barcode scans are ignored by this class.
     */
    @Override
    public void onScanCode(String barcode) {

    }

    @Override
    public void onUploadTagData(String data) {

    }

    /**
     * Only a generic event is posted; the reply data is not passed on.
     */
    @Override
    public void onTagMemoryLocked(String data) {
        mHandlerForListener.post(() -> mScanListener.onScannerEvent("TagMemoryLocked"));
    }

    /**
     * Left empty; trigger presses reach listeners through onTriggerChaned.
     */
    @Override
    public void onScanTriggerChanged(boolean isPressed) {

    }
}
