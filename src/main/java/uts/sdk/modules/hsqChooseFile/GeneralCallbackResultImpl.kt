/*
 * Builds a failure result from an error code; a null errMsg is resolved from uniErrors by that
 * code.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.UTSError

class GeneralCallbackResultImpl(errCode: Number, errMsg: String? = null) : GeneralCallbackResult {
	override var data: Any? = null
	/**
	 * Overwritten in init, so this default never survives construction.
	 */
	override var errCode: Number = 9012001
	override var errMsg: String = ""
	override var cause: UTSError? = null
	override var errSubject: String = uniErrorSubject

	init {
		this.errCode = errCode
		if (errMsg != null) {
			this.errMsg = errMsg
		} else {
			this.errMsg = resolveErrorMessage(uniErrors[errCode] as String)
		}
	}
}
