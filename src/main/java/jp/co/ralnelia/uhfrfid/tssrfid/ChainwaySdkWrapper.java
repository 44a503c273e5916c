/*
 * Exposes a UHF RFID reader's operations (connection, power, inventory, session and filter
 * settings, tag read, write, lock and kill) by forwarding each call to a single Sr7SdkWrapper
 * created in the constructor. The arguments, return values and declared exceptions pass through
 * unchanged, and the class adds no logic of its own. Only readTagFromBufferListSR7,
 * stopInventorySR7 and getBatterySR7 are synchronized on this instance, so those three never run
 * at the same time on one wrapper. Every other method can run alongside them, including
 * startInventoryTagSR7.
 */
package jp.co.ralnelia.uhfrfid.tssrfid;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.EnSession;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagAccessFlag;

class ChainwaySdkWrapper {

    /**
     * Delegate behind every method. It is created once in the constructor and never reassigned in
     * this class, so every call on a constructed wrapper reaches the same underlying instance and
     * whatever state it holds.
     */
    Sr7SdkWrapper sr7SdkWrapper = null;

    ChainwaySdkWrapper() {
        sr7SdkWrapper = new Sr7SdkWrapper();
    }

    /**
     * Returns the delegate's success flag unchanged. This class does not check whether
     * initialisation or connection happened before any other method is called.
     */
    boolean initSR7(Context context) {
        return sr7SdkWrapper.initSR7(context);
    }

    boolean freeSR7() {
        return sr7SdkWrapper.freeSR7();
    }

    /**
     * Returns nothing itself, so any connection outcome can only arrive through the statusCallback
     * passed on to the delegate or through getConnectStatusSR7.
     */
    void connectSR7(String address, ConnectionStatusCallback<Object> statusCallback) {
        sr7SdkWrapper.connectSR7(address, statusCallback);
    }

    void disconnectSR7() {
        sr7SdkWrapper.disconnectSR7();
    }

    String getVersionSR7() {
        return sr7SdkWrapper.getVersionSR7();
    }

    ConnectionStatus getConnectStatusSR7() {
        return sr7SdkWrapper.getConnectStatusSR7();
    }

    void setKeyEventCallbackSR7(KeyEventCallback keyEventCallback) {
        sr7SdkWrapper.setKeyEventCallbackSR7(keyEventCallback);
    }

    int getPowerSR7() {
        return sr7SdkWrapper.getPowerSR7();
    }

    /**
     * The power value is forwarded without a range check. Any limit is enforced, or rejected with
     * false, only by the delegate.
     */
    boolean setPowerSR7(int powerValue) {
        return sr7SdkWrapper.setPowerSR7(powerValue);
    }

    boolean setBeepSR7(boolean isON)
    {
        return sr7SdkWrapper.setBeepSR7(isON);
    }

    //タグを読み取ります
    synchronized List<UHFTAGInfo> readTagFromBufferListSR7() {
        // Holding this wrapper's lock keeps a buffer read from overlapping a stopInventorySR7 or
        // getBatterySR7 call made from another thread on the same wrapper.
        return sr7SdkWrapper.readTagFromBufferListSR7();
    }

    /**
     * This method is not synchronized, so starting an inventory does not wait for a buffer read,
     * stop or battery query that another thread is running.
     */
    boolean startInventoryTagSR7() {
        return sr7SdkWrapper.startInventoryTagSR7();
    }

    synchronized boolean stopInventorySR7() {
        return sr7SdkWrapper.stopInventorySR7();
    }

    synchronized int getBatterySR7() {
        return sr7SdkWrapper.getBatterySR7();
    }

    /**
     * この機能は、現在のセッションを取得します。
     * */
    EnSession getSessioSR7()
    {
        //現在のセッションを取得します。
        return sr7SdkWrapper.getSessioSR7();
    }

    /**
     * |セッションを設定します。
     * \param session 設定するセッションの値をsession値に格納します。
     *
     * \return TRUE => setting Success or FALSE => setting Fail.
     */
    boolean setSessionSR7(EnSession session)
    {
        return sr7SdkWrapper.setSessionSR7(session);
    }

    /**
     * \brief タグのフラグを取得します。
     */
    EnTagAccessFlag getTagAccessFlagSR7()
    {
        //タグを取得
        return sr7SdkWrapper.getTagAccessFlagSR7();
    }

    /**
     * \brief タグのフラグを設定します。
     * \param tagflag 　EnTagAccessFlagクラスで保存されるタグをflag値
     *
     * \return TRUE => Setting Success or FALSE => Setting Fail
     * */

    boolean setTagAcessFlagSR7(EnTagAccessFlag tagflag)
    {
        return sr7SdkWrapper.setTagAcessFlagSR7(tagflag);
    }

    int getQvalueSR7()
    {
        return sr7SdkWrapper.getQvalueSR7();
    }

    boolean setQvalueSR7(int qValue)
    {
        return sr7SdkWrapper.setQvalueSR7(qValue);
    }

    /**
     * \brief アイテムごとにフィルタを設定します
     * \param membank 設定するフィルタのデータバンクを設定します。
     * \param ptr データバンクの設定するポインタを設定します。
     * \param cnt ptrを設定する個数です。
     * \param data フィルタ設定するデータ
     * \return ture => Setting Success or False => Setting Fail.
     */
    boolean setFilterSR7(EnMemoryBank membank, int ptr, int cnt,String data) {
        return sr7SdkWrapper.setFilterSR7(membank,ptr,cnt,data);
    }

    /**
     * \brief フィルタを消去します。
     * \return ture => Setting Success or False => Setting Fail
     * */
    boolean clearFilterSR7()
    {
        return sr7SdkWrapper.clearFilterSR7();
    }

