/*
 * Connects a uni-app JS bridge to the native Vosk engine in VoskAsrNative, which works
 * asynchronously and only exposes state strings, text fields and an error message. Nothing here
 * receives events from the native side. Instead, setInterval timers poll it: every 250 ms while
 * models are prepared and every 200 ms during recognition. Changes are turned into promise
 * settlement or option callbacks. Module-level variables hold the shared state: the active
 * options, the values the poller last saw, the installed model list and the accumulated speech
 * text. The startSpeechVoice path reads activeLanguage, which initVoskModelInternal sets and which
 * defaults to "zh-CN", so init should run first.
 */
package uts.sdk.modules.voskAsr

import io.dcloud.uniapp.extapi.downloadFile
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setInterval
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import uts.sdk.modules.DCloudUniNetwork.DownloadFileFail
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileSuccess

/**
 * Options of the session the poller reports to; setting it to null on end, failed start, cancel or
 * release silences any further callbacks.
 */
var activeOptions: VoskRecognitionOptions? = null

/**
 * Receiver for startSpeechVoice results; emitSpeechResult does nothing while it is null, and the
 * session's onError sets it to null.
 */
var speechResultCallback: ((ResultType) -> Unit)? = null

/**
 * The single code used for every failure reported here, including native errors that have nothing
 * to do with a missing SDK.
 */
val VOSK_ASR_ERR_ENGINE_UNAVAILABLE: Number = 80001

val BUILTIN_MODEL_VERSION: String = "builtin-v1"

/**
 * Rebuilt in full from the native prepared-language list after each successful preparation;
 * getInstalledModels returns this same array.
 */
@JvmField
var installedModels: UTSArray<VoskModelInfo> = UTSArray<VoskModelInfo>()

/**
 * -1 means no timer is running; the clear functions check for it before calling clearInterval.
 */
var preparePollTimer: Number = -1

var recognitionPollTimer: Number = -1

/**
 * Last native values the poller saw; only a change triggers a callback, and startRecognition
 * resets them so a new session reports values equal to the previous session's.
 */
var lastPartialText: String = ""

var lastFinalText: String = ""

var lastRecognitionState: String = ""

var activeLanguage: String = "zh-CN"

/**
 * Only an explicit false from outputAllContent turns accumulation off; a null value keeps it on.
 */
var outputAllContentEnabled: Boolean = true

/**
 * Newest partial segment not yet finalized; stopSpeechVoiceInternal emits it once more so trailing
 * speech is not dropped.
 */
var latestSpeechText: String = ""

var finalizedSpeechText: String = ""

/**
 * Maps bridge action names to the functions below and returns false for unknown actions; a payload
 * of the wrong type makes its cast throw.
 */
val invokeVoskAsr: (String, Any?) -> Any? = fn@ {
	action: String,
	payload: Any? ->
	when (action) {
		"isEngineAvailable" -> {
			return@fn engineAvailableLocal()
		}
		"getBuiltinLanguages" -> {
			return@fn builtinLanguagesLocal()
		}
		"prepareBuiltinModels" -> {
			return@fn prepareBuiltinModels(payload as UTSArray<String>)
		}
		"prepareDownloadedModel" -> {
			return@fn prepareDownloadedModel(payload as UTSJSONObject?)
		}
		"getInstalledModels" -> {
			return@fn getInstalledModels()
		}
		"startRecognition" -> {
			// Options built from JSON carry no callbacks, so JS callers see progress and errors
			// only by polling the getter actions below.
			val options = buildRecognitionOptions(payload as UTSJSONObject?)
			if (options == null) {
				return@fn false
			}
			startRecognition(options)
			return@fn true
		}
		"getRecognitionState" -> {
			return@fn getRecognitionState()
		}
		"getLatestPartialText" -> {
			return@fn getLatestPartialText()
		}
		"getLatestFinalText" -> {
			return@fn getLatestFinalText()
		}
		"getLastErrorMessage" -> {
			return@fn getLastErrorMessage()
		}
		"stopRecognition" -> {
			stopRecognition()
			return@fn true
		}
		"cancelRecognition" -> {
			cancelRecognition()
			return@fn true
		}
		"releaseEngine" -> {
			releaseEngine()
			return@fn true
		}
	}
	return@fn false
}

/**
 * Runs initVoskModelInternal synchronously and passes its result to fn before returning.
 */
