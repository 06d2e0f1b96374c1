/*
 * Lets a uni-app page pick files through the Android document picker, or record a video with the
 * camera, and returns copies stored in an app cache subdirectory. chooseFile builds the intent and
 * registers one module-level activity-result handler. When the result arrives, buildAndroidFile
 * reads each returned URI's name and size, filters it by type and extension whitelist, names it
 * with createUploadName and copies it with copyUriToSandbox. Each outcome is reported once through
 * emitSuccess or emitFail, and both of those also call complete. The two top-level vars hold the
 * one request in flight, so a new call first detaches the old handler and deletes any pending
 * capture entry.
 */
package uts.sdk.modules.hsqChooseFile

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

typealias ChooseFileSuccessResult = ChooseFileSuccessCallbackResult
typealias ChooseFileSourceType = String
typealias ChooseFileType = String
/**
 * Success, fail and complete callback shapes; complete receives either the success payload or the
 * failure result.
 */
typealias ChooseFileResultCallback = (result: ChooseFileSuccessResult) -> Unit
typealias ChooseFileFailCallback = (result: GeneralCallbackResult) -> Unit
typealias ChooseFileCompleteCallback = (result: Any) -> Unit

/**
 * hsqChooseFile – Android implementation
 *
 * Uses Intent(ACTION_GET_CONTENT) to open the system document picker, or
 * ACTION_VIDEO_CAPTURE to record a video. Selected files are copied into the
 * app cache directory.
 */

// ---------------------------------------------------------------------------
// Error codes / constants
// ---------------------------------------------------------------------------

val uniErrorSubject = "hsqChooseFile"
/**
 * Error codes 9012001 to 9012006 paired with fixed messages; the same numbers are what fail
 * callbacks receive as errCode from emitFail.
 */
val uniErrors = Map<Number, String>(
    _uA(
        _uA(9012001, "chooseFile:fail unsupported platform"),
        _uA(9012002, "chooseFile:fail no matched file"),
        _uA(9012003, "chooseFile:fail cache file error"),
        _uA(9012004, "chooseFile:fail cancel"),
        _uA(9012005, "chooseFile:fail count exceeded"),
        _uA(9012006, "chooseFile:fail invalid options")
    )
)

/**
 * Used whenever count is absent, zero or negative, so a selection is capped at 100 files unless
 * the caller asks otherwise.
 */
val DEFAULT_COUNT: Number = 100
val CACHE_FILE_PREFIX = "hsqcf"
/**
 * The result handler ignores activity results carrying any other request code, so results meant
 * for other screens pass through untouched.
 */
val REQUEST_CODE_PICK_FILE = 41029
/**
 * Subdirectory under the app cache path; every copied file lands directly in it with no further
 * nesting.
 */
val CACHE_DIR_NAME = "hsq-choose-file"

// ---------------------------------------------------------------------------
// Utilities
// ---------------------------------------------------------------------------

fun resolveErrorMessage(message: String? = null): String {
    // A null message becomes the empty string, and any other message, including an empty one, is
    // returned unchanged.
    if (message != null) {
        return message
    }

    return ""
}

fun createChooseFileItem(
    name: String,
    path: String,
    uploadName: String,
    fileExt: String,
    size: Number,
    time: Number,
    type: ChooseFileType
): ChooseFileItem {
    return ChooseFileItem(
        name = name,
        path = path,
        uploadName = uploadName,
        fileExt = fileExt,
        size = size,
        time = time,
        type = type
    )
}

/**
 * Normalizes the requested count value.
 */
fun normalizeCount(count: Number? = null): Number {
    // Only a positive count is kept: 5 stays 5, while 0 or -3 fall back to DEFAULT_COUNT.
    if (count != null && count > 0) {
        return count
    }

    return DEFAULT_COUNT
}

/**
 * Normalizes the requested file type selector.
 */
fun normalizeType(type: ChooseFileType? = null): ChooseFileType {
    // Any non-null string is returned as is, even one that isTypeMatched will never match, such as
    // "doc".
    if (type != null) {
        return type
    }

    return "all"
}

