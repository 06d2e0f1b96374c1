/*
 * Describes one chosen file, as delivered in the success result's tempFiles; every field is
 * required and marked non-null for JSON.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChooseFileItem(
	@JsonNotNull
	var name: String,
	@JsonNotNull
	var path: String,
	@JsonNotNull
	var uploadName: String,
	@JsonNotNull
	var fileExt: String,
	@JsonNotNull
	var size: Number, // 字节
	@JsonNotNull
	var time: Number, // 修改时间戳
	@JsonNotNull
	var type: String // 类型
) : UTSObject()