val initVoskModel: (data: InitModelData, fn: ((result: CallbackType) -> Unit)?) -> Unit = { data: InitModelData, fn ->
	val callbackType = initVoskModelInternal(data)
	fn?.invoke(callbackType)
}

val stopSpeechVoice: () -> Unit = {
	stopSpeechVoiceInternal()
}

val destroyVosk: () -> Unit = {
	destroyVoskInternal()
}

// 取 URL 去掉查询参数后的最后一段作为 _doc/ 下的保存文件名
val downloadModel: (url: String, fn: ((result: DownloadBackInfo) -> Unit)?) -> Unit = { url: String, fn ->
	val queryParts = url.split("?")
	val cleanUrl = if (queryParts.length > 0) queryParts[0] else url
	val urlSegments = cleanUrl.split("/")
	val fileName = if (urlSegments.length > 0) urlSegments[urlSegments.length - 1] else ""
	val targetPath = "_doc/" + fileName.trim()
	if (fileName.trim().length == 0) {
		fn?.invoke(DownloadBackInfo(-1, ""))
	} else {
		// success also fires for non-2xx responses, so a 404 yields code -1 but still reports a
		// path, which falls back to targetPath when tempFilePath is empty.
		downloadFile(DownloadFileOptions(url = url, filePath = targetPath, success = { result: DownloadFileSuccess ->
			val tempFilePath = result.tempFilePath ?: ""
			fn?.invoke(DownloadBackInfo(if (result.statusCode >= 200 && result.statusCode < 300) 0 else -1, if (tempFilePath.length > 0) tempFilePath else targetPath))
		}, fail = { _: DownloadFileFail ->
			fn?.invoke(DownloadBackInfo(-1, ""))
		}))
	}
}

fun createVoskAsrError(code: Number, message: String, recoverable: Boolean = true): VoskAsrError {
	return VoskAsrError(code, message, recoverable)
}

/**
 * "hello" + "world" gives "hello world", "你好" + "世界" gives "你好世界", and "ok." + "Next" gives
 * "ok.Next"; an empty side returns the other side trimmed.
 */
fun joinSpeechText(baseText: String, appendText: String): String {
	val cleanBase = baseText.trim()
	val cleanAppend = appendText.trim()
	if (cleanBase.length == 0) {
		return cleanAppend
	}
	if (cleanAppend.length == 0) {
		return cleanBase
	}
	if (shouldInsertPauseSpace(cleanBase, cleanAppend)) {
		return cleanBase + " " + cleanAppend
	}
	return cleanBase + cleanAppend
}

/**
 * Both arguments are non-empty here because joinSpeechText returns early on empty text, so each
 * substring has a character to take.
 */
fun shouldInsertPauseSpace(baseText: String, appendText: String): Boolean {
	if (containsCjk(baseText) || containsCjk(appendText)) {
		return false
	}

	val baseTail = baseText.substring(baseText.length - 1)
	val appendHead = appendText.substring(0, 1)
	return isAsciiWordChar(baseTail) && isAsciiWordChar(appendHead)
}

fun containsCjk(text: String): Boolean {
	// The range covers CJK Extension A and the main unified ideographs; kana, Hangul and fullwidth
	// punctuation fall outside it.
	return UTSRegExp("[\\u3400-\\u9fff]", "").test(text)
}

fun isAsciiWordChar(char: String): Boolean {
	return UTSRegExp("[A-Za-z0-9]", "").test(char)
}

/**
 * With finalized text "hello" and current text " world", the result is "hello world"; with
 * accumulation off, it is just "world".
 */
fun buildOutputSpeechText(currentText: String): String {
	val cleanCurrent = currentText.trim()
	if (outputAllContentEnabled == false) {
		return cleanCurrent
	}
	return joinSpeechText(finalizedSpeechText, cleanCurrent)
}

/**
 * Every entry built by buildInstalledModels gets these builtin values, whether the model came from
 * the builtin set, a zip or a direct path.
 */
fun toModelInfo(language: String): VoskModelInfo {
	return VoskModelInfo(
		language = language,
		version = BUILTIN_MODEL_VERSION,
		source = "builtin",
		builtin = true,
		installed = true,
		path = VoskAsrNative.installedModelPath(language),
		size = 0
	)
}

fun engineAvailableLocal(): Boolean {
	return VoskAsrNative.isSdkIntegrated
}

fun builtinLanguagesLocal(): UTSArray<String> {
	return VoskAsrNative.builtinLanguages
}

