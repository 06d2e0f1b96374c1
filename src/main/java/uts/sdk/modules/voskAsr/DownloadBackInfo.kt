/*
 * Pairs a numeric code with a file path string; neither field may be null.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DownloadBackInfo(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var filePath: String,
) : UTSObject()
