// Stand-in for the system media store (the "media" content provider), which Robolectric lacks: entries
// are files under the app's files dir, with the display name and MIME type they were inserted with.
// The host registers it for the "media" authority.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
	private class Entry(val name: String, val mimeType: String?, val file: File)

	private val entries = LinkedHashMap<Long, Entry>()
	private var lastId = 0L

	override fun onCreate(): Boolean = true

	override fun insert(uri: Uri, values: ContentValues?): Uri {
		val id = ++lastId
		val folder = File(context!!.filesDir, "media").apply { mkdirs() }
		val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: id.toString()
		entries[id] = Entry(name, values?.getAsString(MediaStore.MediaColumns.MIME_TYPE), File(folder, id.toString()).apply { createNewFile() })
		return ContentUris.withAppendedId(uri, id)
	}

	/** An entry's URI ends in its id; a collection's does not. */
	private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

	private fun entry(uri: Uri): Entry? = entries[idOf(uri)]

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
		val entry = entry(uri) ?: throw FileNotFoundException(uri.toString())
		return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.parseMode(mode))
	}

	/** One row for an entry's URI, every row for a collection's. */
	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
		val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE))
		val rows = if (idOf(uri) == null) entries.values else listOfNotNull(entry(uri))
		rows.forEach { cursor.addRow(arrayOf<Any>(it.name, it.file.length())) }
		return cursor
	}

	override fun getType(uri: Uri): String? = entry(uri)?.mimeType

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
		val entry = entries.remove(idOf(uri)) ?: return 0
		entry.file.delete()
		return 1
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
