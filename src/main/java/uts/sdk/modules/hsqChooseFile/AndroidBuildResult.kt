package uts.sdk.modules.hsqChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 封装构建文件列表的中间结果
 */
internal class AndroidBuildResult(
    var item: ChooseFileItem? = null,
    @JsonNotNull
    var cacheFailed: Boolean = false
) : UTSObject()