fun buildInstalledModels(languages: UTSArray<String>): UTSArray<VoskModelInfo> {
	val models: UTSArray<VoskModelInfo> = UTSArray()
	var index: Number = 0
	while (index < languages.size) {
		models.push(toModelInfo(languages[index]))
		index++
	}
	return models
}

/**
 * Only the states "ready" and "error" end polling; any other state string keeps the 250 ms timer
 * running, and the timer is cleared before resolve or reject.
 */
fun prepareBuiltinModels(languages: UTSArray<String>): UTSPromise<UTSArray<VoskModelInfo>> {
	return UTSPromise(fun(resolve, reject) {
		if (engineAvailableLocal() == false) {
			reject(createVoskAsrError(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, "Android 端尚未集成 Vosk SDK，请先补充原生依赖。"))
			return
		}

		// Clearing first ensures only one prepare timer polls the native state at a time.
		clearPreparePollTimer()
		VoskAsrNative.startPrepareBuiltinModels(languages)
		preparePollTimer = setInterval(fun() {
			val state = VoskAsrNative.prepareState
			if (state == "ready") {
				clearPreparePollTimer()
				installedModels = buildInstalledModels(VoskAsrNative.preparedLanguages)
				resolve(installedModels)
				return
			}
			if (state == "error") {
				clearPreparePollTimer()
				reject(createVoskAsrError(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, VoskAsrNative.lastErrorMessage))
			}
		}, 250)
	})
}

fun getInstalledModels(): UTSArray<VoskModelInfo> {
	return installedModels
}

/**
 * The native install runs synchronously inside the executor, so the promise is settled before the
 * executor returns.
 */
fun prepareDownloadedModel(payload: UTSJSONObject?): UTSPromise<UTSArray<VoskModelInfo>> {
	return UTSPromise(fun(resolve, reject) {
		if (payload == null) {
			reject(createVoskAsrError(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, "模型下载参数不完整"))
			return
		}

		val language: String = payload.getString("language") ?: ""
		val zipPath: String = payload.getString("zipPath") ?: ""
		if (language == "" || zipPath == "") {
			reject(createVoskAsrError(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, "模型下载参数不完整"))
			return
		}

		val installed = VoskAsrNative.prepareDownloadedModel(language, zipPath)
		if (!installed) {
			reject(createVoskAsrError(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, VoskAsrNative.lastErrorMessage))
			return
		}

		val languages = VoskAsrNative.preparedLanguages
		// Adds the language when the native list lacks it, so the resolved list always includes
		// the model just installed.
		if (languages.indexOf(language) < 0) {
			languages.push(language)
		}
		installedModels = buildInstalledModels(languages)
		resolve(installedModels)
	})
}

fun startRecognition(options: VoskRecognitionOptions) {
	activeOptions = options
	lastPartialText = ""
	lastFinalText = ""
	lastRecognitionState = ""

	if (engineAvailableLocal() == false) {
		options.onError?.invoke(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, "Android 端尚未集成 Vosk SDK，请继续使用云端识别。", true)
		return
	}

	// Stops the poller of any earlier session before the native side starts a new one.
	clearRecognitionPollTimer()
	val started = VoskAsrNative.startRecognition(options.language)
	if (!started) {
		options.onError?.invoke(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, VoskAsrNative.lastErrorMessage, true)
		// Polling never starts after a failed start, so onError here is the only report of the
		// failure.
		activeOptions = null
		return
	}

	startRecognitionPolling()
}

fun buildRecognitionOptions(payload: UTSJSONObject?): VoskRecognitionOptions? {
	if (payload == null) {
		return null
	}

	val language: String = payload.getString("language") ?: ""
	if (language == "") {
		return null
	}

	// When absent from the payload, partialResults defaults to false and autoStopOnSilence
	// defaults to true.
	return VoskRecognitionOptions(
		language = language,
		partialResults = payload.getBoolean("partialResults") ?: false,
		autoStopOnSilence = payload.getBoolean("autoStopOnSilence") ?: true,
		onReady = null,
		onPartialResult = null,
		onFinalResult = null,
		onError = null,
		onStateChange = null
	)
}

fun getRecognitionState(): String {
	return VoskAsrNative.recognitionState
}

fun getLatestPartialText(): String {
	return VoskAsrNative.latestPartialText
}

fun getLatestFinalText(): String {
	return VoskAsrNative.latestFinalText
}

fun getLastErrorMessage(): String {
	return VoskAsrNative.lastErrorMessage
}

