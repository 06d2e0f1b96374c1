/*
 * Data holder with one non-null model path, nested in CallbackType's data field.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CallbackData(
    @JsonNotNull
    open var modelPath: String,
) : UTSObject()
