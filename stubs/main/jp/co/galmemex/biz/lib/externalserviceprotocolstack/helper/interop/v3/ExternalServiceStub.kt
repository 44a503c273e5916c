// Stand-in for the maker's service-protocol library: the binder through which other apps say hello, call this
// service's functions by name and receive its events.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

/** Each transaction runs on the thread it arrives on (a binder thread on a device). */
class ExternalServiceStub private constructor(
    val context: Context,
    private val serviceName: String,
    private val onHandshaking: (() -> Unit)?,
) : Binder() {
    companion object {
        const val DESCRIPTOR = "jp.co.galmemex.biz.lib.externalserviceprotocolstack.v3"

        /** data: token, params (JSON array text or null), client's event binder (or null). reply: service name. */
        const val TRANSACTION_HELLO = IBinder.FIRST_CALL_TRANSACTION

        /** data: token, function name with its prefix, arguments (JSON array text). reply: {"result": ...} or {"error": ...}. */
        const val TRANSACTION_CALL = IBinder.FIRST_CALL_TRANSACTION + 1

        /** Sent one-way to the client's event binder. data: token, event name, arguments (JSON array text). */
        const val TRANSACTION_EVENT = IBinder.FIRST_CALL_TRANSACTION + 2
    }

    class Builder(private val context: Context) {
        private var serviceName = ""
        private var onHandshaking: (() -> Unit)? = null

        fun setServiceName_2(name: String) = apply { serviceName = name }

        fun setOnHandshakingListener_2(listener: () -> Unit) = apply { onHandshaking = listener }

        fun build() = ExternalServiceStub(context, serviceName, onHandshaking)
    }

    /** The parameters of the client's hello, or null. */
    @Volatile
    var helloParams: JSONArray? = null
        private set

    val functionStore = FunctionStore()

    @Volatile
    private var greeted = false

    @Volatile
    private var client: IBinder? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_HELLO -> {
                data.enforceInterface(DESCRIPTOR)
                helloParams = data.readString()?.let { JSONArray(it) }
                client = data.readStrongBinder()
                greeted = true
                onHandshaking?.invoke()
                reply?.writeNoException()
                reply?.writeString(serviceName)
            }
            TRANSACTION_CALL -> {
                data.enforceInterface(DESCRIPTOR)
                val name = data.readString()
                val args = data.readString()
                val answer = call(name ?: "", args)
                reply?.writeNoException()
                reply?.writeString(answer.toString())
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    private fun call(name: String, args: String?): JSONObject {
        return try {
            check(greeted) { "No hello before calling $name" }
            val result = functionStore.call(name, JSONArray(args ?: "[]"))
            JSONObject().put("result", if (result == null || result == Unit) JSONObject.NULL else result)
        } catch (e: Exception) {
            val cause = if (e is InvocationTargetException) e.targetException else e
            JSONObject().put("error", cause.message ?: cause.javaClass.name)
        }
    }

    /** Sends an event to the client that said hello; nothing happens when there is none. */
    fun sendEvent(name: String, args: JSONArray) {
        val target = client ?: return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeString(name)
            data.writeString(args.toString())
            target.transact(TRANSACTION_EVENT, data, null, IBinder.FLAG_ONEWAY)
        } catch (e: RemoteException) {
        } finally {
            data.recycle()
        }
    }

    /** Forgets the client, its hello parameters and the registered functions. */
    fun dispose() {
        client = null
        helloParams = null
        greeted = false
        functionStore.clear()
    }
}
