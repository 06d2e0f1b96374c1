// Stand-in for the Vosk speech engine (org.vosk): the served engine ships only x86-64 native code and
// no registry serves a model, so these classes check their inputs and recognise nothing themselves.
package org.vosk

import java.io.File
import java.io.IOException

/** Loads nothing; a model is any existing folder. */
class Model(path: String) : AutoCloseable {
	/** A closed model is freed: no recognizer can be made from it. */
	var closed = false
		private set

	init {
		if (!File(path).isDirectory) {
			throw IOException("Failed to create a model: " + path)
		}
	}

	override fun close() {
		closed = true
	}
}

class Recognizer(model: Model, sampleRate: Float) : AutoCloseable {
	init {
		if (model.closed) {
			throw IOException("The model is freed")
		}
	}

	override fun close() {}
}
