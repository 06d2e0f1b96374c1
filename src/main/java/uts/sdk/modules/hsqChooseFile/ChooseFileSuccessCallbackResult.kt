/*
 * Success callback payload: the chosen ChooseFileItem list plus a non-null status message.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseFileSuccessCallbackResult(
	@JsonNotNull
	var tempFiles: UTSArray<ChooseFileItem>,
	@JsonNotNull
	var errMsg: String
) : UTSObject()