/**
 * Normalizes the cache name mode selector.
 */
fun normalizeCacheNameMode(mode: String? = null): String {
    // Modes other than "original" get the ascii naming in createUploadName, so only null is
    // rewritten here.
    if (mode != null) {
        return mode
    }

    return "ascii"
}

/**
 * Normalizes an extension into lowercase without the leading dot.
 */
fun normalizeExtension(fileExt: String): String {
    // Trim, lowercase, then strip one leading dot: " .JPG " gives "jpg", while "..gz" gives ".gz".
    val ext = fileExt.trim().toLowerCase();
    if (ext.startsWith(".")) {
        return ext.substring(1)
    }

    return ext
}

/**
 * Extracts and normalizes the lowercase extension (without leading dot) from a file name.
 */
fun extractExtension(fileName: String): String {
    // A name without a dot yields one part and no extension; "file." yields a last part that is
    // empty, and ".bashrc" yields "bashrc".
    val parts = fileName.split(".")
    if (parts.length <= 1) {
        console.log(
            "[hsq-choose-file][shared] extractExtension: no dot found",
            _uO("fileName" to fileName)
        )
        return ""
    }

    // Return only the last segment immediately after the final dot.
    // For composite extensions like "file.tar.gz", only "gz" is extracted.
    val result = normalizeExtension(parts[parts.length - 1]);
    console.log(
        "[hsq-choose-file][shared] extractExtension result",
        _uO("fileName" to fileName, "result" to result)
    )
    return result
}

/**
 * Detects the broad uniapp file type from the normalized extension.
 */
fun detectFileTypeByExtension(fileExt: String): ChooseFileType {
    // Expects an already normalized extension, so "JPG" with capitals falls through to "file";
    // extractExtension output satisfies this.
    if (_uA("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg").includes(fileExt)) {
        return "image"
    }

    if (_uA("mp4", "mov", "m4v", "avi", "mkv", "webm").includes(fileExt)) {
        return "video"
    }

    return "file"
}

/**
 * Checks whether a detected file type matches the user requested type.
 */
fun isTypeMatched(actualType: ChooseFileType, selectedType: ChooseFileType): Boolean {
    // "all" accepts every detected type; any other selector must equal the detected type exactly,
    // so an unknown selector rejects everything.
    if (selectedType == "all") {
        return true
    }

    if (selectedType == "file") {
        return actualType == "file"
    }

    return actualType == selectedType
}

/**
 * Checks whether a file extension matches the provided whitelist.
 */
fun isExtensionMatched(fileExt: String, extensions: UTSArray<String>? = null): Boolean {
    // An empty or missing whitelist accepts every file, including ones without an extension.
    if (extensions == null || numberEquals(extensions.length, 0)) {
        console.log(
            "[hsq-choose-file][shared] isExtensionMatched: no whitelist, pass through",
            _uO("fileExt" to fileExt)
        )
        return true
    }

    // With a whitelist present, a file without an extension can never match, such as the timestamp
    // fallback name from readAndroidMeta.
    if (fileExt == "") {
        console.warn(
            "[hsq-choose-file][shared] isExtensionMatched: empty fileExt, rejected",
            _uO("extensions" to extensions)
        )
        return false
    }

    var i: Number = 0;
    while (i < extensions.length) {
        // Whitelist entries are normalized per comparison, so ".PDF" matches a file extension
        // "pdf"; fileExt itself must already be normalized.
        if (normalizeExtension(extensions[i]) == fileExt) {
            console.log(
                "[hsq-choose-file][shared] isExtensionMatched: matched",
                _uO("fileExt" to fileExt, "matchedWhitelistItem" to extensions[i])
            )
            return true
        }
        i++
    }
    console.warn(
        "[hsq-choose-file][shared] isExtensionMatched: no match found",
        _uO("fileExt" to fileExt, "extensions" to extensions)
    )
    return false
}

/**
 * Normalizes a whitelist into unique lowercase extensions without leading dots.
 */
