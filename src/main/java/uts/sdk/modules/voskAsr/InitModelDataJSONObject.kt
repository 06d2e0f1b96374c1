/*
 * Mirrors InitModelData's fields as mutable properties on a UTSJSONObject subclass, all nullable
 * except zipModelPath.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class InitModelDataJSONObject : UTSJSONObject() {
    open var modelPath: String? = null
    /**
     * Because this is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var zipModelPath: String
    open var voskType: String? = null
    open var spkModelPath: String? = null
    open var outputAllContent: Boolean? = null
    open var hotwords: UTSArray<String>? = null
    open var isRemoveSpaces: Boolean? = null
    open var modelLanguage: String? = null
}
