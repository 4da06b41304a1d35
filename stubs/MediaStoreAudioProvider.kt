// Stand-in for the device's MediaStore audio table (authority "media"): the audio files of one folder
// as rows of content://media/external/audio/media, as the media scanner would index them.
// Registered by the tests and the example; not part of the app.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Each query indexes the folder afresh into an in-memory table, so projection, selection and sort
 * order behave as in SQLite. A file keeps its `_id` for the provider's life.
 */
class MediaStoreAudioProvider : ContentProvider() {
    lateinit var folder: File
    private val ids = HashMap<String, Long>()
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        // Only the volume name "external" is matched, so a URI for another volume such as
        // external_primary makes whereFor throw IllegalArgumentException, while MediaStore serves
        // such URIs.
        addURI(MediaStore.AUTHORITY, "external/audio/media", COLLECTION)
        addURI(MediaStore.AUTHORITY, "external/audio/media/#", ITEM)
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = whereFor(uri, selection, selectionArgs)
        val db = index()
        try {
            db.query(TABLE, projection, where, args, null, null, sortOrder).use { c ->
                val out = MatrixCursor(c.columnNames)
                while (c.moveToNext()) {
                    out.addRow(Array<Any?>(c.columnCount) { i ->
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_NULL -> null
                            else -> c.getString(i)
                        }
                    })
                }
                return out
            }
        } finally {
            db.close()
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        COLLECTION -> "vnd.android.cursor.dir/audio"
        ITEM -> fileFor(uri)?.let { RecordingDocumentsProvider.mimeTypeOf(it.name) }
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileFor(uri) ?: throw FileNotFoundException("No audio row $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** Deletes the files of the matching rows, as MediaStore does. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val paths = query(uri, arrayOf(MediaStore.Audio.Media.DATA), selection, selectionArgs, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        return paths.count { File(it).delete() }
    }

    /**
     * Insert and update both throw here, while MediaStore lets apps insert and update rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Files are added to the folder")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Read-only index")

    private fun whereFor(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        val args = selectionArgs?.map { it }.orEmpty()
        return when (matcher.match(uri)) {
            COLLECTION -> selection to args.toTypedArray().takeIf { selectionArgs != null }
            ITEM -> listOfNotNull("${MediaStore.Audio.Media._ID} = ?", selection?.let { "($it)" }).joinToString(" AND ") to
                (listOf(uri.lastPathSegment!!) + args).toTypedArray()
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun fileFor(uri: Uri): File? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return synchronized(ids) { ids.entries.firstOrNull { it.value == id }?.key }?.let(::File)?.takeIf { it.isFile }
    }

    /** The folder's audio files as an in-memory table. */
    private fun index(): SQLiteDatabase {
        val db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, _data TEXT, " +
                "relative_path TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT)"
        )
        val files = (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && RecordingDocumentsProvider.mimeTypeOf(it.name).startsWith("audio/") }
            .sortedWith(compareBy({ it.lastModified() }, { it.name }))
        for (file in files) {
            val id = synchronized(ids) { ids.getOrPut(file.absolutePath) { ids.size + 1L } }
            val seconds = file.lastModified() / 1000
            db.insert(TABLE, null, ContentValues().apply {
                put(MediaStore.Audio.Media._ID, id)
                put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Audio.Media.TITLE, file.nameWithoutExtension)
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
                // Only the folder's own name is stored, whereas MediaStore's relative_path is the
                // path from the volume root, which includes any parent folders.
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${folder.name}/")
                // Both dates are the file's last-modified time in seconds, while MediaStore sets
                // date_added to the time the file was first indexed.
                put(MediaStore.Audio.Media.DATE_ADDED, seconds)
                put(MediaStore.Audio.Media.DATE_MODIFIED, seconds)
                put(MediaStore.Audio.Media.SIZE, file.length())
                put(MediaStore.Audio.Media.MIME_TYPE, RecordingDocumentsProvider.mimeTypeOf(file.name))
            })
        }
        return db
    }

    companion object {
        private const val TABLE = "audio"
        private const val COLLECTION = 1
        private const val ITEM = 2

        /** Registers a provider indexing [folder] under the authority "media". */
        fun register(folder: File): MediaStoreAudioProvider {
            folder.mkdirs()
            val info = ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                name = MediaStoreAudioProvider::class.java.name
                exported = true
            }
            return Robolectric.buildContentProvider(MediaStoreAudioProvider::class.java).create(info).get()
                .also { it.folder = folder }
        }
    }
}
