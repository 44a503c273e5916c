/*
 * Presents one RFID reader API over two back ends: the DOTR path in the inherited TssRfidService
 * methods and the SDK reader object returned by getmAbsSdkReader(). Most operations read the
 * reader kind held by that object at call time. CHAINWAY_SR7 goes to the object's Abs-suffixed
 * method, and any other kind, Unknown included, falls to the inherited method, so a kind change
 * redirects the next call with no other state to reset. The class also acts as the base's event
 * listener and forwards each callback to the caller's listener kept in the SDK reader, converting
 * EPC and tag data to the configured letter case on the way. initReader relies on a kind already
 * set on the SDK reader, and the constructor must run both base initialisers before any method
 * here touches getmAbsSdkReader().
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import android.content.Context;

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
import jp.co.ralnelia.uhfrfid.tssrfid.common.Constants;
import jp.co.ralnelia.uhfrfid.tssrfid.common.Convert;
import jp.co.ralnelia.uhfrfid.tssrfid.common.EnReaderKind;
import jp.co.ralnelia.uhfrfid.tssrfid.common.EnToUpperLower;

public class TssRfidUtill extends TssRfidService implements TssRfid, OnDotrEventListener
{
    /**
     * Runs both base initialisers here, so every later method can read getmAbsSdkReader(). The
     * DOTR side starts with bReset true, whereas initReader re-initialises it with false.
     */
    public TssRfidUtill(){
        super.initDOTR(true);
        super.initSdkWrapper();
    }

    /**
     * This getter and the setters up to setDefaultReturnStatus go straight to the SDK reader
     * without branching on the reader kind, so they reach it even while the DOTR path is the
     * active back end.
     */
    public Boolean getReaderNativeSetting(){
        return super.getmAbsSdkReader().getNativeSetting();
    }

    public void setReaderNativeSetting(Boolean value){
        super.getmAbsSdkReader().setNativeSetting(value);
    }

    public void setUSERAddress(Integer value){
        super.getmAbsSdkReader().setmUSERAddress(value);
    }

    public void setUSERDataLen(Integer value){
        super.getmAbsSdkReader().setmUSERDataLen(value);
    }

    /**
     * Stores deviceName on the SDK reader, then initialises only the back end chosen by the kind
     * already held there. SR7 gets the Android context, and any other kind re-runs the DOTR
     * initialiser with bReset false. A null context does neither and stores no device name.
     * Instead it sets the kind to Unknown, so later dispatching calls take the DOTR branch.
     */
    public void initReader(Context  mContext,String deviceName){

        if(mContext != null) {
            super.getmAbsSdkReader().setdeviceName(deviceName);
            switch (super.getmAbsSdkReader().getmReaderKind())
            {
                case CHAINWAY_SR7:
                    super.getmAbsSdkReader().initReader(mContext);
                    break;
                default:
                    // This resolves to this class's own initDOTR, which only hands bReset on to
                    // the base initialiser.
                    initDOTR(false);
                    break;
            }


        }else{
            super.getmAbsSdkReader().setmReaderKind(EnReaderKind.Unknown);
        }

    }

    /**
     * A public pass-through so callers can re-run the base DOTR initialiser, for example with true
     * to repeat the reset the constructor does.
     */
    public void initDOTR(boolean bReset)
    {
        super.initDOTR(bReset);
    }

    /**
     * The case chosen here only applies while setToUpperLowerFlag is true. With the flag off,
     * setTagAccessMask produces lowercase hex whatever this value is.
     */
    public void setToUpperLower(EnToUpperLower toUpperLower) {
        super.getmAbsSdkReader().setmToUpperLower(toUpperLower);
     }

    /**
     * Both this flag and the case value live on the SDK reader, which also performs the
     * changeToUpperLower conversion the callbacks below rely on.
     */
    public void setToUpperLowerFlag(boolean toUpperLowerFlag) {

        super.getmAbsSdkReader().setmToUpperLowerFlag(toUpperLowerFlag);
     }
    /**
     * Only handed to the SDK reader. Nothing in this class reads the value back.
     */
    public void setDefaultReturnStatus(Boolean defaultReturnStatus)
    {
        super.getmAbsSdkReader().setmDefaultReturnStatus(defaultReturnStatus);
    }

    /**
     * The flag comes from the back end the current kind selects: isNoRepeatAbs for SR7 and the
     * inherited flag otherwise. setNoRepeat below writes through the same choice.
     */
    public boolean isNoRepeat()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().isNoRepeatAbs();
                break;
            default:
                bRet = super.isNoRepeat();
                break;
        }
        return bRet;
    }

    public void setNoRepeat(boolean noRepeat)
    {
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                super.getmAbsSdkReader().setNoRepeatAbs(noRepeat);
                break;
            default:
                super.setNoRepeat(noRepeat);
                break;
        }
    }

    /**
     * The base reports to this object, not to the given listener, and to no one once that is
     * null. The caller's listener is stored in the SDK reader, and the callbacks below forward to it. Passing the listener
     * straight to the base would skip the case conversion.
     */
    public void setOnDotrEventListener(OnDotrEventListener listener)
    {
        super.setOnDotrEventListener(listener == null ? null : this);
        // The caller's listener is stored even when it is null, which replaces any earlier forward
        // target that the callbacks below read.
        super.getmAbsSdkReader().setOnDotrEventListenerAbs(listener);
    }
    /**
     * The MAC is stored on the SDK reader before the kind is checked, so it is recorded for both
     * paths. Any exception, whether from storing it or from either back end, is printed and turned
     * into false, so callers only ever see a boolean here.
     */
    public boolean connect(String macAddress)
    {
        boolean bRet;
        try{
            super.getmAbsSdkReader().setmDeviceMac(macAddress);
            switch (super.getmAbsSdkReader().getmReaderKind())
            {
                case CHAINWAY_SR7:
                    bRet = super.getmAbsSdkReader().connectAbs(macAddress);;
                    break;
                default:
                    bRet = super.connect(macAddress);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bRet = false;
        }
        return bRet;
    }

    /**
     * Unlike connect, this has no try block, so an exception from either back end reaches the
     * caller.
     */
    public boolean disconnect()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().disconnectAbs();;
                break;
            default:
                bRet = super.disconnect();
                break;
        }
        return bRet;
    }

    /**
     * The answer concerns the back end the current kind selects. After a kind change it queries
     * the newly selected side, not the one that was connected before.
     */
    public boolean isConnect()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().getConnectStatusAds();
                break;
            default:
                bRet = super.isConnect();
                break;
        }
        return bRet;
    }

    /**
     * filterFlag, maskFlag and qvalue are passed unchanged to either back end. No range check is
     * made in this class.
     */
    public boolean inventoryTag(boolean filterFlag, EnMaskFlag maskFlag, int qvalue)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().InventoryTagAbs(filterFlag, maskFlag, qvalue);
                break;
            default:
                bRet = super.inventoryTag(filterFlag, maskFlag, qvalue);
                break;
        }
        return bRet;
    }
    public boolean readTag(TagAccessParameter param, boolean filterFlag, EnMaskFlag maskFlag, int qvalue)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().readTagAbs(param, filterFlag, maskFlag, qvalue);
                break;
            default:
                bRet = super.readTag(param, filterFlag, maskFlag, qvalue);
                break;
        }
        return bRet;
    }

    /**
     * The data string goes through as the caller gave it. No hex case conversion is applied to it
     * here, unlike the mask in setTagAccessMask.
     */
    public boolean writeTag(TagAccessParameter param, String data, boolean filterFlag, EnMaskFlag maskFlag, int qvalue)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().writeTagAbs(param, data, filterFlag, maskFlag, qvalue);
                break;
            default:
                bRet = super.writeTag(param, data, filterFlag, maskFlag, qvalue);
                break;
        }
        return bRet;
    }

    /**
     * Builds a two-digit hex string for each mask byte. SR7 then receives that string, and DOTR
     * receives the bytes parsed back from it. Bytes format unsigned, so (byte)0xFF gives "ff" or
     * "FF" and never a minus sign. For example, with the flag true and a case other than LOWER,
     * {0x0A, (byte)0xFF} becomes "0AFF": SR7 gets "0AFF", and DOTR gets
     * Convert.asByteArray("0AFF"). A null buff throws NullPointerException in the loop before
     * either back end is called.
     */
    public boolean setTagAccessMask(EnMemoryBank memoryBank, int pointer, int length, byte[] buff)
    {
        boolean maskFlag = false;
        // Mask bytes as a hex string, cased as configured
        StringBuilder result = new StringBuilder();
        for (byte b : buff) {
            // Uppercase needs both the flag on and a case other than LOWER. The other two
            // combinations, flag off or case LOWER, give lowercase.
            if(super.getmAbsSdkReader().getmToUpperLowerFlag() == true){
                if(super.getmAbsSdkReader().getmToUpperLower() == EnToUpperLower.LOWER){
                    result.append(String.format("%02x", b));
                }else {
                    result.append(String.format("%02X", b));
                }
            }else
            {
                result.append(String.format("%02x", b));
            }

        }
        String mask = result.toString();
        // Empty input is replaced by "0000"; a one-byte mask {0xAB} is sent as "ab".
        if (mask.length() < 2){
            mask = Constants.Mask_Default;
        }
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                // The SR7 path takes the mask as text, and its boolean result is returned as is.
                maskFlag =super.getmAbsSdkReader().setFilterAbs(memoryBank, pointer, length, mask);
                break;
            default:
                // Parsing the hex back into bytes can throw. Any exception from that step or from
                // the base call makes the result false instead of reaching the caller.
                try {
                    maskFlag =super.setTagAccessMask(memoryBank, pointer, length, Convert.asByteArray(mask));
                }catch (Exception e)
                {
                    maskFlag =false;
                }
                break;
        }
        return maskFlag;
    }
    /**
     * This method and clearMemoryTag take the same two-way dispatch without a try block, so
     * exceptions from either back end propagate.
     */
    public boolean uploadMemoryTag()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().uploadMemoryTagAbs();
                break;
            default:
                bRet = super.uploadMemoryTag();
                break;
        }
        return bRet;
    }
    public boolean clearMemoryTag()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().clearMemoryTagAbs();
                break;
            default:
                bRet = super.clearMemoryTag();
                break;
        }
        return bRet;
    }
    /**
     * This stops RFID inventory. SR7 uses stopInventoryAbs here, while barcode scanning is ended
     * separately by stopScan.
     */
    public boolean stop()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().stopInventoryAbs();
                break;
            default:
                bRet = super.stop();
                break;
        }
        return bRet;
    }


    /**
     * On SR7 the call returns without invoking either back end, so it has no effect for that kind.
     */
    public void clearAccessEPCList()
    {
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                break;
            default:
                super.clearAccessEPCList();
                break;
        }
    }

    /**
     * forever is only passed on the DOTR path. The SR7 call receives the volume alone and silently
     * drops the flag.
     */
    public boolean setBuzzerVolume(EnBuzzerVolume buzzerVolume, boolean forever)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setBuzzerVolumeAbs(buzzerVolume);
                break;
            default:
                bRet = super.setBuzzerVolume(buzzerVolume, forever);
                break;
        }
        return bRet;
    }

    /**
     * As with the buzzer, forever reaches only the DOTR path. SR7 gets just the delay.
     */
    public boolean setPowerOffDelay(int powerOffDelay, boolean forever)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setPowerOffDelayAbs(powerOffDelay);
                break;
            default:
                bRet = super.setPowerOffDelay(powerOffDelay, forever);
                break;
        }
        return bRet;
    }

    /**
     * No range check happens in this class. getMaxRadioPower reads from the same back end
     * selection, so compare the two values only under one reader kind.
     */
    public boolean setRadioPower(int radioPower)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setRadioPowerAbs(radioPower);
                break;
            default:
                bRet = super.setRadioPower(radioPower);
                break;
        }
        return bRet;
    }
    /**
     * The varargs reach the back end as one array. Calling with no arguments passes a zero-length
     * array rather than null.
     */
    public boolean setRadioChannel(EnChannel... channel)
    {
        boolean bRet ;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setRadioChannelAbs(channel);
                break;
            default:
                bRet = super.setRadioChannel(channel);
                break;
        }
        return bRet;
    }

    public boolean setRadioChannel950(EnChannel950... channel)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setRadioChannel950Abs(channel);
                break;
            default:
                bRet = super.setRadioChannel950(channel);
                break;
        }
        return bRet;
    }

    public boolean setDefaultParameter()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setDefaultParameterAbs();
                break;
            default:
                bRet = super.setDefaultParameter();
                break;
        }
        return bRet;
    }

    /**
     * This is the two-flag overload. The five-flag version below adds antenna, deviceId and phase,
     * and dispatches the same way.
     */
    public boolean setInventoryReportMode(boolean rssi, boolean pc)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setInventoryReportModeAbs(rssi, pc);
                break;
            default:
                bRet = super.setInventoryReportMode(rssi, pc);
                break;
        }
        return bRet;
    }

    public boolean setInventoryReportMode(
            boolean rssi,
            boolean pc,
            boolean antenna,
            boolean deviceId,
            boolean phase)
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setInventoryReportModeAbs(rssi, pc, antenna, deviceId, phase);
                break;
            default:
                bRet = super.setInventoryReportMode(rssi, pc, antenna, deviceId, phase);
                break;
        }
        return bRet;
    }

    /**
     * The version string is returned without any case conversion, unlike EPC strings in the
     * callbacks.
     */
    public String getFirmwareVersion()
    {
        String version;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                version = super.getmAbsSdkReader().getFirmwareVersionAbs();
                break;
            default:
                version = super.getFirmwareVersion();
                break;
        }
        return version;
    }

    public EnBuzzerVolume getBuzzerVolume()
    {
        EnBuzzerVolume ret = EnBuzzerVolume.Unknown;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getBuzzerVolumeAbs();
                break;
            default:
                ret = super.getBuzzerVolume();
                break;
        }
        return ret;
    }

    public int getPowerOffDelay()
    {
        int ret = Constants.UnKnown_Status;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getPowerOffDelayAbs();
                break;
            default:
                ret = super.getPowerOffDelay();
        }
        return ret;
    }

    /**
     * This value and getMaxRadioPower come from whichever back end is selected at the moment of
     * each call.
     */
    public int getRadioPower()
    {
        int ret = 0;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getRadioPowerAbs();
                break;
            default:
                ret = super.getRadioPower();
                break;
        }
        return ret;
    }

    public int getMaxRadioPower()
    {
        int ret = 0;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getMaxRadioPowerAbs();
                break;
            default:
                ret = super.getMaxRadioPower();
                break;
        }
        return ret;
    }

    public EnChannel[] getRadioChannel()
    {
        EnChannel ret[] = new EnChannel[1];
        ret[0] = EnChannel.None;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret =super.getmAbsSdkReader().getRadioChannelAbs();
                break;
            default:
                ret =super.getRadioChannel();
                break;
        }
        return ret;
    }

    public EnChannel950[] getRadioChannel950()
    {
        EnChannel950 ret[] = new EnChannel950[1];
        ret[0] = EnChannel950.None;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getRadioChannel950Abs();
                break;
            default:
                ret = super.getRadioChannel950();
                break;
        }
        return ret;
    }

    public int getBatteryLevel()
    {
        int ret = Constants.UnKnown_Status;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                ret = super.getmAbsSdkReader().getBatteryLevelAbs();
                break;
            default:
                ret = super.getBatteryLevel();
                break;
        }
        return ret;
    }

    /**
     * setSession and getSession are paired per back end. SR7 reads through getSessioAbs and writes
     * through setSessionAbs.
     */
    public boolean setSession(EnSession session)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setSessionAbs(session);
                break;
            default:
                bRet = super.setSession(session);
                break;
        }
        return bRet;
    }
    public EnSession getSession()
    {
        EnSession session = EnSession.NotSet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                session = super.getmAbsSdkReader().getSessioAbs();
                break;
            default:
                session = super.getSession();
                break;
        }
        return session;
    }

    /**
     * Qvalue is passed unchanged. The getter below reads it back from the same back end selection.
     */
    public boolean setQValue(int Qvalue)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setQvalueAbs(Qvalue);
                break;
            default:
                bRet = super.setQValue(Qvalue);
                break;
        }
        return bRet;
    }

    public int getQValue()
    {
        int qValue = Constants.UnKnown_Status;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                qValue = super.getmAbsSdkReader().getQvalueAbs();
                break;
            default:
                qValue = super.getQValue();
                break;
        }
        return qValue;
    }

    public boolean setTagAccessFlag(EnTagAccessFlag tagAccessFlag)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setTagAcessFlagAbs(tagAccessFlag);
                break;
            default:
                bRet = super.setTagAccessFlag(tagAccessFlag);
                break;
        }
        return bRet;
    }

    public EnTagAccessFlag getTagAccessFlag()
    {
        EnTagAccessFlag flag = EnTagAccessFlag.NotSet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                flag =  super.getmAbsSdkReader().getTagAccessFlagAbs();
                break;
            default:
                flag = super.getTagAccessFlag();
                break;
        }
        return flag;
    }

    /**
     * The cycle value is forwarded unchecked. getTxCycle reads it back through the same kind
     * switch.
     */
    public boolean setTxCycle(int value)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setTxCycleAbs(value);
                break;
            default:
                bRet = super.setTxCycle(value);
                break;
        }
        return bRet;
    }

    public int getTxCycle()
    {
        int txCycle = Constants.UnKnown_Status;

        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                txCycle = super.getmAbsSdkReader().getTxCycleAbs();
                break;
            default:
                txCycle = super.getTxCycle();
                break;
        }
        return txCycle;
    }

    /**
     * SR7 has no debug-mode call here and returns false without touching the reader. So false does
     * not tell a refusal apart from an unsupported kind.
     */
    public boolean setDebugMode(boolean value)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = false;
                break;
            default:
                bRet = super.setDebugMode(value);
                break;
        }
        return bRet;
    }

    /**
     * lockFlag reaches the back end as one array. A call with no flags passes a zero-length array,
     * and the password and mask arguments go through unchanged.
     */
    public boolean lockTagMemory(long password, boolean filterFlag, EnMaskFlag maskFlag, int qValue, EnTagLockFlag... lockFlag)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().lockTagMemoryAbs(password, filterFlag, maskFlag, qValue, lockFlag);
                break;
            default:
                bRet = super.lockTagMemory(password, filterFlag, maskFlag, qValue, lockFlag);
                break;
        }
        return bRet;
    }

    /**
     * The same dispatch as lockTagMemory, without lock flags. No exception handling is done here.
     */
    public boolean killTag(long password, boolean filterFlag, EnMaskFlag maskFlag, int qValue)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().killTagAbs(password, filterFlag, maskFlag, qValue);
                break;
            default:
                bRet = super.killTag(password, filterFlag, maskFlag, qValue);
                break;
        }
        return bRet;
    }

    /**
     * Barcode scanning is dispatched apart from RFID inventory. onScanCode below forwards scanned
     * codes without case conversion.
     */
    public boolean startScan()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().startScanAbs();
                break;
            default:
                bRet = super.startScan();
                break;
        }
        return bRet;
    }
    public boolean stopScan()
    {
        boolean bRet;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().stopScanAbs();
                break;
            default:
                bRet = super.stopScan();
                break;
        }
        return bRet;
    }

    /**
     * Unlike getLinkProfile, this setter has no try block, so a failing back end throws to the
     * caller.
     */
    public boolean setLinkProfile(int linkProfile)
    {
        boolean bRet = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                bRet = super.getmAbsSdkReader().setLinkProfileAbs(linkProfile);
                break;
            default:
                bRet = super.setLinkProfile(linkProfile);
                break;
        }
        return bRet;
    }
    /**
     * Any exception from either back end is turned into Constants.UnKnown_Status, so a failed read
     * returns the same value as an unknown profile.
     */
    public int getLinkProfile()
    {
        int linkProfile = Constants.UnKnown_Status;
        try{
            switch (super.getmAbsSdkReader().getmReaderKind())
            {
                case CHAINWAY_SR7:
                    linkProfile = super.getmAbsSdkReader().getLinkProfileAbs();
                    break;
                default:
                    linkProfile = super.getLinkProfile();
                    break;
            }
        }catch (Exception e)
        {
            linkProfile = Constants.UnKnown_Status;
        }
       return linkProfile;
    }

    public boolean setTransmissionFormat(EnTransmissionFormat transmissionFormat)
    {
        boolean flag = false;
        switch (super.getmAbsSdkReader().getmReaderKind())
        {
            case CHAINWAY_SR7:
                flag = super.getmAbsSdkReader().setTransmissionFormatAbs(transmissionFormat);
                break;
            default:
                flag = super.setTransmissionFormat(transmissionFormat);
                break;
        }
        return flag;
    }

    /**
     * This has no kind branch. It always asks the SDK reader, even while the DOTR path is the
     * active back end.
     */
    public int getTemperature()
    {
        int temperature = super.getmAbsSdkReader().getTemperatureAbs();
        return temperature;
    }


    /**
     * Each callback fetches the listener from the SDK reader at the moment of the event, so a
     * later setOnDotrEventListener takes effect from the next event on. Trigger state is forwarded
     * unchanged.
     */
    @Override
    public void onTriggerChaned(boolean triggerd) {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onTriggerChaned(triggerd);
    }

    @Override
    public void onInventoryEPC(String epc) {
        // The EPC passes through changeToUpperLower, so listeners see the case set by
        // setToUpperLower and its flag.
        super.getmAbsSdkReader().getDotrEventListenerAbs().onInventoryEPC(super.getmAbsSdkReader().changeToUpperLower(epc));
    }

    @Override
    public void onReadTagData(String epc, String data) {
        // Both the EPC and the read data are converted, so hex tag data reaches the listener in
        // the same case as the EPC.
        super.getmAbsSdkReader().getDotrEventListenerAbs().onReadTagData(super.getmAbsSdkReader().changeToUpperLower(epc), super.getmAbsSdkReader().changeToUpperLower(data));
    }

    @Override
    public void onWriteTagData(String epc) {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onWriteTagData(super.getmAbsSdkReader().changeToUpperLower(epc));
    }

    @Override
    public void onUploadTagData(String epc) {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onUploadTagData(super.getmAbsSdkReader().changeToUpperLower(epc));
    }

    @Override
    public void onScanCode(String code) {
        // Scanned codes skip changeToUpperLower and keep the exact text the scanner reported.
        super.getmAbsSdkReader().getDotrEventListenerAbs().onScanCode(code);
    }

    @Override
    public void onScanTriggerChanged(boolean triggerd) {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onScanTriggerChanged(triggerd);
    }

    @Override
    public void onTagMemoryLocked(String epc) {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onTagMemoryLocked(super.getmAbsSdkReader().changeToUpperLower(epc));
    }

    @Override
    public void onConnected() {
        // Connection events carry no data and are forwarded as they arrive, as is the link-lost
        // event below.
        super.getmAbsSdkReader().getDotrEventListenerAbs().onConnected();
    }

    @Override
    public void onDisconnected() {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onDisconnected();
    }

    @Override
    public void onLinkLost() {
        super.getmAbsSdkReader().getDotrEventListenerAbs().onLinkLost();
    }

    @Override
    public void finalize() {}
}
