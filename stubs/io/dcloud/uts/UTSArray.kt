// Stand-in for the uni-app runtime's JS Array and Map (io.dcloud.uts): only the members these modules
// use, behaving as their JavaScript namesakes do.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
	constructor() : super()
	constructor(elements: Collection<E>) : super(elements)

	/** Setting a shorter length drops the elements past it, as in JS. */
	var length: Number
		get() = size
		set(value) {
			while (size > value.toInt()) {
				removeAt(size - 1)
			}
		}

	fun push(vararg elements: E): Number {
		addAll(elements)
		return size
	}

	fun includes(element: E): Boolean = contains(element)

	operator fun get(index: Number): E = get(index.toInt())

	override fun toString(): String = toJSONString(this)

	companion object {
		fun <T> fromNative(array: Array<T>): UTSArray<T> = UTSArray(array.asList())
	}
}

/** The JS array literal `[a, b, ...]`. */
fun <T> _uA(vararg elements: T): UTSArray<T> = UTSArray(elements.asList())

/** A JS Map built from `[[key, value], ...]`; numeric keys compare by value. */
open class Map<K, V>(entries: Iterable<Iterable<Any?>>? = null) {
	private val values = LinkedHashMap<Any?, V>()

	init {
		entries?.forEach {
			val pair = it.toList()
			@Suppress("UNCHECKED_CAST")
			values[keyOf(pair[0])] = pair[1] as V
		}
	}

	operator fun get(key: K): V? = values[keyOf(key)]

	private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
}
