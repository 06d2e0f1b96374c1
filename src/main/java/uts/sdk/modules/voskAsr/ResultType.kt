/*
 * Pairs a numeric code with a non-null ResultData payload.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResultType(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var data: ResultData,
) : UTSObject()
