/*
 * Holds the same options in JSON-backed form, and the JS entry point copies them field by field
 * into StreamUploadOptions.
 */
package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class StreamUploadOptionsJSONObject : UTSJSONObject {
	constructor() : super()
	open lateinit var filePath: String
	open lateinit var headerNames: UTSArray<String>
	open lateinit var headerValues: UTSArray<String>
	open var timeout: Number? = null
	open lateinit var url: String
}
