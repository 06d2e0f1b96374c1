// Plays uni-app's part under Robolectric: hands the runtime its Activity and calls the modules' JS-facing
// entry points as a page would, printing what each callback, promise and return value gives. Run it with
// the README's example command; a step whose input is not given is skipped.
import android.app.Activity
import android.net.Uri
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vosk.android.SpeechService
import uts.sdk.modules.hsqChooseFile.ChooseFileOptionJSONObject
import uts.sdk.modules.hsqChooseFile.cacheFilePathByJs
import uts.sdk.modules.hsqChooseFile.chooseFileByJs
import uts.sdk.modules.hsqStreamUpload.StreamUploadOptionsJSONObject
import uts.sdk.modules.hsqStreamUpload.uploadFileByPutByJs
import uts.sdk.modules.answer
import uts.sdk.modules.idle
import uts.sdk.modules.picked
import uts.sdk.modules.startHost
import uts.sdk.modules.voskAsr.DownloadBackInfo
import uts.sdk.modules.voskAsr.InitModelDataJSONObject
import uts.sdk.modules.voskAsr.destroyVoskByJs
import uts.sdk.modules.voskAsr.downloadModelByJs
import uts.sdk.modules.voskAsr.initVoskModelByJs
import uts.sdk.modules.voskAsr.invokeVoskAsrByJs
import uts.sdk.modules.voskAsr.startSpeechVoiceByJs
import uts.sdk.modules.voskAsr.stopSpeechVoiceByJs

/** A page's JS function: prints what it is given. */
class Printed(private val name: String) : UTSCallback() {
	var last: Any? = null

	override fun invoke(vararg args: Any?): Any? {
		last = args[0]
		println("$name: ${args[0]}")
		return null
	}
}

@RunWith(RobolectricTestRunner::class)
class Example {
	private fun input(name: String): List<String> = System.getProperty(name, "").split(",").filter { it.isNotBlank() }

	private fun skipped(step: String, name: String) = println("$step: skipped, no -D$name given")

	@Test
	fun run() {
		val activity = startHost()
		val files = input("files").map { File(it).absoluteFile }

		if (files.isEmpty()) {
			skipped("chooseFileByJs", "files")
			skipped("cacheFilePathByJs", "files")
		} else {
			chooseFileByJs(ChooseFileOptionJSONObject().apply {
				success = Printed("chooseFileByJs success")
				fail = Printed("chooseFileByJs fail")
				complete = Printed("chooseFileByJs complete")
			})
			// The document picker answers with the files named on the command line.
			answer(activity, Activity.RESULT_OK, picked(*files.map { Uri.fromFile(it) }.toTypedArray()))
			println("cacheFilePathByJs: " + cacheFilePathByJs(files[0].path))
		}

		val uploadUrl = input("uploadUrl").firstOrNull()
		if (files.isEmpty() || uploadUrl == null) {
			skipped("uploadFileByPutByJs", if (files.isEmpty()) "files" else "uploadUrl")
		} else {
			val upload = StreamUploadOptionsJSONObject().apply {
				filePath = files[0].path
				url = uploadUrl
				headerNames = _uA("Content-Type")
				headerValues = _uA("application/octet-stream")
			}
			println("uploadFileByPutByJs: " + runCatching { runBlocking { uploadFileByPutByJs(upload).await() } }.fold({ it }, { "rejected " + it.message }))
		}

		val modelUrl = input("modelUrl").firstOrNull()
		if (modelUrl == null) {
			skipped("downloadModelByJs, initVoskModelByJs, startSpeechVoiceByJs", "modelUrl")
		} else {
			val download = Printed("downloadModelByJs")
			downloadModelByJs(modelUrl, download)
			for (i in 0..3000) if (download.last == null) Thread.sleep(10)
			initVoskModelByJs(InitModelDataJSONObject().apply { zipModelPath = (download.last as DownloadBackInfo).filePath }, Printed("initVoskModelByJs"))
			startSpeechVoiceByJs(Printed("startSpeechVoiceByJs"))
			idle(200)
			val phrases = input("phrases")
			if (phrases.isEmpty()) skipped("speaking", "phrases")
			// The engine stand-in hears each phrase as a final result.
			phrases.forEach {
				SpeechService.listener?.onResult("{\"text\" : \"$it\"}")
				idle(200)
			}
			stopSpeechVoiceByJs()
			destroyVoskByJs()
			println("destroyVoskByJs: done")
		}

		val prepared = invokeVoskAsrByJs("prepareBuiltinModels", _uA("zh-CN", "en-US")) as UTSPromise<*>
		idle(250)
		println("invokeVoskAsrByJs prepareBuiltinModels: " + runCatching { runBlocking { prepared.toDeferred().await() } }.fold({ it }, { "rejected " + it.message }))
	}
}