fun getNormalizedExtensions(extensions: UTSArray<String>? = null): UTSArray<String> {
    // Example: [".PDF", "pdf", " Doc ", ""] becomes ["pdf", "doc"], since blanks and repeats are
    // dropped and first-seen order is kept.
    val result = UTSArray<String>();

    if (extensions == null || numberEquals(extensions.length, 0)) {
        return result
    }

    var i: Number = 0;
    while (i < extensions.length) {
        val normalizedExtension = normalizeExtension(extensions[i]);

        if (normalizedExtension != "" && !result.includes(normalizedExtension)) {
            result.push(normalizedExtension)
        }
        i++
    }

    return result
}

/**
 * Resolves a MIME type from one normalized extension.
 */
fun getExtensionMimeType(fileExt: String): String? {
    // Normalizes its own input, so ".PNG" and "png" resolve alike; unknown extensions return null
    // and add nothing to the picker filter.
    val normalizedFileExt = normalizeExtension(fileExt);

    if (normalizedFileExt == "7z") {
        return "application/x-7z-compressed"
    }

    if (normalizedFileExt == "avi") {
        return "video/x-msvideo"
    }

    if (normalizedFileExt == "bmp") {
        return "image/bmp"
    }

    if (normalizedFileExt == "csv") {
        return "text/csv"
    }

    if (normalizedFileExt == "doc") {
        return "application/msword"
    }

    if (normalizedFileExt == "gif") {
        return "image/gif"
    }

    if (normalizedFileExt == "heic") {
        return "image/heic"
    }

    if (normalizedFileExt == "heif") {
        return "image/heif"
    }

    // Both spellings give the same MIME type, which resolveMimeTypes stores only once.
    if (normalizedFileExt == "jpg" || normalizedFileExt == "jpeg") {
        return "image/jpeg"
    }

    if (normalizedFileExt == "json") {
        return "application/json"
    }

    if (normalizedFileExt == "m4v") {
        return "video/x-m4v"
    }

    if (normalizedFileExt == "mkv") {
        return "video/x-matroska"
    }

    if (normalizedFileExt == "mov") {
        return "video/quicktime"
    }

    if (normalizedFileExt == "mp4") {
        return "video/mp4"
    }

    if (normalizedFileExt == "pdf") {
        return "application/pdf"
    }

    if (normalizedFileExt == "png") {
        return "image/png"
    }

    if (normalizedFileExt == "ppt") {
        return "application/vnd.ms-powerpoint"
    }

    if (normalizedFileExt == "pptx") {
        return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    }

    if (normalizedFileExt == "rar") {
        return "application/vnd.rar"
    }

    if (normalizedFileExt == "svg") {
        return "image/svg+xml"
    }

    if (normalizedFileExt == "txt") {
        return "text/plain"
    }

    if (normalizedFileExt == "webm") {
        return "video/webm"
    }

    if (normalizedFileExt == "webp") {
        return "image/webp"
    }

    if (normalizedFileExt == "xls") {
        return "application/vnd.ms-excel"
    }

    if (normalizedFileExt == "xlsx") {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }

    if (normalizedFileExt == "zip") {
        return "application/zip"
    }

    if (normalizedFileExt == "docx") {
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }

    return null
}

/**
 * Sanitizes a file base name while keeping the generated cache name safe.
 */
fun sanitizeBaseName(baseName: String): String {
    // Steps: drop characters outside letters, digits, underscore, dot, space and hyphen; turn runs
    // of spaces or dots into a hyphen; collapse hyphens; trim edge hyphens. "My Report (v2)"
    // becomes "my-report-v2".
    var sanitized = baseName.replace(UTSRegExp("[^A-Za-z0-9_. -]", "g"), "");
    sanitized = sanitized.replace(UTSRegExp("[ .]+", "g"), "-");
    sanitized = sanitized.replace(UTSRegExp("-+", "g"), "-");
    sanitized = sanitized.replace(UTSRegExp("^-|-$", "g"), "");

    // A name made only of removed characters, such as one written entirely in non-ASCII letters,
    // ends empty and becomes the prefix instead.
    if (sanitized == "") {
        return CACHE_FILE_PREFIX
    }

    return sanitized.toLowerCase()
}

