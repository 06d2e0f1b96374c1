// Stand-in for the uni-app runtime's Android bridge (io.dcloud.uts.UTSAndroid): the host hands it its
// Activity and the activity results it receives; the modules read the first and register for the second.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
	private var activity: Activity? = null
	private val resultHandlers = ArrayList<(Int, Int, Intent?) -> Unit>()

	/** Called by the host when its page's Activity starts, and with null when it ends. */
	fun setUniActivity(activity: Activity?) {
		this.activity = activity
	}

	/** Called by the host with each result its Activity receives. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		resultHandlers.toList().forEach { it(requestCode, resultCode, data) }
	}

	fun getUniActivity(): Activity? = activity

	fun getAppContext(): Context? = activity?.applicationContext

	fun getAppCachePath(): String? = getAppContext()?.cacheDir?.absolutePath

	fun onAppActivityResult(handler: (Int, Int, Intent?) -> Unit) {
		resultHandlers.add(handler)
	}

	fun offAppActivityResult(handler: (Int, Int, Intent?) -> Unit) {
		resultHandlers.remove(handler)
	}
}
