// Stand-in for the uni-app runtime's downloadFile types (uts.sdk.modules.DCloudUniNetwork), which no
// registry serves: only the fields these modules use.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSObject

open class DownloadFileOptions(
	var url: String,
	var filePath: String,
	var success: ((result: DownloadFileSuccess) -> Unit)? = null,
	var fail: ((result: DownloadFileFail) -> Unit)? = null
) : UTSObject()

/** tempFilePath is the saved file's absolute path, "" when the server answered with an error status. */
open class DownloadFileSuccess(var tempFilePath: String, var statusCode: Number) : UTSObject()

open class DownloadFileFail(errMsg: String) : UTSError(errMsg)
