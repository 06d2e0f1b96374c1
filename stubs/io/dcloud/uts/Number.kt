// Stand-in for the uni-app runtime's JS number and string helpers (io.dcloud.uts): only the members
// these modules use, behaving as their JavaScript namesakes do. A JS number is any kotlin.Number here.
package io.dcloud.uts

import java.util.regex.Pattern

object UTSNumber {
	fun from(value: Number): Number = value
}

object Date {
	fun now(): Number = System.currentTimeMillis()
}

private fun isWhole(value: Number): Boolean = value is Int || value is Long || value is Short || value is Byte

/** Sums of whole numbers stay whole, as long as a Long holds them; anything else is a double. */
private fun whole(value: Long): Number = if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
	if (isWhole(this) && isWhole(other)) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
	if (isWhole(this) && isWhole(other)) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
	if (isWhole(this) && isWhole(other)) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** Whole values print with no fraction, as in JS. */
internal fun numberToString(value: Number): String {
	val double = value.toDouble()
	return when {
		isWhole(value) -> value.toLong().toString()
		double == Math.floor(double) && !double.isInfinite() -> double.toLong().toString()
		else -> double.toString()
	}
}

/** `number.toString(radix)`: whole numbers in any radix, fractions in base 10. */
fun Number.toString(radix: Number): String {
	if (numberEquals(radix, 10)) {
		return numberToString(this)
	}
	return java.lang.Long.toString(toLong(), radix.toInt())
}

class UTSRegExp(pattern: String, flags: String) {
	val global = flags.contains("g")
	val pattern: Pattern = Pattern.compile(
		pattern,
		(if (flags.contains("i")) Pattern.CASE_INSENSITIVE else 0) or (if (flags.contains("m")) Pattern.MULTILINE else 0)
	)

	fun test(text: String): Boolean = pattern.matcher(text).find()
}

/** Replaces the first match, or every match with the "g" flag. */
fun String.replace(regex: UTSRegExp, replacement: String): String {
	val matcher = regex.pattern.matcher(this)
	return if (regex.global) matcher.replaceAll(replacement) else matcher.replaceFirst(replacement)
}

/** Keeps empty pieces: "archive.".split(".") is ["archive", ""]. */
fun String.split(separator: String): UTSArray<String> =
	UTSArray(Pattern.compile(Pattern.quote(separator)).split(this, -1).asList())

/** Indexes out of range are clamped, and a start past the end swaps the two, as in JS. */
fun String.substring(start: Number, end: Number? = null): String {
	val from = start.toInt().coerceIn(0, length)
	val to = (end ?: length).toInt().coerceIn(0, length)
	return subSequence(minOf(from, to), maxOf(from, to)).toString()
}

fun String.toLowerCase(): String = lowercase()
