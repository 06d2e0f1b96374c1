/*
 * Uploads a local file by PUT on a background thread and turns the native "<code>:<message>" text
 * into a promise that resolves on 2xx and rejects otherwise. The JS entry point converts its JSON
 * options and returns the promise as a Deferred.
 */
package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts._uO
import io.dcloud.uts.toDeferred
import io.dcloud.uts.UTSPromise
import kotlinx.coroutines.Deferred

fun uploadFileByPut(options: StreamUploadOptions): UTSPromise<StreamUploadResult> {
	return UTSPromise<StreamUploadResult> { resolve, reject ->
		val timeoutMs = options.timeout?.toInt() ?: 120000
		Thread {
			// The native result is formatted as "<code>:<message>"
			val resultText = StreamUploadNative.uploadFileByPut(options.filePath, options.url, options.headerNames, options.headerValues, timeoutMs)
			// Only the first colon splits the text, so "404:Not Found: x" gives code 404 and
			// message "Not Found: x".
			val splitIndex = resultText.indexOf(":")
			val statusCode = resultText.substring(0, splitIndex).toInt()
			val statusMessage = resultText.substring(splitIndex + 1)
			if (statusCode in 200..299) {
				resolve(
					StreamUploadResult(
						statusCode = statusCode,
						statusMessage = statusMessage
					)
				)
			} else {
				// The native error codes 9013001 and 9013002 also end up here, since they fall
				// outside 200..299.
				reject(_uO("errCode" to statusCode, "errMsg" to statusMessage))
			}
		}.start()
	}
}

suspend fun uploadFileByPutByJs(options: StreamUploadOptionsJSONObject): Deferred<StreamUploadResult> {
	return uploadFileByPut(
		StreamUploadOptions(
			filePath = options.filePath,
			url = options.url,
			headerNames = options.headerNames,
			headerValues = options.headerValues,
			timeout = options.timeout
		)
	).toDeferred()
}