/**
 * Removes the trailing extension from a file name.
 */
fun stripExtension(fileName: String): String {
    // The pattern is anchored at the end, so only the last extension goes: "report.final.pdf"
    // gives "report.final", and "readme" is unchanged.
    return fileName.replace(UTSRegExp("\\.[^.]+\$", ""), "")
}

/**
 * Creates the logical upload file name returned to uni-app.
 */
fun createUploadName(
    originalName: String,
    options: ChooseFileOption,
    index: Number = 0
): String {
    // The extension always comes from the picked file, so a custom filename's own extension is
    // discarded: filename "report.docx" for "a.pdf" gives "report.pdf".
    val fileExt = extractExtension(originalName);
    // Index 0 adds nothing and index 1 adds "-2", so several files under one custom filename
    // become "report.pdf", "report-2.pdf" and so on.
    val suffix = if (index > 0) "-" + (index + 1).toString(10) else ""

    if (options.filename != null && options.filename!!.trim() != "") {
        val customBaseName = sanitizeBaseName(stripExtension(options.filename!!.trim()));

        if (fileExt == "") {
            return customBaseName + suffix
        }

        return customBaseName + suffix + "." + fileExt
    }

    // The original display name is returned without sanitizing or suffix, so duplicates are
    // resolved later in buildAndroidFile rather than here.
    if (normalizeCacheNameMode(options.cacheNameMode) == "original") {
        return originalName
    }

    val baseName = sanitizeBaseName(stripExtension(originalName));
    // Default ascii mode: "Photo 1.JPG" at index 0 becomes "photo-1-<milliseconds>.jpg", and the
    // index suffix follows the stamp.
    val stamp = Date.now().toString(10);

    if (fileExt == "") {
        return baseName + "-" + stamp + suffix
    }

    return baseName + "-" + stamp + suffix + "." + fileExt
}

/**
 * Creates the standard success callback payload.
 */
fun createSuccessResult(tempFiles: UTSArray<ChooseFileItem>): ChooseFileSuccessResult {
    return ChooseFileSuccessResult(
        tempFiles = tempFiles,
        errMsg = "chooseFile:ok"
    )
}

/**
 * Emits the success callback and complete callback together.
 */
fun emitSuccess(options: ChooseFileOption, tempFiles: UTSArray<ChooseFileItem>) {
    // One result object goes to both callbacks, success first and complete second; errMsg is
    // always "chooseFile:ok".
    val result = createSuccessResult(tempFiles);

    if (options.success != null) {
        options.success!!.invoke(result)
    }

    if (options.complete != null) {
        options.complete!!.invoke(result)
    }
}

/**
 * Emits the standard fail callback and complete callback together.
 */
fun emitFail(options: ChooseFileOption, errCode: Number, errMsg: String) {
    // The fail callback runs before complete, and both receive the same result carrying the given
    // code and message.
    val result = GeneralCallbackResultImpl(
        errCode = errCode,
        errMsg = errMsg
    );

    if (options.fail != null) {
        options.fail!!.invoke(result)
    }

    if (options.complete != null) {
        options.complete!!.invoke(result)
    }
}

// ---------------------------------------------------------------------------
// Android: processing state
// ---------------------------------------------------------------------------

var activityResultHandler: ((Int, Int, Intent?) -> Unit)? = null
/**
 * A MediaStore video entry created for the current camera capture; it is set only while a
 * recording is outstanding.
 */
var pendingCaptureUri: Uri? = null

fun deletePendingCaptureUri() {
    val captureUri = pendingCaptureUri;
    // The field is cleared before deleting, so a second call finds null and does nothing.
    pendingCaptureUri = null

    if (captureUri == null) {
        return
    }

    deleteCaptureUri(captureUri)
}

