/*
 * Contract for failure callback payloads, implemented by GeneralCallbackResultImpl.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.UTSError

interface GeneralCallbackResult {
	var data: Any?
	var errCode: Number
	var errMsg: String
	var errSubject: String
	var cause: UTSError?
}
