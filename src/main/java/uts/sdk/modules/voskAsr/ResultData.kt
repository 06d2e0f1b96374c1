/*
 * Holds one non-null text string, used as ResultType's data payload.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResultData(
    @JsonNotNull
    open var text: String,
) : UTSObject()