fun deleteCaptureUri(captureUri: Uri) {
    val appContext = UTSAndroid.getAppContext();
    try {
        // A missing context skips the delete silently, and provider errors are logged rather than
        // thrown, so cleanup never aborts the caller's flow.
        appContext?.getContentResolver()?.delete(captureUri, null, null)
    } catch (error: Throwable) {
        console.error("hsq-choose-file android delete pending capture failed", error)
    }
}

/**
 * Returns null when there is no context or the provider insert fails, and chooseFile then reports
 * 9012003 without launching the camera.
 */
fun createPendingCaptureUri(): Uri? {
    val appContext = UTSAndroid.getAppContext();

    if (appContext == null) {
        return null
    }

    val contentValues = ContentValues();
    // This inserts a row into the shared video collection before recording starts. Every cancel or
    // failure path has to remove it.
    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, CACHE_FILE_PREFIX + "-" + Date.now().toString(10) + ".mp4")
    // The display name carries a fresh timestamp, so back-to-back captures get distinct names.
    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")

    try {
        return appContext.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
    } catch (error: Throwable) {
        console.error("hsq-choose-file android create capture uri failed", error)
        return null
    }
}

fun collectUris(data: Intent): UTSArray<Uri> {
    val result = UTSArray<Uri>();
    val clipData = data.getClipData();

    // When ClipData is present, as with multiple selection, only its items are used and getData is
    // not consulted.
    if (clipData != null) {
        var i = 0;

        while (i < clipData.getItemCount()) {
            result.push(clipData.getItemAt(i).getUri())
            i++
        }

        return result
    }

    val uri = data.getData();

    if (uri != null) {
        result.push(uri)
    }

    return result
}

fun resolveAndroidType(uri: Uri, fileName: String): ChooseFileType {
    val appContext = UTSAndroid.getAppContext();
    // A null context or an unknown provider type leaves the MIME type empty, so the decision falls
    // to the file-name extension.
    val mimeType = appContext?.contentResolver?.getType(uri) ?: "";

    // A MIME prefix wins over the extension: an "image/png" URI named "scan.pdf" counts as image.
    if (mimeType.startsWith("image")) {
        return "image"
    }

    if (mimeType.startsWith("video")) {
        return "video"
    }

    return detectFileTypeByExtension(extractExtension(fileName))
}

internal fun readAndroidMeta(uri: Uri): AndroidFileMeta {
    val appContext = UTSAndroid.getAppContext();
    // Expects the provider to expose display name and size columns; if either is missing,
    // getColumnIndexOrThrow throws and the exception reaches the caller after the cursor is
    // closed.
    val cursor = appContext?.contentResolver?.query(uri, null, null, null, null);
    var displayName = ""
    var fileSize: Number = 0

    try {
        if (cursor != null && cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
            fileSize = UTSNumber.from(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)))
        }
    } finally {
        cursor?.close()
    }

    // Plain file URIs have no provider columns, so read the file directly.
    if (displayName == "" && "file".equals(uri.getScheme())) {
        displayName = uri.getLastPathSegment() ?: ""
        val fileObject = File(uri.getPath() ?: "")
        // File.length gives 0 for a file that does not exist, so such a URI reports size 0.
        fileSize = UTSNumber.from(fileObject.length())
    }

    if (displayName == "") {
        // Fallback name has no extension, so extractExtension returns "" and any extension
        // whitelist rejects the file.
        displayName = CACHE_FILE_PREFIX + "-" + Date.now().toString(10)
    }

    return AndroidFileMeta(
        name = displayName,
        size = fileSize
    )
}

fun ensureCacheDir(): File? {
    val appCachePath = UTSAndroid.getAppCachePath();

    if (appCachePath == null) {
        return null
    }

    // An existing directory is reused, and earlier copies in it are not removed here.
    val cacheDir = File(appCachePath, CACHE_DIR_NAME);
    if (!cacheDir.exists()) {
        cacheDir.mkdirs()
    }
    return cacheDir
}

