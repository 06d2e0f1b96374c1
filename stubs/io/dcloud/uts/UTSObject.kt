// Stand-in for the uni-app runtime's object types (io.dcloud.uts), which no registry serves: only the
// members these modules use, behaving as their JavaScript namesakes do.
package io.dcloud.uts

/** Marks a field that the JS side never sees as null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** Base of the typed objects handed to JS; prints as JSON, as JSON.stringify would. */
open class UTSObject {
	override fun toString(): String {
		val fields = LinkedHashMap<String, Any?>()
		var type: Class<*>? = javaClass
		while (type != null && type != UTSObject::class.java) {
			for (field in type.declaredFields) {
				if (!java.lang.reflect.Modifier.isStatic(field.modifiers) && !fields.containsKey(field.name)) {
					field.isAccessible = true
					fields[field.name] = field.get(this)
				}
			}
			type = type.superclass
		}
		return toJSONString(fields)
	}
}

/** A plain JS object: its keys live in a map. */
open class UTSJSONObject() {
	val entries = LinkedHashMap<String, Any?>()

	fun getString(key: String): String? = entries[key] as? String

	fun getBoolean(key: String): Boolean? = entries[key] as? Boolean

	override fun toString(): String = toJSONString(entries)
}

/** The JS object literal `{key: value, ...}`. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val result = UTSJSONObject()
	result.entries.putAll(pairs)
	return result
}

open class UTSError(message: String? = null) : Exception(message)

/** A JS function handed to native code; the host implements invoke. */
abstract class UTSCallback {
	/** A native wrapper the module may cache on the callback. */
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

internal fun toJSONString(value: Any?): String = when (value) {
	null -> "null"
	is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
	is Number -> numberToString(value)
	is Boolean -> value.toString()
	is kotlin.collections.Map<*, *> -> value.entries.joinToString(",", "{", "}") { toJSONString(it.key.toString()) + ":" + toJSONString(it.value) }
	is Iterable<*> -> value.joinToString(",", "[", "]") { toJSONString(it) }
	is Function<*> -> "null"
	is UTSObject, is UTSJSONObject -> value.toString()
	else -> toJSONString(value.toString())
}
