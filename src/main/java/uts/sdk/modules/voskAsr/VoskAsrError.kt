/*
 * Error holder with a numeric code, a message and a recoverable flag.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VoskAsrError(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var message: String,
    @JsonNotNull
    open var recoverable: Boolean = false,
) : UTSObject()
