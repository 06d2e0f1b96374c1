/*
 * Holds the 2xx status code and message that resolve the upload promise.
 */
package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamUploadResult(
	@JsonNotNull
	open var statusCode: Number,
	@JsonNotNull
	open var statusMessage: String
) : UTSObject()
