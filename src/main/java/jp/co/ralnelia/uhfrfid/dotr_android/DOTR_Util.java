/*
 * Exposes DotrReader's operations under the names the tssrfid layer calls. Most methods forward to
 * the superclass method of the same name; the rest rename one, such as isNoRepeat to
 * isFilterDuplicates, setRadioChannel to setChannels, startScan to scanCode and clearAccessEPCList
 * to clearDuplicateCache. Every result comes straight from DotrReader except setDebugMode, which
 * always returns false. Overrides that only call super leave DotrReader's behavior as it is and
 * declare the methods public on this class.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * The public face of DotrReader for the tssrfid layer: each method calls its DotrReader
 * counterpart.
 */
public class DOTR_Util extends DotrReader {
    /**
     * Reads the same flag setNoRepeat writes, DotrReader's duplicate filter.
     */
    public boolean isNoRepeat() {
        return isFilterDuplicates();
    }

    public void setNoRepeat(boolean value) {
        setFilterDuplicates(value);
    }

    /**
     * Events reach the listener through DotrReader.setListener; OnDotrEventListener lists them.
     */
    public void setOnDotrEventListener(OnDotrEventListener listener) {
        setListener(listener);
    }

    @Override
    public boolean connect(String address) {
        return super.connect(address);
    }

    @Override
    public boolean disconnect() {
        return super.disconnect();
    }

    /**
     * isConnect is only another name for DotrReader.isConnected.
     */
    public boolean isConnect() {
        return isConnected();
    }

    @Override
    public boolean inventoryTag(boolean clear, EnMaskFlag flag, int slots) {
        return super.inventoryTag(clear, flag, slots);
    }

    @Override
    public boolean readTag(TagAccessParameter parameter, boolean blockMode, EnMaskFlag flag, int maskBit) {
        return super.readTag(parameter, blockMode, flag, maskBit);
    }

    @Override
    public boolean writeTag(TagAccessParameter parameter, String data, boolean blockMode, EnMaskFlag flag, int maskBit) {
        return super.writeTag(parameter, data, blockMode, flag, maskBit);
    }

    /**
     * Unlike ReaderConnection's version, this one takes a memory bank, a pc, a word count and raw
     * mask bytes, passed unchanged to writeAccessMask.
     */
    public boolean setTagAccessMask(EnMemoryBank memoryBank, int pc, int wordCount, byte[] mask) {
        return writeAccessMask(memoryBank, pc, wordCount, mask);
    }

    @Override
    public boolean uploadMemoryTag() {
        return super.uploadMemoryTag();
    }

    public boolean clearMemoryTag() {
        return clearTagMemory();
    }

    @Override
    public boolean stop() {
        return super.stop();
    }

    /**
     * Same name as the ReaderConnection method; here it clears DotrReader's duplicate cache.
     */
    public void clearAccessEPCList() {
        clearDuplicateCache();
    }

    @Override
    public boolean setBuzzerVolume(EnBuzzerVolume volume, boolean isUHF) {
        return super.setBuzzerVolume(volume, isUHF);
    }

    @Override
    public boolean setPowerOffDelay(int delay, boolean isUHF) {
        return super.setPowerOffDelay(delay, isUHF);
    }

    @Override
    public boolean setRadioPower(int powerDbm) {
        return super.setRadioPower(powerDbm);
    }

    /**
     * The channels go to setChannels as an array; a call with none passes an empty array.
     */
    public boolean setRadioChannel(EnChannel... channels) {
        return setChannels(channels);
    }

    public boolean setRadioChannel950(EnChannel950... channels) {
        return setChannels950(channels);
    }

    /**
     * Singular name here, plural in DotrReader.
     */
    public boolean setDefaultParameter() {
        return setDefaultParameters();
    }

    @Override
    public boolean setInventoryReportMode(boolean seconds, boolean forUHF) {
        return super.setInventoryReportMode(seconds, forUHF);
    }

    /**
     * The five-argument overload goes to setInventoryReportModeEx; the two-argument one above to
     * DotrReader's method.
     */
    public boolean setInventoryReportMode(boolean seconds, boolean forUHF, boolean tag, boolean phase, boolean duplicate) {
        return setInventoryReportModeEx(seconds, forUHF, tag, phase, duplicate);
    }

    @Override
    public String getFirmwareVersion() {
        return super.getFirmwareVersion();
    }

    @Override
    public EnBuzzerVolume getBuzzerVolume() {
        return super.getBuzzerVolume();
    }

    @Override
    public int getPowerOffDelay() {
        return super.getPowerOffDelay();
    }

    @Override
    public int getRadioPower() {
        return super.getRadioPower();
    }

    @Override
    public int getMaxRadioPower() {
        return super.getMaxRadioPower();
    }

    /**
     * Returns whatever array getRadioChannels gives; the 950 variant below does the same for
     * EnChannel950.
     */
    public EnChannel[] getRadioChannel() {
        return getRadioChannels();
    }

    public EnChannel950[] getRadioChannel950() {
        return getRadioChannels950();
    }

    @Override
    public int getBatteryLevel() {
        return super.getBatteryLevel();
    }

    @Override
    public boolean setSession(EnSession value) {
        return super.setSession(value);
    }

    @Override
    public EnSession getSession() {
        return super.getSession();
    }

    /**
     * The Q value is DotrReader's inventory Q; getQValue reads it back the same way.
     */
    public boolean setQValue(int value) {
        return setInventoryQ(value);
    }

    public int getQValue() {
        return getInventoryQ();
    }

    @Override
    public boolean setTagAccessFlag(EnTagAccessFlag value) {
        return super.setTagAccessFlag(value);
    }

    @Override
    public EnTagAccessFlag getTagAccessFlag() {
        return super.getTagAccessFlag();
    }

    @Override
    public boolean setTxCycle(int time) {
        return super.setTxCycle(time);
    }

    @Override
    public int getTxCycle() {
        return super.getTxCycle();
    }

    /**
     * DotrReader has no debug mode, so like the SR7 path in TssRfidUtill this reports false.
     */
    public boolean setDebugMode(boolean value) {
        return false;
    }

    @Override
    public boolean lockTagMemory(long accessPassword, boolean blockMode, EnMaskFlag flag, int maskBit, EnTagLockFlag... locks) {
        return super.lockTagMemory(accessPassword, blockMode, flag, maskBit, locks);
    }

    @Override
    public boolean killTag(long killPassword, boolean blockMode, EnMaskFlag flag, int maskBit) {
        return super.killTag(killPassword, blockMode, flag, maskBit);
    }

    /**
     * startScan and stopScan map to scanCode and stopScanCode.
     */
    public boolean startScan() {
        return scanCode();
    }

    public boolean stopScan() {
        return stopScanCode();
    }

    @Override
    public boolean setLinkProfile(int profile) {
        return super.setLinkProfile(profile);
    }

    @Override
    public int getLinkProfile() {
        return super.getLinkProfile();
    }

    @Override
    public boolean setTransmissionFormat(EnTransmissionFormat format) {
        return super.setTransmissionFormat(format);
    }
}
