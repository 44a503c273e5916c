/*
 * Remote-callable facade registered in the stub's function store without a name prefix. Each
 * @Invocable method passes its arguments unchanged to the MidLevelApi method of the same name and
 * returns that method's result. Connection checks, input validation and the
 * DeviceOperationException errors therefore all come from MidLevelApi, not from this class.
 * Parameters with defaults, such as an empty password or persistent = false, take those values
 * when the caller leaves them out.
 */
package jp.co.galmemex.biz.util.rfid.tss.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable

/**
 * Holds no state of its own; all reader state lives behind the MidLevelApi passed in.
 */
class HighLevelApi(private val midLevelApi: MidLevelApi) {
    @Invocable
    fun connect(deviceName: String) {
        // Forwarded without any connection check, because MidLevelApi.connect performs none.
        midLevelApi.connect(deviceName)
    }

    @Invocable
    fun disconnect() {
        // Throws the ERR004 DeviceOperationException from MidLevelApi when no reader is connected.
        midLevelApi.disconnect()
    }

    @Invocable
    fun getVersion(): String {
        return midLevelApi.getVersion()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        midLevelApi.setTagDecode(enabled)
    }

    /** アクセスリストをクリアする。 */
    @Invocable
    fun clearAccessTagList() {
        midLevelApi.clearAccessTagList()
    }

    /** インベントリを行う。 */
    @Invocable
    fun inventoryTag() {
        midLevelApi.inventoryTag()
    }

    /** タグアクセスが一度だけかどうかの設定を取得する。 */
    @Invocable
    fun isTagAccessOnce(): Boolean {
        // Reads the same isNoRepeat flag that setTagAccessOnce writes.
        return midLevelApi.isTagAccessOnce()
    }

    /** タグアクセスが一度だけかどうかの設定を行う。 */
    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        midLevelApi.setTagAccessOnce(once)
    }

    /** タグのデータを読み出す。 */
    @Invocable
    fun startReadTag(
        memoryType: Int,
        wordOffset: Int,
        wordCount: Int,
        password: String = "",
    ) {
        // When the caller omits password, the empty string is what reaches readTag.
        midLevelApi.startReadTag(memoryType, wordOffset, wordCount, password)
    }

    /** タグアクセスを停止する。 */
    @Invocable
    fun stopAccessTag() {
        midLevelApi.stopAccessTag()
    }

    @Invocable
    fun writeSingleTag(
        memoryType: Int,
        wordOffset: Int,
        words: String,
        uii: String,
        password: String = "",
    ) {
        // words is text that MidLevelApi turns into bytes; an odd byte count raises
        // IllegalArgumentException, and a conversion failure raises DeviceOperationException with
        // ERR005.
        midLevelApi.writeSingleTag(memoryType, wordOffset, words, uii, password)
    }

    @Invocable
    fun lockSingleTag(
        target: Int, type: Int, uii: String,
        password: String = "",
    ) {
        // target and type reach lockTag as raw integers, with no checking in either API class.
        midLevelApi.lockSingleTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: String = "") {
        midLevelApi.killSingleTag(uii, password)
    }

    /**
     * READER に対してマスクを設定する。
     *
     * @param memoryType マスク対象のメモリー種別
     * @param maskOffset マスクするオフセット
     * @param maskBits 比較するビット数
     * @param maskPattern タグのメモリーと比較する値
     * @return READER から返された設定結果
     */
    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean {
        // Returns the Boolean from the reader's setTagAccessMask unchanged.
        return midLevelApi.setMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    /** マスクを解除する。 */
    @Invocable
    fun clearMask() {
        midLevelApi.clearMask()
    }

    /** 無線モジュールのチャンネル番号を設定する。 */
    @Invocable
    fun setRadioChannel(channel: Int) {
        midLevelApi.setRadioChannel(channel)
    }

    /** 無線モジュールのチャンネル番号を取得する。 */
    @Invocable
    fun getRadioChannel(): Int {
        return midLevelApi.getRadioChannel()
    }

    /** 電波の送信出力の設定を行う。 */
    @Invocable
    fun setRadioPower(power: Int) {
        midLevelApi.setRadioPower(power)
    }

    /** 電波の送信出力の設定を取得する。 */
    @Invocable
    fun getRadioPower(): Int {
        return midLevelApi.getRadioPower()
    }

    /** アルゴリズム Q 値を設定する。 */
    @Invocable
    fun setQValue(value: Int) {
        midLevelApi.setQValue(value)
    }

    /** アルゴリズム Q 値を取得する。 */
    @Invocable
    fun getQValue(): Int {
        return midLevelApi.getQValue()
    }

    /** タグとの送信切り替えモードを設定する。 */
    @Invocable
    fun setTxTime(txtime: Int) {
        midLevelApi.setTxTime(txtime)
    }

    /** タグとの送信切り替えモードを取得する。 */
    @Invocable
    fun getTxTime(): Int {
        return midLevelApi.getTxTime()
    }

    /** ブザー音量を設定する。 */
    @Invocable
    fun setBuzzerVolume(value: Int, persistent: Boolean = false) {
        // persistent defaults to false when the caller leaves it out.
        midLevelApi.setBuzzerVolume(value, persistent)
    }

    /** ブザー音量を取得する。 */
    @Invocable
    fun getBuzzerVolume(): Int {
        return midLevelApi.getBuzzerVolume()
    }

    /** インベントリ時のセッションを設定する。 */
    @Invocable
    fun setSessionFlag(session: Int) {
        midLevelApi.setSessionFlag(session)
    }

    /** 本体のバッテリーレベルを取得する。*/
    @Invocable
    fun getBatteryLevel():Int{
        return midLevelApi.getBatteryLevel()
    }

    /** インベントリ時のセッション取得する。*/
    @Invocable
    fun getSessionFlag():Int{
        return midLevelApi.getSessionFlag()
    }

    @Invocable
    fun setDecodeTagEPC(type:Int){
        // The MidLevelApi counterpart goes to the controller itself rather than its reader
        // connection, and runs without checkConnection.
        midLevelApi.setDecodeTagEPC(type)
    }
}
