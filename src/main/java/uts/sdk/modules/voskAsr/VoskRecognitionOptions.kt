/*
 * Bundles the settings and optional event callbacks for a speech recognition request into one
 * UTSObject.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only language must be given; both flags default to false and every callback defaults to null, so
 * callers set just the ones they need.
 */
open class VoskRecognitionOptions (
  @JsonNotNull
  var language: String,
  @JsonNotNull
  var partialResults: Boolean = false,
  @JsonNotNull
  var autoStopOnSilence: Boolean = false,
  var onReady: (() -> Unit)? = null,
  var onPartialResult: ((text: String) -> Unit)? = null,
  var onFinalResult: ((text: String) -> Unit)? = null,
  var onError: ((code: Number, message: String, recoverable: Boolean) -> Unit)? = null,
  var onStateChange: ((state: String) -> Unit)? = null,
) : UTSObject()