/**
 * Only asks the native side to stop; polling continues until it reports "stopped" or "timeout", so
 * the final result still reaches the callbacks.
 */
fun stopRecognition() {
	VoskAsrNative.stopRecognition()
}

/**
 * Polling stops at once, so text the native side produces after this is never forwarded.
 */
fun cancelRecognition() {
	VoskAsrNative.cancelRecognition()
	clearRecognitionPollTimer()
	activeOptions = null
	speechResultCallback = null
}

fun releaseEngine() {
	VoskAsrNative.releaseEngine()
	clearPreparePollTimer()
	clearRecognitionPollTimer()
	activeOptions = null
	speechResultCallback = null
	latestSpeechText = ""
	finalizedSpeechText = ""
}

/**
 * Comparison ignores case: "ZH-Hant" gives "zh-CN", "EN" gives "en-US", "ja" passes through
 * unchanged, and an empty string gives "zh-CN".
 */
fun normalizeModelLanguage(language: String): String {
	return when (language.toLowerCase()) {
		"zh-cn",
		"zh",
		"zh-hans",
		"zh-hant" -> "zh-CN"
		"en-us",
		"en" -> "en-US"
		else -> if (language.length > 0) language else "zh-CN"
	}
}

fun buildModelInitResult(code: Number, modelPath: String): CallbackType {
	return CallbackType(
		code = code,
		data = CallbackData(modelPath = modelPath)
	)
}

fun emitSpeechResult(text: String) {
	// Reads the callback into a local so a null check and call use the same value even if onError
	// clears the field.
	val callback: ((ResultType) -> Unit)? = speechResultCallback
	if (callback == null) {
		return
	}

	val outputText = buildOutputSpeechText(text)
	callback(ResultType(code = 0, data = ResultData(text = outputText)))
}

/**
 * A direct modelPath takes priority, and zipModelPath is used only when modelPath is empty; any
 * thrown error becomes code -1 with an empty path.
 */
fun initVoskModelInternal(option: InitModelData): CallbackType {
	val language = normalizeModelLanguage(option.modelLanguage ?: "")
	activeLanguage = language
	outputAllContentEnabled = option.outputAllContent != false
	latestSpeechText = ""
	finalizedSpeechText = ""

	val directModelPath = option.modelPath ?: ""
	val zipModelPath = option.zipModelPath ?: ""
	try {
		if (directModelPath.length > 0) {
			val installed = VoskAsrNative.attachPreparedModel(language, directModelPath)
			if (!installed) {
				return buildModelInitResult(-1, "")
			}
			installedModels = buildInstalledModels(VoskAsrNative.preparedLanguages)
			return buildModelInitResult(0, directModelPath)
		}

		if (zipModelPath.length == 0) {
			return buildModelInitResult(-1, "")
		}

		val installed = VoskAsrNative.prepareDownloadedModel(language, zipModelPath)
		if (!installed) {
			return buildModelInitResult(-1, "")
		}

		installedModels = buildInstalledModels(VoskAsrNative.preparedLanguages)
		val installedPath = VoskAsrNative.installedModelPath(language)
		// An install that succeeded still reports -1 when the native side has no path for the
		// language.
		return buildModelInitResult(if (installedPath.length > 0) 0 else -1, installedPath)
	} catch (error: Throwable) {
		return buildModelInitResult(-1, "")
	}
}

fun startSpeechVoiceInternal(cb: ((ResultType) -> Unit)?) {
	speechResultCallback = cb
	latestSpeechText = ""
	finalizedSpeechText = ""
	// Partial text is emitted as the accumulated finalized text joined with the partial. A final
	// result is appended to finalizedSpeechText and then emitted with an empty current text, so
	// the caller sees only the accumulated text; with accumulated output off, it sees the segment.
	val options = VoskRecognitionOptions(
		language = activeLanguage,
		partialResults = true,
		autoStopOnSilence = true,
		onReady = null,
		onPartialResult = { text: String ->
			latestSpeechText = text
			emitSpeechResult(text)
		},
		onFinalResult = { text: String ->
			finalizedSpeechText = joinSpeechText(finalizedSpeechText, text)
			latestSpeechText = ""
			emitSpeechResult(if (outputAllContentEnabled) "" else text)
		},
		onError = { _, _, _ ->
			speechResultCallback = null
		},
		onStateChange = null
	)
	// Uses the language from the last init, or "zh-CN" when init never ran.
	startRecognition(options)
}

