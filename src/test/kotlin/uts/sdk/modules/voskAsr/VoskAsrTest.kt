package uts.sdk.modules.voskAsr

import android.app.Activity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.toDeferred
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vosk.android.SpeechService
import uts.sdk.modules.JsCallback
import uts.sdk.modules.idle
import uts.sdk.modules.serve
import uts.sdk.modules.startHost
import uts.sdk.modules.url

@RunWith(RobolectricTestRunner::class)
class VoskAsrTest {
	private lateinit var activity: Activity
	private val events = ArrayList<String>()

	@Before
	fun setUp() {
		activity = startHost()
	}

	@After
	fun tearDown() = destroyVosk()

	/** A model zip whose top folder is root, with the extra entries first. */
	private fun modelZip(name: String, root: String, vararg extra: String) = File(activity.cacheDir, name).apply {
		ZipOutputStream(outputStream()).use { zip ->
			(extra.toList() + listOf("$root/am/final.mdl", "$root/conf/model.conf")).forEach {
				zip.putNextEntry(ZipEntry(it))
				zip.write(it.toByteArray())
			}
		}
	}

	private fun modelsDir() = File(activity.filesDir, "vosk-models")

	/** The promise's result once the prepare poll ran, or the rejection's reason. */
	@OptIn(ExperimentalCoroutinesApi::class)
	private fun settle(promise: Any?): Any? {
		idle(250)
		val deferred = (promise as UTSPromise<*>).toDeferred()
		return deferred.getCompletionExceptionOrNull()?.message ?: deferred.getCompleted()
	}

	private fun speak(vararg hypotheses: String) = hypotheses.forEach {
		val listener = SpeechService.listener!!
		if (it.startsWith("{\"partial\"")) listener.onPartialResult(it) else listener.onResult(it)
		idle(200)
	}

	private fun recording() = VoskRecognitionOptions(
		language = "en-US",
		onReady = { events.add("ready") },
		onPartialResult = { events.add("partial:$it") },
		onFinalResult = { events.add("final:$it") },
		onError = { code, message, _ -> events.add("error:$code:$message") },
		onStateChange = { events.add("state:$it") }
	)

	@Test
	fun preparesTheBuiltinModels() {
		assertEquals(true, invokeVoskAsr("isEngineAvailable", null))
		assertEquals(listOf("zh-CN", "en-US"), invokeVoskAsr("getBuiltinLanguages", null))

		val models = settle(invokeVoskAsrByJs("prepareBuiltinModels", _uA("zh-CN", "en-US"))) as UTSArray<*>
		assertEquals(models, invokeVoskAsr("getInstalledModels", null))
		val cn = File(modelsDir(), "vosk-model-zh-CN/vosk-model-small-cn-0.22").absolutePath
		val us = File(modelsDir(), "vosk-model-en-US/vosk-model-small-en-us-0.15").absolutePath
		assertEquals(
			"[{\"language\":\"zh-CN\",\"version\":\"builtin-v1\",\"source\":\"builtin\",\"builtin\":true,\"installed\":true,\"path\":\"$cn\",\"size\":0}," +
				"{\"language\":\"en-US\",\"version\":\"builtin-v1\",\"source\":\"builtin\",\"builtin\":true,\"installed\":true,\"path\":\"$us\",\"size\":0}]",
			models.toString()
		)
		assertTrue(File(us, "conf/model.conf").isFile)
		assertTrue((settle(invokeVoskAsr("prepareBuiltinModels", _uA("fr"))) as String).startsWith("{\"code\":80001,"))
	}

	@Test
	fun preparesDownloadedModelsAndInitsModels() {
		val zip = modelZip("fr.zip", "vosk-model-small-fr", "../escaped.txt").absolutePath
		val models = settle(prepareDownloadedModel(_uO("language" to "fr", "zipPath" to zip))) as UTSArray<VoskModelInfo>
		val root = File(modelsDir(), "vosk-model-fr/vosk-model-small-fr").absolutePath
		assertEquals(root, models.single().path)
		assertFalse(File(modelsDir(), "escaped.txt").exists())
		// The unzipped root is reused without reading the archive again.
		val again = settle(invokeVoskAsr("prepareDownloadedModel", _uO("language" to "fr", "zipPath" to File(root, "am/final.mdl").path)))
		assertEquals(root, (again as UTSArray<VoskModelInfo>).single().path)
		assertTrue((settle(prepareDownloadedModel(_uO("language" to "fr"))) as String).contains("80001"))

		val results = JsCallback()
		initVoskModelByJs(InitModelDataJSONObject().apply { zipModelPath = modelZip("de.zip", "de").absolutePath; modelLanguage = "de" }, results)
		initVoskModel(InitModelData(modelPath = root, zipModelPath = "")) { results.calls.add(it) }
		initVoskModel(InitModelData(modelPath = root + "-missing", zipModelPath = "")) { results.calls.add(it) }
		initVoskModel(InitModelData(zipModelPath = "")) { results.calls.add(it) }
		val de = File(modelsDir(), "vosk-model-de/de").absolutePath
		assertEquals(listOf("0:$de", "0:$root", "-1:", "-1:"), results.calls.map { (it as CallbackType).code.toString() + ":" + it.data.modelPath })

		// A folder or a zip whose model fails to load leaves the model already loaded in use.
		initVoskModel(InitModelData(modelPath = root, zipModelPath = "", modelLanguage = "it")) {}
		initVoskModel(InitModelData(modelPath = File(root, "am/final.mdl").path, zipModelPath = "", modelLanguage = "it")) {}
		assertTrue((settle(prepareDownloadedModel(_uO("language" to "it", "zipPath" to modelZip("bad.zip", "m", "x").path))) as String).contains("80001"))
		invokeVoskAsr("startRecognition", _uO("language" to "it"))
		assertEquals("listening", invokeVoskAsr("getRecognitionState", null))
	}

