/*
 * Pairs a numeric code with a CallbackData payload; neither field may be null.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CallbackType(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var data: CallbackData,
) : UTSObject()