fun stopSpeechVoiceInternal() {
	stopRecognition()
	// Only emitted when a partial is pending, which onFinalResult clears once the segment is
	// finalized.
	if (latestSpeechText.length > 0) {
		emitSpeechResult(latestSpeechText)
	}
}

fun destroyVoskInternal() {
	releaseEngine()
}

fun startSpeechVoice(cb: ((ResultType) -> Unit)?) {
	startSpeechVoiceInternal(cb)
}

// 轮询原生识别状态，把状态、中间结果和最终结果的变化转发给当前回调
fun startRecognitionPolling() {
	// Within one tick, state is checked first, then partial text, then final text, so text that
	// arrives alongside "stopped" or "error" is forwarded before the session is torn down.
	recognitionPollTimer = setInterval(fun() {
		val currentState = VoskAsrNative.recognitionState
		val options = activeOptions
		if (currentState != lastRecognitionState) {
			lastRecognitionState = currentState
			if (currentState == "listening") {
				options?.onReady?.invoke()
			}
			options?.onStateChange?.invoke(currentState)
		}

		val latestPartialText = VoskAsrNative.latestPartialText
		if (latestPartialText != lastPartialText) {
			lastPartialText = latestPartialText
			if (latestPartialText.length > 0) {
				options?.onPartialResult?.invoke(latestPartialText)
			}
		}

		val latestFinalText = VoskAsrNative.latestFinalText
		if (latestFinalText != lastFinalText) {
			lastFinalText = latestFinalText
			if (latestFinalText.length > 0) {
				options?.onFinalResult?.invoke(latestFinalText)
			}
		}

		// Ends the session after reporting the error, and skips the stopped/timeout check below.
		if (currentState == "error") {
			options?.onError?.invoke(VOSK_ASR_ERR_ENGINE_UNAVAILABLE, VoskAsrNative.lastErrorMessage, true)
			clearRecognitionPollTimer()
			activeOptions = null
			return
		}

		// A normal end or silence timeout clears the timer and options without calling onError.
		if (currentState == "stopped" || currentState == "timeout") {
			clearRecognitionPollTimer()
			activeOptions = null
		}
	}, 200)
}

fun clearPreparePollTimer() {
	// numberEquals is used because the handle is a UTS Number, not a Kotlin Int.
	if (!numberEquals(preparePollTimer, -1)) {
		clearInterval(preparePollTimer)
		preparePollTimer = -1
	}
}

fun clearRecognitionPollTimer() {
	if (!numberEquals(recognitionPollTimer, -1)) {
		clearInterval(recognitionPollTimer)
		recognitionPollTimer = -1
	}
}

fun invokeVoskAsrByJs(action: String, payload: Any): Any? {
	return invokeVoskAsr(action, payload)
}

fun initVoskModelByJs(option: InitModelDataJSONObject, cb: UTSCallback?) {
	val data = InitModelData(
		modelPath = option.modelPath,
		zipModelPath = option.zipModelPath,
		voskType = option.voskType,
		spkModelPath = option.spkModelPath,
		outputAllContent = option.outputAllContent,
		hotwords = option.hotwords,
		isRemoveSpaces = option.isRemoveSpaces,
		modelLanguage = option.modelLanguage
	)
	initVoskModel(data, if (cb == null) {
		null
	} else {
		// The wrapper is stored on cb.fnJS, so later calls with the same UTSCallback reuse it
		// instead of creating a new one.
		if (cb.fnJS == null) {
			cb.fnJS = { res: CallbackType ->
				cb.invoke(res)
			}
		}
		cb.fnJS as (result: CallbackType) -> Unit
	})
}

fun startSpeechVoiceByJs(cb: UTSCallback?) {
	startSpeechVoice(if (cb == null) {
		null
	} else {
		if (cb.fnJS == null) {
			cb.fnJS = { res: ResultType ->
				cb.invoke(res)
			}
		}
		cb.fnJS as (result: ResultType) -> Unit
	})
}

fun stopSpeechVoiceByJs() {
	stopSpeechVoice()
}

fun destroyVoskByJs() {
	destroyVosk()
}

fun downloadModelByJs(url: String, cb: UTSCallback?) {
	downloadModel(url, if (cb == null) {
		null
	} else {
		if (cb.fnJS == null) {
			cb.fnJS = { res: DownloadBackInfo ->
				cb.invoke(res)
			}
		}
		cb.fnJS as (result: DownloadBackInfo) -> Unit
	})
}
