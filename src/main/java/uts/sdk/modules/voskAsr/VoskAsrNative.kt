/*
 * Prepares offline Vosk speech models and runs one recognition session at a time, exposing
 * progress through string state fields that callers poll. Model zips, from app assets or a
 * downloaded file, are unpacked under filesDir/vosk-models, and each unpacked model is loaded into
 * a Model keyed by language. startRecognition needs a loaded model for its language; it builds a
 * Recognizer and SpeechService and registers this object as their listener. The callbacks write
 * partial and final text into fields. Every teardown path goes through clearRecognitionResources,
 * which uses recognitionClosing and a lock so each session's service and recognizer are released
 * once.
 */
package uts.sdk.modules.voskAsr

import android.app.Activity

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * The object is itself the listener passed to startListening, so every session reports to the same
 * fields.
 */
internal object VoskAsrNative : RecognitionListener {
    /**
     * Asset zip per language; languages missing here are filtered out by
     * startPrepareBuiltinModels.
     */
    private val modelAssetMap = mapOf(
        "zh-CN" to "vosk-model-small-cn-0.22.zip",
        "en-US" to "vosk-model-small-en-us-0.15.zip"
    )
    /**
     * Folder name under vosk-models; prepareDownloadedModel falls back to "vosk-model-<language>"
     * for languages missing here, e.g. "fr-FR" becomes "vosk-model-fr-FR".
     */
    private val modelDestMap = mapOf(
        "zh-CN" to "vosk-model-zh-CN",
        "en-US" to "vosk-model-en-US"
    )

    val builtinLanguages: UTSArray<String> = UTSArray.fromNative(arrayOf("zh-CN", "en-US"))
    private val installedModels = linkedMapOf<String, Model>()
    /**
     * Keys here feed preparedLanguages in insertion order; replacing an existing language keeps
     * its original position.
     */
    private val installedModelPaths = linkedMapOf<String, String>()
    /**
     * Number of prepareSingleModel calls still to finish; each call lowers it once, whether it
     * succeeds or fails.
     */
    private var pendingPrepareCount = 0

    /**
     * Set here to "idle", "preparing", "ready" or "error".
     */
    var prepareState: String = "idle"
        private set
    /**
     * Set here to "idle", "listening", "stopped", "error" or "timeout".
     */
    var recognitionState: String = "idle"
        private set
    var lastErrorMessage: String = ""
        private set
    var latestPartialText: String = ""
        private set
    var latestFinalText: String = ""
        private set

    /**
     * True from the start of a session's teardown until startRecognition resets it; onFinalResult
     * reads it outside the lock, hence Volatile.
     */
    @Volatile
    private var recognitionClosing = false
    private val recognitionLock = Any()
    private var recognizer: Recognizer? = null
    private var speechService: SpeechService? = null

    fun installedModelPath(language: String): String {
        // Empty string when the language has no prepared model.
        return installedModelPaths[language] ?: ""
    }

    fun startPrepareBuiltinModels(languages: UTSArray<String>) {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            prepareState = "error"
            lastErrorMessage = "无法获取当前 Activity，不能准备离线模型"
            return
        }

        // Duplicates are kept, so a language listed twice is prepared twice and counted twice.
        val targetLanguages = languages.filter { modelAssetMap.containsKey(it) }
        if (targetLanguages.isEmpty()) {
            prepareState = "error"
            lastErrorMessage = "未找到可用的内置模型语言"
            return
        }

        prepareState = "preparing"
        lastErrorMessage = ""
        // Every loaded model is dropped and closed before the new set is built, including any
        // attached or downloaded ones.
        installedModelPaths.clear()
        installedModels.values.forEach { model ->
            model.close()
        }
        installedModels.clear()
        // The loop runs synchronously, so prepareState is settled when this method returns; a
        // language whose unzip or load throws still ends as "ready", with its message in
        // lastErrorMessage and no entry in installedModels.
        pendingPrepareCount = targetLanguages.size

