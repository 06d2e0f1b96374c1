/*
 * Sends a local file as the body of an HTTP PUT and reports the outcome as "<code>:<message>" text
 * instead of throwing. A missing file gives 9013001, an exception gives 9013002, and otherwise the
 * text holds the server status.
 */
package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts.UTSArray
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class StreamUploadNative {
	companion object {
		fun uploadFileByPut(filePath: String, urlString: String, headerNames: UTSArray<String>, headerValues: UTSArray<String>, timeout: Int): String {
			var connection: HttpURLConnection? = null
			val file = if (filePath.startsWith("file://")) {
				// A malformed file URI, or one with an authority, query or fragment, names no local file.
				try {
					File(URI(filePath))
				} catch (error: Exception) {
					null
				}
			} else {
				File(filePath)
			}
			if (file == null || !file.exists() || !file.isFile) {
				return "9013001:file-not-found"
			}
			try {
				connection = URL(urlString).openConnection() as HttpURLConnection
				connection.requestMethod = "PUT"
				connection.connectTimeout = timeout
				connection.readTimeout = timeout
				connection.doOutput = true
				connection.doInput = true
				// Sets Content-Length to the file size so the body streams out instead of being
				// buffered in memory.
				connection.setFixedLengthStreamingMode(file.length())
				// Headers pair by index, so names without a matching value are skipped and surplus
				// values are ignored.
				for (i in 0 until headerNames.size) {
					if (i < headerValues.size) {
						connection.setRequestProperty(headerNames[i], headerValues[i])
					}
				}
				FileInputStream(file).use { fileInputStream ->
					connection.outputStream.use { outputStream ->
						val buffer = ByteArray(8192)
						var readLength = fileInputStream.read(buffer)
						while (readLength >= 0) {
							if (readLength > 0) {
								outputStream.write(buffer, 0, readLength)
							}
							readLength = fileInputStream.read(buffer)
						}
						outputStream.flush()
					}
				}
				// Reading the status waits for the server's response to the fully sent body.
				val statusCode = connection.responseCode
				val statusMessage = connection.responseMessage ?: ""
				return "${statusCode}:${statusMessage}"
			} catch (error: Exception) {
				return "9013002:${error.message ?: "stream-upload-failed"}"
			} finally {
				// Runs on every exit from the try block, including errors raised after the
				// connection opened.
				connection?.disconnect()
			}
		}
	}
}
