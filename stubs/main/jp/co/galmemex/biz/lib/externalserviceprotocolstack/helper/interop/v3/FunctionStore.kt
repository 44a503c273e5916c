// Stand-in for the maker's service-protocol library: the store of functions a bound client may call by name.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters

class FunctionStore internal constructor() {
    private class Entry(val target: Any, val function: KFunction<*>)

    private val functions = ConcurrentHashMap<String, Entry>()

    /** Registers every @Invocable function of [target] under [prefix] + its name. */
    @JvmOverloads
    fun add(target: Any, prefix: String = "") {
        for (function in target::class.memberFunctions) {
            if (function.annotations.any { it is Invocable }) {
                functions[prefix + function.name] = Entry(target, function)
            }
        }
    }

    internal fun clear() = functions.clear()

    /** Calls [name] with [args] converted to its parameter types; omitted trailing arguments take their defaults. */
    internal fun call(name: String, args: JSONArray): Any? {
        val entry = functions[name] ?: throw NoSuchMethodException("No function named $name")
        val parameters = entry.function.valueParameters
        require(args.length() <= parameters.size) {
            "$name takes ${parameters.size} arguments, got ${args.length()}"
        }
        val values = HashMap<KParameter, Any?>()
        values[entry.function.instanceParameter!!] = entry.target
        parameters.forEachIndexed { i, parameter ->
            if (i < args.length()) {
                values[parameter] = convert(args, i, parameter)
            } else {
                require(parameter.isOptional) { "$name: missing argument ${parameter.name}" }
            }
        }
        return entry.function.callBy(values)
    }

    private fun convert(args: JSONArray, i: Int, parameter: KParameter): Any? {
        if (args.isNull(i)) return null
        return when (parameter.type.classifier) {
            Int::class -> args.getInt(i)
            Long::class -> args.getLong(i)
            Boolean::class -> args.getBoolean(i)
            Double::class -> args.getDouble(i)
            Float::class -> args.getDouble(i).toFloat()
            String::class -> args.getString(i)
            else -> args.get(i)
        }
    }
}
