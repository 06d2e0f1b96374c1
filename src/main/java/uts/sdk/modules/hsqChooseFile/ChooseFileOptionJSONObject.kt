package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JS-facing copy of ChooseFileOption; the callbacks are the JS functions the page passed.
 */
open class ChooseFileOptionJSONObject : UTSJSONObject {
	constructor() : super()
	open var count: Number? = null
	open var type: String? = null
	open var sourceType: String? = null
	open var fileExt: UTSArray<String>? = null
	open var filename: String? = null
	open var cacheNameMode: String? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
