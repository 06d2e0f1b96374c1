// Stand-in for the Vosk speech engine (org.vosk): the served engine ships only x86-64 native code and
// no registry serves a model, so these classes check their inputs and recognise nothing themselves.
package org.vosk

import java.io.File
import java.io.IOException

/** Loads nothing; a model is any existing folder. */
class Model(path: String) : AutoCloseable {
	init {
		if (!File(path).isDirectory) {
			throw IOException("Failed to create a model: " + path)
		}
	}

	override fun close() {}
}

class Recognizer(model: Model, sampleRate: Float) : AutoCloseable {
	override fun close() {}
}
