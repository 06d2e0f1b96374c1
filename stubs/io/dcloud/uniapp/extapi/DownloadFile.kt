// Stand-in for the uni-app runtime's uni.downloadFile (io.dcloud.uniapp.extapi), which no registry
// serves: it really downloads the URL, off the caller's thread, into the file that filePath names.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import uts.sdk.modules.DCloudUniNetwork.DownloadFileFail
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileSuccess

/** "_doc/" stands for the app's doc folder, under its files dir. Any HTTP answer is a success. */
fun downloadFile(options: DownloadFileOptions) {
	Thread {
		try {
			val filesDir = UTSAndroid.getAppContext()?.filesDir ?: throw IOException("no app context")
			val target = File(File(filesDir, "doc"), options.filePath.removePrefix("_doc/"))
			val connection = URL(options.url).openConnection() as HttpURLConnection
			val statusCode = connection.responseCode
			var tempFilePath = ""
			if (statusCode in 200..299) {
				target.parentFile?.mkdirs()
				connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
				tempFilePath = target.absolutePath
			}
			connection.disconnect()
			options.success?.invoke(DownloadFileSuccess(tempFilePath, statusCode))
		} catch (error: IOException) {
			options.fail?.invoke(DownloadFileFail(error.message ?: "download failed"))
		}
	}.start()
}
