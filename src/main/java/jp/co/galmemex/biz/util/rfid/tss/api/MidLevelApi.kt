/*
 * Exposes reader operations that first check the connection and then call the reader connection
 * held by HardwareController. Every method except getVersion, connect and setDecodeTagEPC first
 * calls checkConnection. That call throws DeviceOperationException with the ERR004 message when
 * the controller is not connected; otherwise the method makes one call or property access on
 * controller.readerConnection. MainService registers this object under the "intrinsic." prefix and
 * also wraps it in HighLevelApi, so both entry points reach these same methods.
 */
package jp.co.galmemex.biz.util.rfid.tss.api

import android.content.Context
import android.content.pm.PackageManager

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.util.rfid.R
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException

class MidLevelApi(private val context: Context, private val controller: HardwareController) {
    @Invocable
    fun getVersion(): String {
        val pm = context.packageManager
        // Reads versionName from this app's own package; a null versionName and a missing package
        // both give "(unknown)", so no NameNotFoundException reaches the caller.
        val version = try {
            val info = pm.getPackageInfo(context.packageName, 0)
            info.versionName ?: "(unknown)"
        } catch (e: PackageManager.NameNotFoundException) {
            "(unknown)"
        }
        return version
    }

    @Invocable
    fun connect(deviceName: String) {
        // No connection check here, since this is the call that establishes the connection.
        controller.connect(deviceName)
    }

    @Invocable
    fun disconnect() {
        // Checked first, so disconnecting while not connected throws ERR004 instead of being
        // ignored.
        checkConnection()
        controller.disconnect()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        checkConnection()
        controller.readerConnection.setTagDecode(enabled)
    }

    /** アクセスリストをクリアする。 */
    @Invocable
    fun clearAccessTagList() {
        checkConnection()
        controller.readerConnection.clearAccessEPCList()
    }

    /** インベントリを行う。 */
    @Invocable
    fun inventoryTag() {
        checkConnection()
        controller.readerConnection.inventoryTag()
    }

