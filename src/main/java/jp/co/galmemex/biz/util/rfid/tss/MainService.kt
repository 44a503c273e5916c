/*
 * Bound Android service that exposes RFID reader operations through an ExternalServiceStub. onBind
 * builds the stub and returns it as the binder. When the stub reports a handshake, onHandshaking
 * builds a HardwareController on that stub, wraps it in MidLevelApi and then HighLevelApi, and
 * registers both in the stub's function store. onUnbind disposes the controller before the stub,
 * so the next bind starts from a freshly built stub.
 */
package jp.co.galmemex.biz.util.rfid.tss

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.tss.api.HardwareController
import jp.co.galmemex.biz.util.rfid.tss.api.HighLevelApi
import jp.co.galmemex.biz.util.rfid.tss.api.MidLevelApi

import org.json.JSONException

class MainService : Service() {
    companion object {
        const val TAG = "RFID_POWERUPTOOL"
    }

    /**
     * Assigned in onBind; onHandshaking and onUnbind both read it, so they depend on onBind having
     * run first.
     */
    private lateinit var stub :ExternalServiceStub

    /**
     * Null until a handshake completes and again after unbind; the safe call in onUnbind covers an
     * unbind with no handshake.
     */
    private var mController: HardwareController? = null

    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind")

        // The service name is this class's fully qualified name, and API setup is deferred to the
        // handshake listener instead of being done at bind time.
        stub =
            ExternalServiceStub.Builder(this).setServiceName_2(MainService::class.java.name)
                .setOnHandshakingListener_2 { onHandshaking() }.build()

        return stub
    }

    private fun onHandshaking() {
        // The controller talks through the same stub that receives the remote calls.
        mController = HardwareController(stub)
        val midLevelApi = MidLevelApi(this, mController!!)
        val highLevelApi = HighLevelApi(midLevelApi)

        // hello パラメータの先頭要素は読み出すが、値は使用しない
        val params = stub.helloParams
        if (params != null) {
            try {
                if (0 < params.length()) {
                    params.getBoolean(0)
                }
            } catch (e: JSONException) {
            }
        }

        // high level functions と、"intrinsic." を前置した mid level functions を登録する
        stub.functionStore.apply {
            add(highLevelApi)
            // The prefix lets both objects share one store even though they expose methods with
            // the same names, such as connect and getVersion.
            add(midLevelApi, "intrinsic.")
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "onUnbind")
        mController?.dispose()
        mController = null
        stub.dispose()
        // Returning false means Android will not call onRebind, so a later client goes through
        // onBind again.
        return false
    }
}