	@Test
	fun recognitionForwardsStateAndText() {
		startRecognition(recording())
		assertEquals(listOf("error:80001:模型尚未准备完成: en-US"), events)
		events.clear()
		settle(invokeVoskAsr("prepareBuiltinModels", _uA("en-US")))

		startRecognition(recording())
		idle(200)
		speak("{\"partial\" : \"hel\"}", "{\"text\" : \"hello\"}")
		stopRecognition()
		idle(400)
		assertEquals(listOf("ready", "state:listening", "partial:hel", "final:hello", "state:stopped"), events)

		// The stopped session's final result, posted after the next session started, leaves that one alone.
		events.clear()
		startRecognition(recording())
		val engine = SpeechService.listener!!
		stopRecognition()
		startRecognition(recording())
		engine.onFinalResult("{\"text\" : \"late\"}")
		idle(400)
		assertEquals(listOf("ready", "state:listening"), events)

		assertEquals(true, invokeVoskAsr("startRecognition", _uO("language" to "en-US")))
		speak("{\"partial\" : \"wor\"}", "{\"text\" : \"world\"}")
		assertEquals(listOf("listening", "wor", "world"), listOf("getRecognitionState", "getLatestPartialText", "getLatestFinalText").map { invokeVoskAsr(it, null) })
		SpeechService.listener!!.onTimeout()
		assertEquals("timeout", invokeVoskAsr("getRecognitionState", null))
		assertEquals(false, invokeVoskAsr("startRecognition", _uO("language" to "")))

		events.clear()
		startRecognition(recording())
		SpeechService.listener!!.onError(Exception("microphone busy"))
		idle(400)
		assertEquals(listOf("state:error", "error:80001:microphone busy"), events)

		events.clear()
		startRecognition(recording())
		invokeVoskAsr("cancelRecognition", null)
		idle(400)
		assertEquals(listOf<String>(), events)
		assertNull(SpeechService.listener)

		invokeVoskAsr("releaseEngine", null)
		startRecognition(recording())
		assertEquals(listOf("error:80001:模型尚未准备完成: en-US"), events)
	}

	@Test
	fun speechVoiceJoinsTheSegments() {
		val model = File((settle(invokeVoskAsr("prepareBuiltinModels", _uA("en-US"))) as UTSArray<VoskModelInfo>).single().path)
		val texts = JsCallback()
		initVoskModel(InitModelData(modelPath = model.path, zipModelPath = "", modelLanguage = "en")) {}
		startSpeechVoiceByJs(texts)
		speak("{\"text\" : \"hello\"}", "{\"text\" : \"world\"}", "{\"partial\" : \"again\"}")
		stopSpeechVoiceByJs()
		initVoskModel(InitModelData(modelPath = model.path, zipModelPath = "", modelLanguage = "en", outputAllContent = false)) {}
		startSpeechVoice { texts.calls.add(it) }
		speak("{\"text\" : \"one\"}", "{\"text\" : \"two\"}")
		assertEquals(
			listOf("hello", "hello world", "hello world again", "hello world again", "one", "two"),
			texts.calls.map { (it as ResultType).data.text }
		)

		destroyVoskByJs()
		assertNull(SpeechService.listener)
		startSpeechVoice { texts.calls.add(it) }
		assertEquals("模型尚未准备完成: en-US", invokeVoskAsr("getLastErrorMessage", null))
		assertEquals(6, texts.calls.size)
	}

	@Test
	fun downloadsModels() {
		var requests = 0
		val zip = modelZip("model.zip", "m").readBytes()
		val server = serve { exchange ->
			requests++
			val found = exchange.requestURI.path == "/models/model.zip"
			exchange.sendResponseHeaders(if (found) 200 else 404, if (found) zip.size.toLong() else -1)
			if (found) exchange.responseBody.write(zip)
		}
		val answers = JsCallback()
		downloadModelByJs(server.url + "/models/model.zip?token=1", answers)
		downloadModel(server.url + "/models/gone.zip") { answers.calls.add(it) }
		downloadModel(server.url + "/models/") { answers.calls.add(it) }
		for (i in 0..500) if (answers.calls.size < 3) Thread.sleep(10)
		server.stop(0)

		val saved = File(activity.filesDir, "doc/model.zip").absolutePath
		assertEquals(setOf("0:$saved", "-1:_doc/gone.zip", "-1:"), answers.calls.map { (it as DownloadBackInfo).code.toString() + ":" + it.filePath }.toSet())
		assertEquals(2, requests)
		assertTrue(zip.contentEquals(File(saved).readBytes()))
		initVoskModel(InitModelData(zipModelPath = saved)) { assertEquals(0, it.code) }
	}

	@Test
	fun textAndLanguageRules() {
		assertEquals(listOf("hello world", "ok.go", "你好world", "你好世界", "a"), listOf("hello" to " world ", "ok." to "go", "你好" to "world", "你好" to "世界", " a " to "").map { joinSpeechText(it.first, it.second) })
		assertEquals(listOf("zh-CN", "zh-CN", "en-US", "fr"), listOf("ZH-Hant", "", "EN", "fr").map { normalizeModelLanguage(it) })
	}
}
