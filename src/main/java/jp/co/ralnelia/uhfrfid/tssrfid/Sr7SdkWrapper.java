/*
 * Wraps a single RFIDWithUHFBLE reader instance behind package-private methods, most of which
 * forward one call and return the SDK result unchanged. The constructor obtains the instance
 * through initCWReader, and every later method dereferences mCWReader, so nothing here may run
 * after releaseCWReader or setmCWReader(null). The Gen2 accessors share one pattern: check that
 * getConnectStatus is CONNECTED, read the 14-slot array from getGen2, then either decode one slot
 * or rewrite one slot and send all 14 back through setGen2. Three methods are synchronized on the
 * wrapper, so buffered tag reads, stopping inventory and battery queries through one wrapper never
 * overlap one another.
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.EnSession;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagAccessFlag;
import jp.co.ralnelia.uhfrfid.tssrfid.common.Constants;

class Sr7SdkWrapper {
    /**
     * Null before the constructor runs and again after releaseCWReader; the wrapped methods below
     * do not check it for null.
     */
    private RFIDWithUHFBLE mCWReader = null;


    public RFIDWithUHFBLE getmCWReader() {
        return mCWReader;
    }

    /**
     * Replaces the held reference without freeing the previous one, so a later releaseCWReader
     * frees only the reader set here.
     */
    public void setmCWReader(RFIDWithUHFBLE mCWReader) {
        this.mCWReader = mCWReader;
    }

    Sr7SdkWrapper(){
        // Passing true runs releaseCWReader first; at construction mCWReader is still null, so
        // that step returns at once and only getInstance is called.
        initCWReader(true);
    }

    /**
     * With bReset false an existing reader is kept and getInstance is called only when none is
     * held; with true the held reader is freed first and a fresh one fetched.
     */
    private void initCWReader(boolean bReset){
        if(bReset)
            releaseCWReader();
        if(mCWReader == null) {
            mCWReader = RFIDWithUHFBLE.getInstance();
        }
    }

    /**
     * Calls free while the reference is still held, then clears it; a second call sees null and
     * returns without calling free again.
     */
    private void releaseCWReader(){
        if(mCWReader == null) return;

        mCWReader.free();
        mCWReader = null;
    }
    //region SDK Wrap function
    boolean initSR7(Context context){
        return mCWReader.init(context);
    }

    boolean freeSR7(){
        return mCWReader.free();
    }

    void connectSR7(String szDeviceAddrss, ConnectionStatusCallback<Object> statusCallback){
        mCWReader.connect(szDeviceAddrss, statusCallback);
    }

    void disconnectSR7(){
        mCWReader.disconnect();
    }

    String getVersionSR7(){
        return mCWReader.getVersion();
    }

    ConnectionStatus getConnectStatusSR7(){
        return mCWReader.getConnectStatus();
    }

    void setKeyEventCallbackSR7(KeyEventCallback callbackSR7){
        mCWReader.setKeyEventCallback(callbackSR7);
    }

    int getPowerSR7(){
        return mCWReader.getPower();
    }

    boolean setPowerSR7(int power){
        return mCWReader.setPower(power);
    }

    boolean setBeepSR7(boolean bOn){
        return mCWReader.setBeep(bOn);
    }

    /**
     * Synchronized with stopInventorySR7 and getBatterySR7 on this wrapper, so a buffer read
     * cannot interleave with stopping inventory or a battery query made through the same object.
     */
    synchronized List<UHFTAGInfo> readTagFromBufferListSR7(){
        return mCWReader.readTagFromBufferList_EpcTidUser();
    }

    boolean startInventoryTagSR7(){
        return mCWReader.startInventoryTag();
    }

    synchronized boolean stopInventorySR7(){
        return mCWReader.stopInventory();
    }

    synchronized int getBatterySR7(){
        return mCWReader.getBattery();
    }

    char[] getGen2SR7(){
        return mCWReader.getGen2();
    }

    EnSession getSessioSR7(){
        // Unless the reader reports CONNECTED, NotSet is returned without calling getGen2.
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        EnSession retValue = EnSession.NotSet;
        if(mStatus == ConnectionStatus.CONNECTED){
            char chGen2Info[] = mCWReader.getGen2();
            // A null array from getGen2 also yields NotSet; a non-null array is expected to hold
            // at least 14 entries, indices 0 to 13.
            if (chGen2Info == null)
                return EnSession.NotSet;
            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];
            char q                = chGen2Info[3];
            char startQ           = chGen2Info[4];
            char minQ             = chGen2Info[5];
            char maxQ             = chGen2Info[6];
            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];
            char tagFocus         = chGen2Info[11];
            char fastId           = chGen2Info[12];
            char bankSelect       = chGen2Info[13];

            // Only slot 11 decides the result; the char widens to int for getTypeSession, so a
            // slot holding 1 returns the EnSession constant whose getCode() is 1, or NotSet if
            // none has that code.
            retValue = getTypeSession(tagFocus);
        }
        return retValue;
    }

    /**
     * Linear search that compares value with each constant's getCode(). The first match wins and
     * NotSet is the fallback.
     */
    static EnSession getTypeSession(int value){
        for (EnSession type : EnSession.values())
        {
            if (type.getCode() == value)
            {
                return type;
            }
        }
        return EnSession.NotSet;
    }

    boolean setSessionSR7(EnSession enSession)
    {
        // NotSet is rejected before the reader is touched, so it can never be written into slot
        // 11.
        if (enSession == EnSession.NotSet)
            return false;
        boolean bRet = false;
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        if (mStatus == ConnectionStatus.CONNECTED) {
            // The current settings are read first because setGen2 takes all 14 values; rebuilding
            // from this array keeps every slot except 11 as it was.
            char chGen2Info[] = mCWReader.getGen2();
            if (chGen2Info == null)
                return false;

            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];
            char q                = chGen2Info[3];
            char startQ           = chGen2Info[4];
            char minQ             = chGen2Info[5];
            char maxQ             = chGen2Info[6];
            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];

            // chGen2Info[11] is replaced by the requested session
            char tagFocus = (char)enSession.getCode();

            char fastId           = chGen2Info[12];
            char bankSelect       = chGen2Info[13];

            // When the reader is not CONNECTED nothing is written and false is returned; otherwise
            // the result is whatever setGen2 reports.
            bRet = mCWReader.setGen2(flagM, writeMode, readerMode, q, startQ, minQ, maxQ, region, readerChannel, inventoryMode, algorithmSelect, tagFocus, fastId, bankSelect);
        }
        return bRet;
    }

    EnTagAccessFlag getTagAccessFlagSR7(){
        EnTagAccessFlag enTagAccessFlag = EnTagAccessFlag.NotSet;
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        if (mStatus == ConnectionStatus.CONNECTED) {
            char chGen2Info[] = mCWReader.getGen2();
            if (chGen2Info == null)
                return EnTagAccessFlag.NotSet;
            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];
            char q                = chGen2Info[3];
            char startQ           = chGen2Info[4];
            char minQ             = chGen2Info[5];
            char maxQ             = chGen2Info[6];
            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];
            char tagFocus         = chGen2Info[11];
            char fastId           = chGen2Info[12];
            char bankSelect       = chGen2Info[13];
            // Slot 12 is decoded like the session: a slot value of 2 returns the EnTagAccessFlag
            // whose getCode() is 2, or NotSet when no constant matches.
            enTagAccessFlag = getTypeTagAccessFlag(fastId);
        }
        return enTagAccessFlag;
    }

    /**
     * Same first-match linear search as getTypeSession, run over EnTagAccessFlag instead.
     */
    static EnTagAccessFlag getTypeTagAccessFlag(int value)
    {
        for (EnTagAccessFlag type : EnTagAccessFlag.values())
        {
            if (type.getCode() == value)
            {
                return type;
            }
        }
        return EnTagAccessFlag.NotSet;
    }

    boolean setTagAcessFlagSR7(EnTagAccessFlag enTagAccessFlag){
        if (enTagAccessFlag == EnTagAccessFlag.NotSet)
            return false;
        boolean bRet = false;
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        if (mStatus == ConnectionStatus.CONNECTED) {
            // Read-modify-write as in setSessionSR7, but only slot 12 changes; slot 11 is carried
            // over, so a session set earlier survives this call.
            char chGen2Info[] = mCWReader.getGen2();
            if (chGen2Info == null)
                return false;

            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];
            char q                = chGen2Info[3];
            char startQ           = chGen2Info[4];
            char minQ             = chGen2Info[5];
            char maxQ             = chGen2Info[6];
            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];
            char tagFocus         = chGen2Info[11];

            // chGen2Info[12] is replaced by the requested access flag
            char fastId = (char)enTagAccessFlag.getCode();

            char bankSelect       = chGen2Info[13];

            bRet = mCWReader.setGen2(flagM, writeMode, readerMode, q, startQ, minQ, maxQ, region, readerChannel, inventoryMode, algorithmSelect, tagFocus, fastId, bankSelect);
        }
        return bRet;
    }

    int getQvalueSR7(){
        // Constants.UnKnown_Status is returned when the reader is not connected or when getGen2
        // gives null.
        int iQvalue = Constants.UnKnown_Status;
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        if (mStatus == ConnectionStatus.CONNECTED) {
            char chGen2Info[] = mCWReader.getGen2();

            if (chGen2Info == null)
                return iQvalue;

            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];
            char q                = chGen2Info[3];
            char startQ           = chGen2Info[4];
            char minQ             = chGen2Info[5];
            char maxQ             = chGen2Info[6];
            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];
            char tagFocus         = chGen2Info[11];
            char fastId           = chGen2Info[12];
            char bankSelect       = chGen2Info[13];
            // The four Q-related slots are logged at debug level under the tag ContentValues
            // before the result is chosen.
            Log.d("ContentValues", "[q]:" + (int) q);
            Log.d("ContentValues", "[startQ]:" + (int) startQ);
            Log.d("ContentValues", "[minQ]:" + (int) minQ);
            Log.d("ContentValues", "[maxQ]:" + (int) maxQ);
            // The result is startQ (slot 4), not q (slot 3); since setQvalueSR7 writes one value
            // into startQ, minQ and maxQ, calling setQvalueSR7(4) and then this method returns 4.
            iQvalue = startQ;
        }
        return iQvalue;
    }

    boolean setQvalueSR7(int value){
        boolean bRet = false;
        ConnectionStatus mStatus = mCWReader.getConnectStatus();
        if (mStatus == ConnectionStatus.CONNECTED) {
            char chGen2Info[] = mCWReader.getGen2();
            if (chGen2Info == null)
                return false;
            char flagM            = chGen2Info[0];
            char writeMode        = chGen2Info[1];
            char readerMode       = chGen2Info[2];

            // q is reset to 0; startQ, minQ and maxQ all take the requested value
            char q                = 0;
            // The int is narrowed to char, keeping its low 16 bits: 4 stays 4, while -1 becomes
            // 65535.
            char startQ           = (char)value;
            char minQ             = (char)value;
            char maxQ             = (char)value;

            char region           = chGen2Info[7];
            char readerChannel    = chGen2Info[8];
            char inventoryMode    = chGen2Info[9];
            char algorithmSelect  = chGen2Info[10];
            char tagFocus         = chGen2Info[11];
            char fastId           = chGen2Info[12];
            char bankSelect       = chGen2Info[13];
            // Slots 0 to 2 and 7 to 13 come from the current settings, so only the four Q fields
            // change.
            bRet = mCWReader.setGen2(flagM, writeMode, readerMode, q, startQ, minQ, maxQ, region, readerChannel, inventoryMode, algorithmSelect, tagFocus, fastId, bankSelect);
        }
        return bRet;
    }

    /**
     * Maps the enum to the SDK bank number: RESERVED to 0, TID to 2, USER to 3, and any other
     * constant keeps the initial 1. wordPtr, wordCnt and mask pass through unchanged.
     */
    boolean setFilterSR7(EnMemoryBank enMemoryBank, int wordPtr, int wordCnt, String mask){
        int bankCW = 1;
        switch (enMemoryBank){
            case RESERVED:
                bankCW = 0;
                break;
            case USER:
                bankCW = 3;
                break;
            case TID:
                bankCW = 2;
                break;
            default:
                break;
        }
        return mCWReader.setFilter(bankCW, wordPtr, wordCnt, mask);
    }

    boolean clearFilterSR7(){
        // Sends bank 1, pointer 0, count 0 and mask "00"; bank 1 is the same value setFilterSR7
        // uses for banks it does not map.
        return mCWReader.setFilter(1, 0,0,"00");
    }

    int getTemperatureSR7(){
        return mCWReader.getTemperature();
    }

    /**
     * An exception from getRFLink is caught, its stack trace printed and Constants.UnKnown_Status
     * returned, yet callers must still catch or declare Exception because of the throws clause.
     */
    int getRFLinkSR7() throws Exception {
        try {
            int ret = mCWReader.getRFLink();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.UnKnown_Status;
    }

    boolean setRFLinkSR7(int value) {
        return mCWReader.setRFLink(value);
    }

    boolean setReaderAwaitSleepTimeSR7(int value){
        return mCWReader.setReaderAwaitSleepTime(value);
    }

    int getReaderAwaitSleepTimeSR7(){
        return mCWReader.getReaderAwaitSleepTime();
    }

    boolean setEPCModeSR7() {
        return mCWReader.setEPCMode();
    }

    boolean setEPCAndTIDModeSR7() {
        return mCWReader.setEPCAndTIDMode();
    }

    boolean setEPCAndTIDUserModeSR7(int baseAddr, int length) {
        return mCWReader.setEPCAndTIDUserMode(baseAddr, length);
    }

    /**
     * memBank is forwarded as an SDK bank number; unlike setFilterSR7 no EnMemoryBank mapping
     * happens here, so callers pass the number themselves. The same holds for writeDataSR7.
     */
    String readDataSR7(String accessPassword, int memBank, int wordAddr, int wordCount) {
        return mCWReader.readData(accessPassword, memBank, wordAddr, wordCount);
    }
    /**
     * In this overload the filter (bank, bit address, bit length, data) comes before the bank and
     * words to read. The filtered writeDataSR7 takes the same order.
     */
    String readDataSR7(String accessPassword, int filterBank, int filterBitAddr, int filterBitLength, String filterData, int memBank, int wordAddr, int wordCount) {
        return mCWReader.readData(accessPassword, filterBank, filterBitAddr, filterBitLength, filterData, memBank, wordAddr, wordCount);
    }

    boolean writeDataSR7(String accessPassword, int memBank, int wordAddr, int wordCount, String dataHex) {
        return mCWReader.writeData(accessPassword, memBank, wordAddr, wordCount, dataHex);
    }

    /**
     * The data to write is the last argument here, after the filter as in the filtered readDataSR7.
     */
    boolean writeDataSR7(String accessPassword, int filterBank, int filterBitAddr, int filterBitLength, String filterData, int memBank, int wordAddr, int wordCount, String dataHex) {
        return mCWReader.writeData(accessPassword, filterBank, filterBitAddr, filterBitLength, filterData, memBank, wordAddr, wordCount, dataHex);
    }

    UHFTAGInfo inventorySingleTagSR7() {
        return mCWReader.inventorySingleTag();
    }

    /**
     * lockBanks and lockMode are forwarded unchanged to generateLockCode. The returned code is
     * meant for lockMemSR7(accessPassword, lockCode).
     */
    String generateLockCodeSR7(ArrayList<Integer> lockBanks, int lockMode) {
        return mCWReader.generateLockCode(lockBanks, lockMode);
    }

    /**
     * Filtered lock: the filter arguments precede lockCode in the same order as in the filtered
     * readDataSR7.
     */
    boolean lockMemSR7(String accessPassword, int filterBank, int filterBitAddr, int filterBitLength, String filterData, String lockCode) {
        return mCWReader.lockMem(accessPassword, filterBank, filterBitAddr,  filterBitLength, filterData, lockCode);
    }

    boolean lockMemSR7(String accessPassword, String lockCode) {
        return mCWReader.lockMem(accessPassword, lockCode);
    }

    /**
     * The filter position and length are named filterPtr and filterCnt here and follow the kill
     * password in the call to killTag.
     */
    boolean killTagSR7(String killPassword, int filterBank, int filterPtr, int filterCnt, String filterData) {
        return mCWReader.killTag(killPassword, filterBank, filterPtr, filterCnt, filterData);
    }
    //endregion
}
