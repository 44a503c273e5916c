/*
 * Adapts one reader connection to the bound client: connect builds a DOTReaderConnection with this
 * object as both state and scan listener, and every listener callback becomes a stub.sendEvent
 * whose arguments are a JSON array. isConnected and decodeTag are volatile because they are
 * written on the calling thread and read or written from callbacks on the main looper. The decode
 * choice is held here so a connection made later receives it at connect time.
 */
package jp.co.galmemex.biz.util.rfid.tss.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag
import jp.co.galmemex.biz.util.rfid.tag.Tag
import jp.co.galmemex.biz.util.rfid.tss.reader.DOTReaderConnection

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the reader connection for the client bound to stub and sends the reader's events to it.
 * connect must run off the main thread, because DOTReaderConnection waits for the main looper;
 * the events arrive on the main looper.
 */
class HardwareController(private val stub: ExternalServiceStub) :
    OnReaderStateChangedListener, OnScanStateChangedListener {

    /** The connection made by the last connect that returned. */
    lateinit var readerConnection: ReaderConnection
        private set

    /** True from a connect that returned until disconnect, dispose or a reported Disconnected. */
    @Volatile
    var isConnected = false
        private set

    @Volatile
    private var decodeTag = false

    /** Throws DeviceOperationException (ERR003) when the reader cannot be connected. */
    fun connect(deviceName: String) {
        // If the constructor throws, readerConnection and isConnected keep their earlier values.
        readerConnection = DOTReaderConnection(stub.context, deviceName, this, this)
        // Applies a decode choice made before this connection existed.
        readerConnection.setTagDecode(decodeTag)
        isConnected = true
    }

    fun disconnect() {
        isConnected = false
        // Without this guard the lateinit property would throw before the first connect.
        if (::readerConnection.isInitialized) {
            readerConnection.dispose()
        }
    }

    fun dispose() {
        disconnect()
    }

    /** Type 0 turns the decode of scanned EPCs off, any other type on, now and for later connections. */
    fun setDecodeTagEPC(type: Int) {
        decodeTag = type != 0
        if (::readerConnection.isInitialized) {
            readerConnection.setTagDecode(decodeTag)
        }
    }

    override fun onReaderStateChanged(state: RFID_DEVICE_STATE) {
        // Only Disconnected changes isConnected; Finding and Connected are just forwarded.
        if (state == RFID_DEVICE_STATE.Disconnected) {
            isConnected = false
        }
        stub.sendEvent("onReaderStateChanged", JSONArray().put(state.name))
    }

    override fun onScannerEvent(event: String) {
        stub.sendEvent("onScannerEvent", JSONArray().put(event))
    }

    override fun onScanTriggerStateChanged(isPressed: Boolean) {
        stub.sendEvent("onScanTriggerStateChanged", JSONArray().put(isPressed))
    }

    override fun onTagScanned(epc: String, tag: Tag?, extra: String?, rssi: Float) {
        // Only an SGTIN96Tag becomes an object; null or any other Tag sends JSON null, so the
        // event always has four elements, such as ["3074...", {"filter":1,...}, null, -52.5].
        val decoded = (tag as? SGTIN96Tag)?.let {
            JSONObject()
                .put("filter", it.filter)
                .put("partition", it.partition)
                .put("companyPrefix", it.companyPrefix)
                .put("itemReference", it.itemReference)
                .put("serial", it.serial)
        } ?: JSONObject.NULL
        stub.sendEvent(
            "onTagScanned",
            JSONArray().put(epc).put(decoded).put(extra ?: JSONObject.NULL).put(rssi)
        )
    }
}
