/*
 * Parameter holder for model setup where only zipModelPath must be supplied.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class InitModelData(
    open var modelPath: String? = null,
    @JsonNotNull
    open var zipModelPath: String,
    open var voskType: String? = null,
    open var spkModelPath: String? = null,
    open var outputAllContent: Boolean? = null,
    open var hotwords: UTSArray<String>? = null,
    open var isRemoveSpaces: Boolean? = null,
    open var modelLanguage: String? = null,
) : UTSObject()