    int getTemperatureSR7()
    {
        return sr7SdkWrapper.getTemperatureSR7();
    }

    /**
     * Unlike the other getters, this one declares a checked Exception, so callers must catch it or
     * declare it themselves.
     */
    int getRFLinkSR7() throws Exception
    {
        return sr7SdkWrapper.getRFLinkSR7();
    }

    boolean setRFLinkSR7(int i)
    {
        return sr7SdkWrapper.setRFLinkSR7(i);
    }

    boolean setReaderAwaitSleepTimeSR7(int value)
    {
        return sr7SdkWrapper.setReaderAwaitSleepTimeSR7(value);
    }

    int getReaderAwaitSleepTimeSR7()
    {
        return sr7SdkWrapper.getReaderAwaitSleepTimeSR7();
    }

    boolean setEPCModeSR7()
    {
        return sr7SdkWrapper.setEPCModeSR7();
    }

    boolean setEPCAndTIDModeSR7()
    {
        return sr7SdkWrapper.setEPCAndTIDModeSR7();
    }

    /**
     * startAddr and len are forwarded as given, and the delegate decides what range is valid.
     */
    boolean setEPCAndTIDUserModeSR7(int startAddr, int len)
    {
        return sr7SdkWrapper.setEPCAndTIDUserModeSR7(startAddr,len);
    }

    /**
     * \param AccessPassword タグをハンドルするパスワード
     * \param epcDataBank 参照するデータバンク
     * \param Offset データのオフセット
     * \param Count データの長さ
     */

    String readDataSR7(String AccessPassword, int epcDataBank, int Offset, int Count)
    {
        return sr7SdkWrapper.readDataSR7(AccessPassword, epcDataBank, Offset, Count);
    }

    /**
     * Overload taking four more arguments (revEPc, recevBank, receveOffset, receveCount). All
     * eight values are forwarded in the same order they are received.
     */
    String readDataSR7(String AccessPassword, int epcDataBank, int Offset, int Count,String revEPc,int recevBank, int receveOffset, int receveCount)
    {
        return sr7SdkWrapper.readDataSR7(AccessPassword, epcDataBank, Offset, Count,revEPc,recevBank,receveOffset,receveCount);
    }

    /**
     * |ラベルにデータを書き込みます。
     * \param accessPassword タグをハンドルするパスワード
     * \param epcDataBank 書き込むデータバンク
     * \param writeAddr データを書き込むタグ内のアドレス
     * \param writeLen 書き込む長さ
     * \param epcID タグに書き込まれるデータ
     * \return TRUE => 合格, FALSE => 失敗
     */

    boolean writeDataSR7(String accessPassword, int epcDataBank, int writeAddr, int writeLen, String epcID)
    {
        return sr7SdkWrapper.writeDataSR7(accessPassword, epcDataBank, writeAddr, writeLen,epcID);
    }

    /**
     * The filter group (filterBank, filterPtr, filterCnt, filterData) comes before the write group
     * (writeBank, writeAddr, writeLen, writeData). Both groups are forwarded in this same order,
     * so swapping any two arguments at a call site changes what the delegate receives.
     */
    boolean writeDataSR7(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData,
                         int writeBank, int writeAddr, int writeLen,String writeData)
    {
        return sr7SdkWrapper.writeDataSR7(accessPassword, filterBank, filterPtr, filterCnt,filterData,writeBank,writeAddr,writeLen,writeData);
    }

    UHFTAGInfo inventorySingleTagSR7()
    {
        return sr7SdkWrapper.inventorySingleTagSR7();
    }

    /**
     * Produces the lockCode string that the lockMemSR7 documentation expects as its last argument.
     * The list and op are forwarded as received.
     */
    String generateLockCodeSR7(ArrayList<Integer> vecEnLockMem, int op)
    {
        return sr7SdkWrapper.generateLockCodeSR7(vecEnLockMem,op);
    }


    /**
     * \brief 指定されたメモリバンクにロックステータスを設定します。
     * \param pwd -ロックステータス状態を設定するためのUHFタグのパスワード
     * \param filterBank -フィルターバンク領域名：0(RFU)、1(EPC)、2(TID)、3(USER)
     * \param filterPtr -フィルターオフセットアドレス
     * \param filterCnt -フィルターマッチングされるデータの長さ
     * \param filterData -フィルターマッチングされるデータ
     * \param lockCode -generateLockCodeSR7で生成したロックコード
     * \return ture =>　Setting Success or false => Setting Fail
     */
    boolean lockMemSR7(String pwd, int filterBank, int filterPtr, int filterCnt, String filterData,String lockCode)
    {
        return sr7SdkWrapper.lockMemSR7(pwd, filterBank,filterPtr,filterCnt,filterData,lockCode);
    }

    /**
     * Overload without the filter arguments; only the password and lock code reach the delegate.
     */
    boolean lockMemSR7(String pwd,String lockCode)
    {
        return sr7SdkWrapper.lockMemSR7(pwd, lockCode);
    }

    /**
     * Takes the same password and filter arguments as the filtered lockMemSR7 but no lock code.
     * The delegate's boolean result is returned unchanged.
     */
    boolean killTagSR7(String pwd, int filterBank, int filterPtr, int filterCnt, String filterData)
    {
        return sr7SdkWrapper.killTagSR7(pwd, filterBank, filterPtr, filterCnt, filterData);
    }


    /**
     * Returns the delegate's char array as is; this wrapper neither inspects nor copies it.
     */
    char[] getGen2SR7()
    {
        return sr7SdkWrapper.getGen2SR7();
    }
}