fun copyUriToSandbox(uri: Uri, targetName: String): String? {
    val appContext = UTSAndroid.getAppContext();
    // Null from this method means no context, no cache path, no readable stream or a copy error;
    // callers treat all of these as a cache failure.
    val cacheDir = ensureCacheDir();

    if (appContext == null || cacheDir == null) {
        return null
    }

    // Only the last path segment is used so the copy stays inside the cache directory.
    val targetFile = File(cacheDir, File(targetName).getName());
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null

    try {
        inputStream = appContext.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            return null
        }

        // FileOutputStream truncates an existing file of the same name, so a repeated target name
        // replaces the earlier copy.
        outputStream = FileOutputStream(targetFile)
        val buffer = ByteArray(4096)
        var readSize = inputStream.read(buffer)
        // read returns -1 at end of stream, which ends the loop; the buffer holds 4096 bytes per
        // pass.
        while (readSize > 0) {
            outputStream.write(buffer, 0, readSize)
            readSize = inputStream.read(buffer)
        }

        outputStream.flush()
        return targetFile.getAbsolutePath()
    } catch (error: Throwable) {
        console.error("hsq-choose-file android copy failed", error)
        return null
    } finally {
        // Each stream is closed in its own try, so a failure closing the input does not stop the
        // output from being closed.
        try {
            inputStream?.close()
        } catch (error: Throwable) {
            console.error("hsq-choose-file android close input failed", error)
        }
        try {
            outputStream?.close()
        } catch (error: Throwable) {
            console.error("hsq-choose-file android close output failed", error)
        }
    }
}

/**
 * index is the number of files already accepted, not the URI's position, so rejected files do not
 * leave gaps in suffixes.
 */
internal fun buildAndroidFile(
    uri: Uri,
    options: ChooseFileOption,
    selectedType: ChooseFileType,
    index: Number
): AndroidBuildResult {
    val meta = readAndroidMeta(uri);
    val fileExt = extractExtension(meta.name);
    val actualType = resolveAndroidType(uri, meta.name);

    // Type and whitelist rejections report cacheFailed false, which lets chooseFile tell "nothing
    // matched" apart from "copy failed".
    if (!isTypeMatched(actualType, selectedType)) {
        return AndroidBuildResult(
            item = null,
            cacheFailed = false
        )
    }

    if (!isExtensionMatched(fileExt, options.fileExt)) {
        return AndroidBuildResult(
            item = null,
            cacheFailed = false
        )
    }

    val uploadName = createUploadName(meta.name, options, index);
    // `copyUriToSandbox` keeps only the last path segment of `uploadName` as the target file name.
    // An "original" name can repeat among the picked files, so each later file is cached under its
    // position.
    val targetPath = copyUriToSandbox(uri, if (index > 0 && uploadName == meta.name) (index + 1).toString(10) + "-" + uploadName else uploadName);
    // Only a copy failure sets cacheFailed, which turns an empty result into error 9012003 instead
    // of 9012002.
    if (targetPath == null || targetPath == "") {
        return AndroidBuildResult(
            item = null,
            cacheFailed = true
        )
    }

    return AndroidBuildResult(
        item = createChooseFileItem(
            name = meta.name,
            path = targetPath,
            uploadName = uploadName,
            fileExt = fileExt,
            size = meta.size,
            time = Date.now(),
            type = actualType
        ),
        cacheFailed = false
    )
}

fun cacheFilePath(filePath: String): String? {
    if (filePath == "") {
        return null
    }

    val isContentUri = filePath.startsWith("content://");
    val isFileUri = filePath.startsWith("file://");
    // Plain paths such as "/data/x.mov" are wrapped with fromFile, so readAndroidMeta takes its
    // file-scheme branch.
    val sourceUri = if (isContentUri || isFileUri) Uri.parse(filePath) else Uri.fromFile(File(filePath));

    val meta = readAndroidMeta(sourceUri);
    val fileExt = extractExtension(meta.name);
    // Names ignore the source name apart from its extension: "clip.MOV" becomes
    // "hsqcf-<milliseconds>.mov", and a name without an extension gets ".mp4".
    val uploadName = CACHE_FILE_PREFIX + "-" + Date.now().toString(10) + "." + (if (fileExt == "") "mp4" else fileExt);

    return copyUriToSandbox(sourceUri, uploadName)
}

