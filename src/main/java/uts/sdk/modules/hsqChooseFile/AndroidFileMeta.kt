/*
 * Holds a file's name and byte size as a non-null pair.
 */
package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

internal class AndroidFileMeta(
	@JsonNotNull
	var name: String,
	@JsonNotNull
	var size: Number
) : UTSObject()
