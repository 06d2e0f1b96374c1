/*
 * Carries a choose-file request: optional count, type, source and extension filters, a file name
 * and cache naming strategy, plus callbacks. Every field defaults to null, so callers pass any
 * subset; success gets a ChooseFileSuccessCallbackResult and fail a GeneralCallbackResult.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseFileOption(
	/** 最大可选数量 */
	var count: Number? = null,
	/** 选择的文件类型 */
	var type: String? = null,
	/** 选择来源 */
	var sourceType: String? = null,
	/** 选择文件的扩展名 */
	var fileExt: UTSArray<String>? = null,


	/** 文件名 */
	var filename: String? = null,

	/** 缓存文件名策略 */
	var cacheNameMode: String? = null,

	/** 成功回调，参数为 tempFiles 和 errMsg */
	var success: ((res: ChooseFileSuccessCallbackResult) -> Unit)? = null,
	/** 失败回调 */
	var fail: ((res: GeneralCallbackResult) -> Unit)? = null,
	/** 完成回调 */
	var complete: ((res: Any) -> Unit)? = null,

) : UTSObject()
