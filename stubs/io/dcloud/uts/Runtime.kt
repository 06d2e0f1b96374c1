// Stand-in for the uni-app runtime's console, timers and promises (io.dcloud.uts): only the members
// these modules use, behaving as their JavaScript namesakes do. Timers run on the main looper, the
// thread the runtime runs its JS on.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun warn(vararg args: Any?) = println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

/** Calls the function every `delay` milliseconds until clearInterval gets the id returned. */
fun setInterval(callback: () -> Unit, delay: Number): Number {
	val id = ++lastTimerId
	val tick = object : Runnable {
		override fun run() {
			timerHandler.postDelayed(this, delay.toLong())
			callback()
		}
	}
	timers[id] = tick
	timerHandler.postDelayed(tick, delay.toLong())
	return id
}

fun clearInterval(id: Number) {
	timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}

/** The executor gets resolve and reject at once; the first of them to be called settles the promise. */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val settled = CompletableDeferred<T>()

	init {
		val reject = { reason: Any? -> settled.completeExceptionally(reason as? Throwable ?: UTSError(toJSONString(reason))); Unit }
		try {
			executor({ value -> settled.complete(value) }, reject)
		} catch (error: Throwable) {
			reject(error)
		}
	}
}

/** A rejection's reason, when it is not an error already, becomes a UTSError holding its JSON. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled
