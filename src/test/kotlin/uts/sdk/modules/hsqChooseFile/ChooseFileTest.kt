package uts.sdk.modules.hsqChooseFile

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.JsCallback
import uts.sdk.modules.answer
import uts.sdk.modules.picked
import uts.sdk.modules.startHost

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
	private lateinit var activity: Activity
	private val failures = ArrayList<GeneralCallbackResult>()

	@Before
	fun setUp() {
		activity = startHost()
	}

	private fun file(name: String, text: String) = File(activity.filesDir, name).apply { parentFile!!.mkdirs(); writeText(text) }

	/** A content:// URI of the media store holding the text. */
	private fun media(name: String, mimeType: String, text: String): Uri {
		val values = android.content.ContentValues()
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
		val uri = activity.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!
		activity.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
		return uri
	}

	private fun mediaCount() = activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

	private fun answer(resultCode: Int, data: Intent?) = answer(activity, resultCode, data)

	private fun choose(options: ChooseFileOption) = chooseFile(options.apply { fail = { failures.add(it) } })

	private fun assertCached(item: ChooseFileItem, name: String, text: String, type: String) {
		assertEquals(name, item.name)
		assertEquals(File(activity.cacheDir, "hsq-choose-file/" + item.uploadName).absolutePath, item.path)
		assertEquals(text, File(item.path).readText())
		assertEquals(text.length.toLong(), item.size.toLong())
		assertEquals(type, item.type)
	}

	@Test
	fun pickedFilesAreCachedUnderUploadNames() {
		val success = JsCallback()
		val complete = JsCallback()
		chooseFileByJs(ChooseFileOptionJSONObject().apply {
			fileExt = _uA("txt", ".PDF")
			this.success = success
			this.complete = complete
		})
		val request = answer(Activity.RESULT_OK, picked(Uri.fromFile(file("Notes 1.txt", "alpha")), media("b.pdf", "application/pdf", "beta")))

		val picker = request.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
		assertEquals(listOf("text/plain", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
		val result = success.calls.single() as ChooseFileSuccessCallbackResult
		assertSame(result, complete.calls.single())
		assertEquals(2, result.tempFiles.size)
		assertCached(result.tempFiles[0], "Notes 1.txt", "alpha", "file")
		assertTrue(result.tempFiles[0].uploadName.matches(Regex("notes-1-\\d+\\.txt")))
		assertCached(result.tempFiles[1], "b.pdf", "beta", "file")
		assertTrue(result.tempFiles[1].uploadName.matches(Regex("b-\\d+-2\\.pdf")))

		// Files of one name from two folders keep their own copies under their original name.
		var original: ChooseFileSuccessCallbackResult? = null
		choose(ChooseFileOption(cacheNameMode = "original", success = { original = it }))
		answer(Activity.RESULT_OK, picked(Uri.fromFile(file("a/same.txt", "one")), Uri.fromFile(file("b/same.txt", "two"))))
		assertEquals(listOf("same.txt", "same.txt"), original!!.tempFiles.map { it.uploadName })
		assertEquals(listOf("one", "two"), original!!.tempFiles.map { File(it.path).readText() })
	}

	@Test
	fun failuresCarryTheirCodes() {
		UTSAndroid.setUniActivity(null)
		choose(ChooseFileOption())
		UTSAndroid.setUniActivity(activity)
		choose(ChooseFileOption())
		answer(Activity.RESULT_CANCELED, null)
		choose(ChooseFileOption(type = "image"))
		answer(Activity.RESULT_OK, picked(Uri.fromFile(file("a.txt", "a"))))
		choose(ChooseFileOption(fileExt = _uA("pdf")))
		answer(Activity.RESULT_OK, picked(Uri.fromFile(file("a.txt", "a"))))
		choose(ChooseFileOption(count = 1))
		val request = answer(Activity.RESULT_OK, picked(Uri.fromFile(file("a.txt", "a")), Uri.fromFile(file("b.txt", "b"))))

		assertEquals(false, request.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
		assertEquals(listOf(9012001, 9012004, 9012002, 9012002, 9012005), failures.map { it.errCode })
		assertEquals("hsqChooseFile", failures[0].errSubject)
		assertTrue(failures[4].errMsg.endsWith("1 个"))
	}

	@Test
	fun recordsAVideoThroughTheCamera() {
		val camera = ComponentName("camera.app", "camera.app.Record")
		shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
		shadowOf(activity.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
		var result: ChooseFileSuccessCallbackResult? = null
		choose(ChooseFileOption(type = "video", sourceType = "camera", success = { result = it }))
		val recording = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
		activity.contentResolver.openOutputStream(recording)!!.use { it.write("frames".toByteArray()) }
		answer(Activity.RESULT_OK, null)

		val item = result!!.tempFiles.single()
		assertCached(item, item.name, "frames", "video")
		assertTrue(item.name.matches(Regex("hsqcf-\\d+\\.mp4")))

		choose(ChooseFileOption(type = "video", sourceType = "camera"))
		answer(Activity.RESULT_CANCELED, null)
		assertEquals(1, mediaCount())
		assertEquals(9012004, failures.single().errCode)
	}

	@Test
	fun withNoCameraAppTheEntryIsDeleted() {
		choose(ChooseFileOption(type = "video", sourceType = "camera"))
		assertEquals(9012002, failures.single().errCode)
		assertEquals(0, mediaCount())
	}

	@Test
	fun cachesPathsAndUris() {
		val source = file("clip", "video")
		for (path in listOf(source.absolutePath, Uri.fromFile(source).toString(), media("b.pdf", "application/pdf", "video").toString())) {
			val copy = File(cacheFilePathByJs(path)!!)
			assertEquals(File(activity.cacheDir, "hsq-choose-file"), copy.parentFile)
			assertTrue(copy.name, copy.name.matches(Regex("hsqcf-\\d+\\.(mp4|pdf)")))
			assertEquals("video", copy.readText())
		}
		assertNull(cacheFilePath(""))
	}

	@Test
	fun namingAndFilterRules() {
		assertEquals("pdf", normalizeExtension(" .PDF "))
		assertEquals(listOf("pdf"), getNormalizedExtensions(_uA(".PDF", "pdf", "")))
		assertEquals(listOf("", "gz", "bashrc", ""), listOf("archive.", "a.tar.gz", ".bashrc", "noext").map { extractExtension(it) })
		assertEquals(listOf("image", "video", "file"), listOf("heif", "mkv", "pdf").map { detectFileTypeByExtension(it) })
		assertTrue(isTypeMatched("video", "all") && isTypeMatched("file", "file") && !isTypeMatched("image", "file") && !isTypeMatched("file", "doc"))
		assertTrue(isExtensionMatched("", null) && !isExtensionMatched("", _uA("pdf")) && isExtensionMatched("pdf", _uA(".PDF")))
		assertEquals("image/heif", getExtensionMimeType("HEIF"))

		assertEquals("my-report-2.pdf", createUploadName("scan.pdf", ChooseFileOption(filename = "My Report.PDF"), 1))
		assertEquals("My File (1).v2", createUploadName("My File (1).v2", ChooseFileOption(cacheNameMode = "original"), 3))
		assertTrue(createUploadName("Photo 1.JPG", ChooseFileOption(), 2).matches(Regex("photo-1-\\d+-3\\.jpg")))
		assertTrue(createUploadName("(())", ChooseFileOption(), 0).matches(Regex("hsqcf-\\d+")))
	}
}