        for (language in targetLanguages) {
            prepareSingleModel(activity, language)
        }
    }

    fun prepareDownloadedModel(language: String, zipPath: String): Boolean {
        val activity = UTSAndroid.getUniActivity()
        // A missing activity is reported through recognitionState here, not prepareState.
        if (activity == null) {
            recognitionState = "error"
            lastErrorMessage = "无法获取当前 Activity，不能准备下载模型"
            return false
        }

        val destName = modelDestMap[language] ?: "vosk-model-$language"
        return try {
            // use closes the file stream whether unzipping returns or throws.
            val modelPath = FileInputStream(zipPath).use { input ->
                unzipModelInput(input, activity, destName)
            }
            replaceModel(language, modelPath)
            true
        } catch (error: Exception) {
            lastErrorMessage = "下载模型解压失败(" + language + "): " + (error.message ?: "unknown")
            console.log("vosk-asr android warn", lastErrorMessage)
            false
        }
    }

    fun attachPreparedModel(language: String, modelPath: String): Boolean {
        return try {
            // Only existence is checked here; a directory without valid model files makes the
            // Model constructor throw, which is caught below.
            val dir = File(modelPath)
            if (!dir.exists()) {
                lastErrorMessage = "模型目录不存在: " + language
                false
            } else {
                replaceModel(language, modelPath)
                true
            }
        } catch (error: Exception) {
            lastErrorMessage = "加载模型目录失败(" + language + "): " + (error.message ?: "unknown")
            console.log("vosk-asr android warn", lastErrorMessage)
            false
        }
    }

    /**
     * The new model loads first, so one that fails leaves the loaded one and its path in place.
     * The model already loaded for this language is closed before it is replaced.
     */
    private fun replaceModel(language: String, modelPath: String) {
        val model = Model(modelPath)
        installedModelPaths[language] = modelPath
        installedModels[language]?.close()
        installedModels[language] = model
    }

    /**
     * Each path ends in exactly one completePrepareTask call, except missing configuration, which
     * goes to markPrepareError and zeroes the count.
     */
    private fun prepareSingleModel(activity: Activity, language: String) {
        val assetName = modelAssetMap[language]
        val destName = modelDestMap[language]
        if (assetName == null || destName == null) {
            markPrepareError("缺少模型目录配置: " + language)
            return
        }

        try {
            val modelPath = unzipModelAsset(activity, assetName, destName)
            val model = Model(modelPath)
            installedModelPaths[language] = modelPath
            installedModels[language] = model
            completePrepareTask()
        } catch (error: Exception) {
            lastErrorMessage = "模型解压失败(" + language + "): " + (error.message ?: "unknown")
            console.log("vosk-asr android warn", lastErrorMessage)
            completePrepareTask()
        }
    }

    private fun unzipModelAsset(activity: Activity, assetPath: String, destName: String): String {
        return activity.getAssets().open(assetPath).use { input ->
            unzipModelInput(input, activity, destName)
        }
    }

    /**
     * Returns the absolute path of the model's root folder. If destName already holds a valid
     * model, that path is returned without reading the stream, so a new zip for the same destName
     * is not unpacked.
     */
    private fun unzipModelInput(input: InputStream, activity: Activity, destName: String): String {
        val baseDir = File(activity.getFilesDir(), "vosk-models")
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }

        val targetDir = File(baseDir, destName)
        if (targetDir.exists()) {
            val existingRoot = findModelRootDirectory(targetDir)
            if (existingRoot != null) {
                return existingRoot.absolutePath
            }
            // The folder exists but has no valid model, so leftovers are wiped before extracting
            // again.
            targetDir.deleteRecursively()
        }

        targetDir.mkdirs()
        // The canonical path resolves ".." and symlinks, which makes the containment check below
        // compare real locations.
        val targetCanonicalPath = targetDir.canonicalPath

        ZipInputStream(input).use { zipInput ->
            var entry = zipInput.getNextEntry()
            var modelRoot: File? = null

            while (entry != null) {
                // Backslashes become slashes so archives with Windows separators still nest
                // correctly; a null name becomes empty and the entry is skipped.
                val normalizedName = (entry.getName() ?: "").replace("\\", "/")
                if (normalizedName.isNotEmpty()) {
                    val outFile = File(targetDir, normalizedName)
                    val outCanonicalPath = outFile.canonicalPath
                    // Entries that resolve outside the target directory are skipped
                    if (outCanonicalPath == targetCanonicalPath ||
                        outCanonicalPath.startsWith(targetCanonicalPath + File.separator)
                    ) {
                        if (entry.isDirectory()) {
                            outFile.mkdirs()
                        } else {
                            outFile.getParentFile()?.mkdirs()
                            FileOutputStream(outFile).use { output ->
                                zipInput.copyTo(output)
                            }
                        }

                        // The root comes from the top segment of the first accepted entry, e.g.
                        // "model-x/am/final.mdl" gives targetDir/model-x.
                        if (modelRoot == null) {
                            val topName = normalizedName.substringBefore('/')
                            if (topName.isNotEmpty()) {
                                modelRoot = File(targetDir, topName)
                            }
                        }
                    }
                }

                zipInput.closeEntry()
                entry = zipInput.getNextEntry()
            }

            // Fallback scan when no entry name yielded a top segment.
            if (modelRoot == null) {
                modelRoot = findModelRootDirectory(targetDir)
            }

            // Both failures throw IOException, which the callers catch and report.
            val root = modelRoot ?: throw IOException("未找到模型根目录")
            if (!root.exists()) {
                throw IOException("未找到模型根目录")
            }
            return root.absolutePath
        }
    }

    /**
     * Only direct children are checked, and the first with both am and conf/model.conf wins;
     * listFiles gives null for a non-directory or on an I/O error.
     */
    private fun findModelRootDirectory(targetDir: File): File? {
        val children = targetDir.listFiles() ?: return null
        for (child in children) {
            if (child.isDirectory()) {
                val amFile = File(child, "am")
                val confFile = File(child, "conf/model.conf")
                if (amFile.exists() && confFile.exists()) {
                    return child
                }
            }
        }
        return null
    }

    private fun completePrepareTask() {
        pendingPrepareCount -= 1
        // Uses <= rather than == so calls made after markPrepareError has zeroed the count still
        // keep "error".
        if (pendingPrepareCount <= 0) {
            if (prepareState != "error") {
                prepareState = "ready"
            }
        }
    }

    private fun markPrepareError(message: String) {
        prepareState = "error"
        lastErrorMessage = message
        pendingPrepareCount = 0
        console.log("vosk-asr android error", message)
    }

    val preparedLanguages: UTSArray<String> get() {
        // Builds a fresh array from the current keys on every read.
        return UTSArray.fromNative(installedModelPaths.keys.toTypedArray())
    }

    fun startRecognition(language: String): Boolean {
        val model = installedModels[language]
        if (model == null) {
            recognitionState = "error"
            lastErrorMessage = "模型尚未准备完成: " + language
            return false
        }

        // Any previous session is torn down first; that leaves recognitionClosing true, so it is
        // reset afterwards to let this session's own teardown run.
        clearRecognitionResources(true)
        latestPartialText = ""
        latestFinalText = ""
        lastErrorMessage = ""
        recognitionClosing = false

        try {
            // Recognizer and SpeechService are both built with the same 16000 Hz sample rate.
            val newRecognizer = Recognizer(model, 16000.0f)
            recognizer = newRecognizer
            val service = SpeechService(newRecognizer, 16000.0f)
            speechService = service
            recognitionState = "listening"
            service.startListening(this)
            return true
        } catch (error: Exception) {
            recognitionState = "error"
            lastErrorMessage = error.message ?: "创建识别器失败"
            return false
        }
    }

    fun stopRecognition() {
        // Passing false while in "error" keeps that state instead of overwriting it with
        // "stopped".
        clearRecognitionResources(recognitionState != "error")
    }

    fun cancelRecognition() {
        // The texts are cleared first, so a cancelled session leaves no result for callers to
        // read.
        latestPartialText = ""
        latestFinalText = ""
        clearRecognitionResources(recognitionState != "error")
    }

    fun releaseEngine() {
        // The session is torn down before the models are closed, because its recognizer was built
        // from one of them.
        clearRecognitionResources(recognitionState != "error")
        installedModels.values.forEach { model ->
            model.close()
        }
        installedModels.clear()
        installedModelPaths.clear()
        prepareState = "idle"
    }

    override fun onPartialResult(hypothesis: String?) {
        // Each partial replaces the previous one, including with an empty string.
        latestPartialText = extractJsonField(hypothesis, "partial")
    }

    override fun onResult(hypothesis: String?) {
        val text = extractJsonField(hypothesis, "text")
        // An empty utterance keeps the previous final text.
        if (text.isNotEmpty()) {
            latestFinalText = text
        }
    }

    /**
     * The engine posts a final result only after a stop. Once a new session has started, a late one
     * belongs to the stopped session and is dropped.
     */
    override fun onFinalResult(hypothesis: String?) {
        if (!recognitionClosing) {
            return
        }
        latestFinalText = extractJsonField(hypothesis, "text")
        // recognitionClosing is already true here, so this call only marks the state "stopped".
        clearRecognitionResources(true)
    }

    override fun onError(e: Exception?) {
        recognitionState = "error"
        lastErrorMessage = e?.message ?: "识别服务错误"
        // False keeps the "error" state set above.
        clearRecognitionResources(false)
        console.log("vosk-asr android recognition error", lastErrorMessage)
    }

    override fun onTimeout() {
        clearRecognitionResources(false)
        // Set after the clear so the final state is "timeout".
        recognitionState = "timeout"
    }

    /**
     * Only the first caller per session takes the service and recognizer under the lock and nulls
     * the fields; later callers just update the state. The handles are stopped and closed outside
     * the lock, the service before the recognizer it feeds.
     */
    private fun clearRecognitionResources(markStopped: Boolean) {
        var serviceToStop: SpeechService? = null
        var recognizerToClose: Recognizer? = null

        synchronized(recognitionLock) {
            if (recognitionClosing) {
                if (markStopped) {
                    recognitionState = "stopped"
                }
                return
            }

            recognitionClosing = true
            serviceToStop = speechService
            recognizerToClose = recognizer
            speechService = null
            recognizer = null
        }

        // Each step has its own try, so a failing stop does not skip shutdown or close.
        serviceToStop?.let {
            try {
                it.stop()
            } catch (error: Exception) {
                console.log("vosk-asr android warn", "stop speech service failed: " + (error.message ?: "unknown"))
            }
        }

        serviceToStop?.let {
            try {
                it.shutdown()
            } catch (error: Exception) {
                console.log("vosk-asr android warn", "shutdown speech service failed: " + (error.message ?: "unknown"))
            }
        }

        recognizerToClose?.let {
            try {
                it.close()
            } catch (error: Exception) {
                console.log("vosk-asr android warn", "close recognizer failed: " + (error.message ?: "unknown"))
            }
        }

        if (markStopped) {
            recognitionState = "stopped"
        }
    }

    private fun extractJsonField(raw: String?, key: String): String {
        if (raw.isNullOrBlank()) {
            return ""
        }

        // Matches the first string value of the key, lazily up to the next quote; {"partial" : "ni
        // hao"} with key "partial" gives "ni hao", and an escaped quote inside the value cuts it
        // short.
        val regex = Regex("\"" + key + "\"\\s*:\\s*\"(.*?)\"")
        val matched = regex.find(raw)
        return matched?.groupValues?.getOrNull(1) ?: ""
    }

    val isSdkIntegrated: Boolean get() {
        // Always true whenever this code is built.
        return true
    }
}
