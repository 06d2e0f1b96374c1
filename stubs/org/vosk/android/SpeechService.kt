// Stand-in for Vosk's Android microphone service (org.vosk.android), which no registry serves: it records
// nothing; the host speaks in the engine's place by handing hypotheses to the listener it keeps.
package org.vosk.android

import org.vosk.Recognizer

interface RecognitionListener {
	fun onPartialResult(hypothesis: String?)
	fun onResult(hypothesis: String?)
	fun onFinalResult(hypothesis: String?)
	fun onError(e: Exception?)
	fun onTimeout()
}

class SpeechService(recognizer: Recognizer, sampleRate: Float) {
	fun startListening(listener: RecognitionListener): Boolean {
		Companion.listener = listener
		return true
	}

	fun stop(): Boolean {
		listener = null
		return true
	}

	fun shutdown() {
		listener = null
	}

	companion object {
		/** The listener of the service now listening, null when none is. */
		@Volatile
		var listener: RecognitionListener? = null
			private set
	}
}