    /** タグアクセスが一度だけかどうかの設定を行う。 */
    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        checkConnection()
        // The same isNoRepeat property backs both this setter and isTagAccessOnce.
        controller.readerConnection.isNoRepeat = once
    }

    @Invocable
    fun isTagAccessOnce():Boolean{
        checkConnection()
        return controller.readerConnection.isNoRepeat
    }

    /** タグのデータを読み出す。 */
    @Invocable
    fun startReadTag(
        memoryType: Int,
        wordOffset: Int,
        wordCount: Int,
        password: String = "",
    ) {
        checkConnection()
        // wordOffset and wordCount are forwarded as given, with no range checking in this class.
        controller.readerConnection.readTag(memoryType, wordOffset, wordCount, password)
    }

    /**
     * タグにデータを書き込む。
     *
     * @param memoryType 書き込むタグのメモリー種別
     * @param wordOffset 書き込むタグのメモリーのオフセット
     * @param words タグに書き込むデータの文字列（ワード単位）
     * @param uii データを書き込むタグの UII
     * @param password データを書き込むタグのパスワード
     */
    @Invocable
    fun writeSingleTag(
        memoryType: Int,
        wordOffset: Int,
        words: String,
        uii: String,
        password: String = "",
    ) {
        checkConnection()

        try {
            // Any NumberFormatException from the conversion is caught below and rethrown as
            // DeviceOperationException with ERR005.
            val bytes: ByteArray = BinaryConverter.toBytes(words)
            // A word is two bytes, so 4 bytes pass as two words while 3 bytes give 3 % 2 = 1 and
            // are rejected. This IllegalArgumentException propagates as is, because the catch
            // below only matches its subclass NumberFormatException.
            if (bytes.size % 2 != 0) {
                throw IllegalArgumentException("'words' must be specified in words")
            }
            controller.readerConnection.writeTag(
                memoryType,
                wordOffset,
                bytes,
                uii,
                password
            )
        } catch (e: NumberFormatException) {
            // The message comes from the ERR005 string resource, so its language follows the app's
            // resources.
            throw DeviceOperationException(context.getString(R.string.ERR005))
        }
    }

    @Invocable
    fun lockSingleTag(
        target: Int, type: Int, uii: String,
        password: String = "",
    ) {
        checkConnection()
        controller.readerConnection.lockTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: String = "") {
        checkConnection()
        controller.readerConnection.killTag(uii, password)
    }

    /** タグアクセスを停止する。 */
    @Invocable
    fun stopAccessTag() {
        checkConnection()
        controller.readerConnection.stop()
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
        checkConnection()
        // The reader's result is returned directly as the Boolean outcome of the mask setting.
        return controller.readerConnection.setTagAccessMask(
            memoryType,
            maskOffset,
            maskBits,
            maskPattern
        )
    }

    /** マスクを解除する。 */
    @Invocable
    fun clearMask() {
        checkConnection()
        controller.readerConnection.clearMask()
    }

    /** 無線モジュールのチャンネル番号を設定する。 */
    @Invocable
    fun setRadioChannel(channel: Int) {
        checkConnection()
        controller.readerConnection.setRadioChannel(channel)
    }

    /** 無線モジュールのチャンネル設定を取得する。 */
    @Invocable
    fun getRadioChannel(): Int {
        checkConnection()
        // Getters read the reader connection's property on every call; nothing is cached here.
        return controller.readerConnection.radioChannel
    }

    /** 電波の送信出力の設定を行う。 */
    @Invocable
    fun setRadioPower(power: Int) {
        checkConnection()
        controller.readerConnection.setRadioPower(power)
    }

    /** 電波の送信出力の設定を取得する。 */
    @Invocable
    fun getRadioPower(): Int {
        checkConnection()
        return controller.readerConnection.radioPower
    }

    /** アルゴリズム Q 値を設定する。 */
    @Invocable
    fun setQValue(value: Int) {
        checkConnection()
        controller.readerConnection.setQValue(value)
    }

    /** アルゴリズム Q 値を取得する。 */
    @Invocable
    fun getQValue(): Int {
        checkConnection()
        return controller.readerConnection.qValue
    }

    /** タグとの送信切り替えモードを設定する。 */
    @Invocable
    fun setTxTime(txtime: Int) {
        checkConnection()
        controller.readerConnection.setTxTime(txtime)
    }

    /** タグとの送信切り替えモードを取得する。 */
    @Invocable
    fun getTxTime(): Int {
        checkConnection()
        return controller.readerConnection.txTime
    }

    /** ブザー音量を設定する。 */
    @Invocable
    fun setBuzzerVolume(value: Int, persistent: Boolean = false) {
        checkConnection()
        // persistent is passed straight through and defaults to false.
        controller.readerConnection.setBuzzerVolume(value, persistent)
    }

    /** ブザー音量を取得する。 */
    @Invocable
    fun getBuzzerVolume():Int {
        checkConnection()
        return controller.readerConnection.buzzerVolume
    }

    /** インベントリ時のセッションを設定する。 */
    @Invocable
    fun setSessionFlag(session: Int) {
        checkConnection()
        controller.readerConnection.setSessionFlag(session)
    }

    /**
     * 本体のバッテリー残量を取得する。
     */
    @Invocable
    fun getBatteryLevel():Int{
        checkConnection()
        return controller.readerConnection.batteryLevel
    }

    /**
     * インベントリ時のセッションを取得する。
     */
    @Invocable
    fun getSessionFlag():Int{
        checkConnection()
        return controller.readerConnection.sessionFlag
    }

    @Invocable
    fun setDecodeTagEPC(type:Int){
        // Goes to the controller itself rather than readerConnection, and runs without
        // checkConnection.
        controller.setDecodeTagEPC(type)
    }

    /**
     * RFID の読み取りモジュールの接続を必要とする操作の実行の前にチェックを行う。
     * 未接続の場合は DeviceOperationException を投げる。
     */
    private fun checkConnection() {
        // isConnected is checked on every call, so a connection lost between calls shows up as
        // ERR004 on the next operation.
        if (!controller.isConnected) {
            throw DeviceOperationException(context.getString(R.string.ERR004))
        }
    }
}
