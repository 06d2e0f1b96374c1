/*
 * Holds the language, version, source, builtin and installed flags, path and size of one speech
 * model as a UTSObject. Each field is marked JsonNotNull and starts non-null, so every field has a
 * value.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

public open class VoskModelInfo : UTSObject {
    @JsonNotNull
    public var language: String = ""
    @JsonNotNull
    public var version: String = ""
    @JsonNotNull
    public var source: String = ""
    @JsonNotNull
    public var builtin: Boolean = false
    @JsonNotNull
    public var installed: Boolean = false
    @JsonNotNull
    public var path: String = ""
    @JsonNotNull
    public var size: Number = 0

    /**
     * Copies every argument into its field; builtin and installed default to false when omitted.
     */
    constructor(
        language: String,
        version: String,
        source: String,
        builtin: Boolean = false,
        installed: Boolean = false,
        path: String,
        size: Number,
    ): super() {
        this.language = language
        this.version = version
        this.source = source
        this.builtin = builtin
        this.installed = installed
        this.path = path
        this.size = size
    }
}
