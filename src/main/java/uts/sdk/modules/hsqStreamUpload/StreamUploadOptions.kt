/*
 * Holds the typed upload options, with header arrays paired by index and a null timeout falling
 * back to 120000 ms.
 */
package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamUploadOptions(
	@JsonNotNull
	open var filePath: String,
	@JsonNotNull
	open var url: String,
	@JsonNotNull
	open var headerNames: UTSArray<String>,
	@JsonNotNull
	open var headerValues: UTSArray<String>,
	open var timeout: Number? = null
) : UTSObject()
