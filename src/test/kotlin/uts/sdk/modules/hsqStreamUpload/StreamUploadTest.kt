package uts.sdk.modules.hsqStreamUpload

import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.serve
import uts.sdk.modules.url

class StreamUploadTest {
	private class Received(val method: String, val body: ByteArray, val headers: Map<String, List<String>>)

	private val received = ArrayList<Received>()
	private var status = 201
	private val server = serve { exchange ->
		received.add(Received(exchange.requestMethod, exchange.requestBody.readBytes(), exchange.requestHeaders))
		exchange.sendResponseHeaders(status, -1)
	}
	private val folder = Files.createTempDirectory("upload").toFile()
	private val file = File(folder, "clip.bin").apply { writeBytes(ByteArray(20000) { it.toByte() }) }

	@After
	fun tearDown() {
		server.stop(0)
		folder.deleteRecursively()
	}

	/** The promise's result, or the rejection's reason. */
	private fun upload(filePath: String, url: String = server.url + "/upload"): String = try {
		uploadFileByPut(StreamUploadOptions(filePath, url, _uA("X-Token", "X-Orphan"), _uA("abc"))).toDeferred().let { runBlocking { it.await() } }.toString()
	} catch (error: Exception) {
		error.message!!
	}

	@Test
	fun streamsTheFileWithPut() {
		val result = runBlocking {
			uploadFileByPutByJs(StreamUploadOptionsJSONObject().apply {
				filePath = file.absolutePath
				url = server.url + "/upload"
				headerNames = _uA("X-Token", "X-Orphan")
				headerValues = _uA("abc")
				timeout = 5000
			}).await()
		}

		assertEquals(201, result.statusCode)
		assertEquals("Created", result.statusMessage)
		val request = received.single()
		assertEquals("PUT", request.method)
		assertArrayEquals(file.readBytes(), request.body)
		assertEquals(listOf("20000"), request.headers["Content-length"])
		assertEquals(listOf("abc"), request.headers["X-token"])
		assertNull(request.headers["X-orphan"])
	}

	@Test(timeout = 20000)
	fun answersAndFailuresSettleThePromise() {
		assertEquals("{\"statusCode\":201,\"statusMessage\":\"Created\"}", upload("file://" + file.absolutePath))
		assertArrayEquals(file.readBytes(), received.single().body)
		status = 500
		assertEquals("{\"errCode\":500,\"errMsg\":\"Internal Server Error\"}", upload(file.absolutePath))
		assertEquals("{\"errCode\":9013001,\"errMsg\":\"file-not-found\"}", upload(File(folder, "missing").absolutePath))
		assertEquals("{\"errCode\":9013001,\"errMsg\":\"file-not-found\"}", upload(folder.absolutePath))
		assertEquals("{\"errCode\":9013001,\"errMsg\":\"file-not-found\"}", upload("file://" + File(folder, "my clip.bin").absolutePath))
		assertEquals(2, received.size)
		val closed = serve {}.apply { stop(0) }
		assertTrue(upload(file.absolutePath, closed.url).startsWith("{\"errCode\":9013002,"))
	}
}