/**
 * Used only when no whitelist extension maps to a MIME type; "all", "file" and unknown selectors
 * open every type.
 */
fun resolveIntentType(selectedType: ChooseFileType): String {
    if (selectedType == "image") {
        return "image/*"
    }

    if (selectedType == "video") {
        return "video/*"
    }

    return "*/*"
}

fun resolveMimeTypes(options: ChooseFileOption): UTSArray<String> {
    // Example: ["jpg", "jpeg", "md"] gives ["image/jpeg"], since both JPEG spellings share one
    // type and "md" has none.
    val fileExts = getNormalizedExtensions(options.fileExt);
    val mimeTypes = UTSArray<String>();
    var i: Number = 0;

    while (i < fileExts.length) {
        val mimeType = getExtensionMimeType(fileExts[i]);
        if (mimeType != null && !mimeTypes.includes(mimeType)) {
            mimeTypes.push(mimeType)
        }
        i++
    }

    return mimeTypes
}

/**
 * Opens the Android system picker (or the video camera) and returns cached file descriptors.
 */
fun chooseFile(options: ChooseFileOption) {
    val activity = UTSAndroid.getUniActivity();
    if (activity == null) {
        emitFail(options, 9012001, "当前页面上下文不可用，无法选择文件")
        return
    }

    // Both values are read before any state changes; count is only enforced once files are
    // accepted, after the picker returns.
    val count = normalizeCount(options.count);
    val selectedType = normalizeType(options.type);

    if (activityResultHandler != null) {
        // Replaces any handler left by an earlier call so that only the newest request answers the
        // shared request code.
        UTSAndroid.offAppActivityResult(activityResultHandler!!)
        activityResultHandler = null;
    }

    deletePendingCaptureUri()

    val isCameraCapture = selectedType == "video" && options.sourceType == "camera";
    val intent = if (isCameraCapture) Intent(MediaStore.ACTION_VIDEO_CAPTURE) else Intent(Intent.ACTION_GET_CONTENT);

    if (isCameraCapture) {
        // No MIME type is set: camera apps declare the capture action without one, and a typed
        // intent would not resolve to them.
        val captureUri = createPendingCaptureUri();
        pendingCaptureUri = captureUri

        if (captureUri == null) {
            emitFail(options, 9012003, "无法创建视频缓存文件")
            return
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    } else {
        val mimeTypes = resolveMimeTypes(options);
        if (mimeTypes.length > 0) {
            // A whitelist overrides the type selector: the intent is widened to every type and
            // EXTRA_MIME_TYPES narrows it, and the picked files are still checked by type and
            // extension afterwards.
            intent.setType("*/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        } else {
            intent.setType(resolveIntentType(selectedType))
        }

        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Multiple selection is allowed for every count except exactly 1, including the default of
        // 100.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !numberEquals(count, 1))
    }

    activityResultHandler = fun(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returning before unregistering keeps this handler waiting for its own request code.
        if (requestCode != REQUEST_CODE_PICK_FILE) {
            return
        }

        UTSAndroid.offAppActivityResult(activityResultHandler!!)
        activityResultHandler = null;

        if (resultCode != Activity.RESULT_OK) {
            // Any non-OK result, including camera failures, is reported as cancel 9012004 after
            // the capture entry is removed.
            deletePendingCaptureUri()
            emitFail(options, 9012004, "用户取消选择文件")
            return
        }

        val captureUri = pendingCaptureUri;
        // The handler takes ownership of the capture URI here, so a later chooseFile call will not
        // delete it.
        pendingCaptureUri = null;
        val uris = if (data == null) UTSArray<Uri>() else collectUris(data);

        if (isCameraCapture && captureUri != null) {
            val captureMeta = readAndroidMeta(captureUri);
            // A recorded capture replaces whatever URIs the camera returned, so the caller gets
            // exactly one video; an empty entry is deleted and any returned URIs are used instead.
            if (captureMeta.size > 0) {
                uris.length = 0
                uris.push(captureUri)
            } else {
                deleteCaptureUri(captureUri)
            }
        } else if (numberEquals(uris.length, 0) && captureUri != null) {
            uris.push(captureUri)
        }

        if (numberEquals(uris.length, 0)) {
            emitFail(options, 9012002, "没有符合条件的文件")
            return
        }

        val tempFiles = UTSArray<ChooseFileItem>();
        var cacheFailed = false
        var i: Number = 0;

        while (i < uris.length) {
            // Passing tempFiles.length makes the first accepted file index 0 even if earlier URIs
            // were rejected.
            val fileResult = buildAndroidFile(uris[i], options, selectedType, tempFiles.length);
            if (fileResult.cacheFailed) {
                cacheFailed = true
            }
            if (fileResult.item != null) {
                tempFiles.push(fileResult.item!!)
            }
            i++
        }

        if (numberEquals(tempFiles.length, 0)) {
            if (captureUri != null) {
                deleteCaptureUri(captureUri)
            }
            if (cacheFailed) {
                emitFail(options, 9012003, "文件已选中，但写入缓存失败")
            } else {
                emitFail(options, 9012002, "没有符合条件的文件")
            }
            return
        }

        // The limit applies to accepted files after filtering and copying: with count 3, picking
        // five of which two fail the whitelist still succeeds.
        if (tempFiles.length > count) {
            if (captureUri != null) {
                deleteCaptureUri(captureUri)
            }
            emitFail(options, 9012005, "选中文件数量超过限制，最多可选 " + count.toString(10) + " 个")
            return
        }

        // On success a recorded video's MediaStore entry is kept alongside its cache copy.
        emitSuccess(options, tempFiles)
    }

    // The handler is registered before launching, so the result cannot arrive before it is
    // listening.
    UTSAndroid.onAppActivityResult(activityResultHandler!!)

    if (isCameraCapture) {
        try {
            // With no app able to record, the handler and capture entry are released and 9012002
            // is reported instead of starting the intent.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                UTSAndroid.offAppActivityResult(activityResultHandler!!)
                activityResultHandler = null;
                deletePendingCaptureUri()
                emitFail(options, 9012002, "没有可用的相机")
                return
            }

            activity.startActivityForResult(intent, REQUEST_CODE_PICK_FILE)
        } catch (error: Throwable) {
            // The handler may still be registered if startActivityForResult threw, so it is
            // removed before reporting failure.
            if (activityResultHandler != null) {
                UTSAndroid.offAppActivityResult(activityResultHandler!!)
                activityResultHandler = null;
            }
            deletePendingCaptureUri()
            emitFail(options, 9012002, "无法启动相机")
        }
        return
    }

    // The chooser wraps the content intent so the user picks which provider to open; the result
    // comes back under the same request code.
    activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_PICK_FILE)
}

/**
 * Native-side helper used by the JS compatibility layer to copy a local path
 * or a content/file URI into the app cache directory.
 */
fun cacheFilePathByJs(filePath: String): String? {
    // Returns the absolute cache path, or null for an empty path or a failed copy.
    return cacheFilePath(filePath)
}

fun chooseFileByJs(options: ChooseFileOptionJSONObject) {
    // Each callback is wrapped so missing JS callbacks are skipped; all other options pass through
    // unchanged to chooseFile.
    val normalizedOptions = ChooseFileOption(
        count = options.count,
        type = options.type,
        sourceType = options.sourceType,
        fileExt = options.fileExt,
        filename = options.filename,
        cacheNameMode = options.cacheNameMode,
        success = fun(result) {
            if (options.success != null) {
                options.success!!.invoke(result)
            }
        },
        fail = fun(error) {
            if (options.fail != null) {
                options.fail!!.invoke(error)
            }
        },
        complete = fun(res) {
            if (options.complete != null) {
                options.complete!!.invoke(res)
            }
        }
    );

    chooseFile(normalizedOptions)
}
