// Stand-in for the device's document storage (the external storage documents provider that the
// folder picker hands out): a Storage Access Framework tree over one folder of recording files.
// It answers the DocumentsContract URIs and calls as a DocumentsProvider does. It is a plain
// ContentProvider because Robolectric's resolver calls the old query form, which DocumentsProvider
// refuses. Registered by the tests and the example; not part of the app.
package stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ParcelableException
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Serves [folder] as the tree "primary:<folder name>"; its files are the documents
 * "primary:<folder name>/<file name>", as the device's storage provider names them.
 */
class RecordingDocumentsProvider : ContentProvider() {
    lateinit var folder: File
    lateinit var authorityName: String

    val rootDocumentId: String get() = "$ROOT_ID:${folder.name}"

    /** The tree URI the folder picker returns for the folder. */
    val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(authorityName, rootDocumentId)

    /** The document URI, under [treeUri], of the file [name] in the folder. */
    fun documentUri(name: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, "$rootDocumentId/$name")

    override fun onCreate(): Boolean = true

    /** Roots, a document, or a folder's children; null for a missing document, as on a device. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val s = uri.pathSegments
        if (s.firstOrNull() == "root") return queryRoots(projection)
        val documentId = documentIdOf(uri)
        return try {
            val columns = projection ?: DOCUMENT_COLUMNS
            if (s.last() == "children") {
                val dir = fileFor(documentId)
                if (!dir.isDirectory) throw FileNotFoundException("$documentId is no folder")
                MatrixCursor(columns).also { cursor ->
                    dir.listFiles().orEmpty().sortedWith(comparatorFor(sortOrder))
                        .forEach { addRow(cursor, "$documentId/${it.name}", it) }
                }
            } else {
                MatrixCursor(columns).also { addRow(it, documentId, fileFor(documentId)) }
            }
        } catch (e: FileNotFoundException) {
            null
        }
    }

    override fun getType(uri: Uri): String? = try {
        val file = fileFor(documentIdOf(uri))
        if (!file.exists()) null else if (file.isDirectory) Document.MIME_TYPE_DIR else mimeTypeOf(file.name)
    } catch (e: FileNotFoundException) {
        null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val documentId = documentIdOf(uri)
        val file = fileFor(documentId)
        if (!file.isFile && !mode.contains('w')) throw FileNotFoundException("No document $documentId")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** DocumentsContract.deleteDocument and isChildDocument arrive here. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>("uri") ?: return super.call(method, arg, extras)
        val documentId = documentIdOf(uri)
        return when (method) {
            "android:deleteDocument" -> {
                val file = fileFor(documentId)
                if (!file.exists()) throw ParcelableException(FileNotFoundException("No document $documentId"))
                if (!file.deleteRecursively()) throw IllegalStateException("Could not delete $documentId")
                Bundle()
            }
            "android:isChildDocument" -> Bundle().apply {
                val parent = DocumentsContract.getTreeDocumentId(uri)
                putBoolean("result", documentId == parent || isChildDocument(parent, documentId))
            }
            else -> super.call(method, arg, extras)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Insert not supported")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Delete not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Update not supported")

    private fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: ROOT_COLUMNS).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_DOCUMENT_ID, rootDocumentId)
                .add(Root.COLUMN_TITLE, folder.name)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD)
        }

    private fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    /**
     * The document a document or children URI names. Under a tree, a document outside the tree
     * is refused, as DocumentsProvider does.
     */
    private fun documentIdOf(uri: Uri): String {
        val s = uri.pathSegments
        val documentId = when {
            s.size >= 2 && s[0] == "document" -> s[1]
            s.size >= 4 && s[0] == "tree" && s[2] == "document" -> s[3]
            else -> throw UnsupportedOperationException("Unsupported Uri $uri")
        }
        if (s[0] == "tree" && documentId != s[1] && !isChildDocument(s[1], documentId)) {
            throw SecurityException("Document $documentId is not a descendant of ${s[1]}")
        }
        return documentId
    }

    /** The file a document ID names; IDs outside the folder are unknown. */
    private fun fileFor(documentId: String): File {
        if (documentId == rootDocumentId) return folder
        val file = File(folder, documentId.removePrefix("$rootDocumentId/"))
        if (!isChildDocument(rootDocumentId, documentId) || !file.canonicalPath.startsWith(folder.canonicalPath + "/")) {
            throw FileNotFoundException("No document $documentId")
        }
        return file
    }

    private fun addRow(cursor: MatrixCursor, documentId: String, file: File) {
        if (!file.exists()) throw FileNotFoundException("No document $documentId")
        val flags = if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
        else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_SIZE, if (file.isDirectory) null else file.length())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else mimeTypeOf(file.name))
            .add(Document.COLUMN_FLAGS, flags)
    }

    /** Honours a sort order of one column (last_modified, _size, else the name), ASC or DESC. */
    private fun comparatorFor(sortOrder: String?): Comparator<File> {
        val parts = sortOrder?.trim()?.split(Regex("\\s+")).orEmpty()
        val byColumn: Comparator<File> = when (parts.firstOrNull()) {
            Document.COLUMN_LAST_MODIFIED -> compareBy { it.lastModified() }
            Document.COLUMN_SIZE -> compareBy { it.length() }
            else -> compareBy { it.name }
        }
        return if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) byColumn.reversed() else byColumn
    }

    companion object {
        /** The authority of the device's external storage provider. */
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val ROOT_ID = "primary"
        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val DOCUMENT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS
        )

        fun mimeTypeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "m4a", "mp4" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            "amr" -> "audio/amr"
            "aac" -> "audio/aac"
            "ogg", "opus" -> "audio/ogg"
            "wav" -> "audio/x-wav"
            "3gp" -> "audio/3gpp"
            else -> "application/octet-stream"
        }

        /**
         * Registers a provider serving [folder] under [authority], with the provider entry of the
         * device's documents provider (exported, granting URI permissions, MANAGE_DOCUMENTS).
         */
        fun register(folder: File, authority: String = AUTHORITY): RecordingDocumentsProvider {
            folder.mkdirs()
            val info = ProviderInfo().apply {
                this.authority = authority
                name = RecordingDocumentsProvider::class.java.name
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            return Robolectric.buildContentProvider(RecordingDocumentsProvider::class.java).create(info).get().also {
                it.folder = folder
                it.authorityName = authority
            }
        }
    }
}
