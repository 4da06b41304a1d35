/*
 * Tests how recordings are deleted and how write access is judged, both through the recording
 * module and directly on RecordingStorageHelper. A stub documents provider exposes a local folder
 * holding a.m4a and b.m4a as a document tree. Grants are taken as persisted URI permissions, and
 * for the module's audit the tree is also saved as the folder. Deletion is tried on a document
 * URI, a MediaStore row, a file URI, a bare path and an unsupported scheme, comparing the
 * DeleteResult each one returns.
 */
package ai.lormelio.app

import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION as READ
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION as WRITE
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MediaStoreAudioProvider
import stubs.RecordingDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class RecordingStorageHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = File(app.filesDir, "Recordings")
    private lateinit var docs: RecordingDocumentsProvider
    private lateinit var module: NativeRecordingModule

    @Before
    fun setUp() {
        resetSingletons()
        docs = RecordingDocumentsProvider.register(folder)
        File(folder, "a.m4a").writeText("first")
        File(folder, "b.m4a").writeText("second")
        module = NativeRecordingModule(RecordingReactContext(app))
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()
    private fun delete(uri: Uri) = RecordingStorageHelper.deleteRecording(app, uri)

    @Test
    fun deleteRecordingHasWritePermissionAndAuditOnTheDocumentsTree() {
        val a = docs.documentUri("a.m4a").toString()
        // Before any grant, the module reports no write access.
        assertEquals(false, call { module.hasWritePermission(a, it) }.value)
        app.contentResolver.takePersistableUriPermission(docs.treeUri, READ or WRITE)
        // Saving the tree as the folder gives auditRecordingFolder a folder to inspect.
        AuthTokenManager.saveFolderUri(app, docs.treeUri.toString())
        assertEquals(true, call { module.hasWritePermission(a, it) }.value)
        val audit = call { module.auditRecordingFolder(it) }.map!!
        assertTrue(audit.getBoolean("readPermission") && audit.getBoolean("writePermission"))
        assertEquals(2, audit.getInt("filesVisible"))

        val deleted = call { module.deleteRecording(a, it) }.map!!
        // fileStillExists false confirms the file is gone after the delete.
        assertEquals(listOf(true, "DELETED", false),
            listOf(deleted.getBoolean("success"), deleted.getString("reason"), deleted.getBoolean("fileStillExists")))
        assertFalse(File(folder, "a.m4a").exists())
        assertEquals(1, call { module.auditRecordingFolder(it) }.map!!.getInt("filesVisible"))
    }

    @Test
    fun writePermissionNeedsAWriteGrantOnTheUriOrATreeHoldingIt() {
        val b = docs.documentUri("b.m4a")
        val otherTree = DocumentsContract.buildTreeDocumentUri(RecordingDocumentsProvider.AUTHORITY, "primary:Music")
        // A read-only grant on the right tree, plus a write grant on an unrelated tree.
        app.contentResolver.takePersistableUriPermission(docs.treeUri, READ)
        app.contentResolver.takePersistableUriPermission(otherTree, READ or WRITE)
        // Neither grant makes the document or its tree writable: write access has to come from a
        // grant covering that URI.
        assertFalse(RecordingStorageHelper.hasWritePermission(app, b))
        assertFalse(RecordingStorageHelper.hasWritePermission(app, docs.treeUri))
        // A write grant on the document itself is enough, but only for that one document.
        app.contentResolver.takePersistableUriPermission(b, WRITE)
        assertTrue(RecordingStorageHelper.hasWritePermission(app, b))
        assertFalse(RecordingStorageHelper.hasWritePermission(app, docs.documentUri("a.m4a")))
    }

    @Test
    fun deleteRecordingOfAMissingFileAndOfEachKindOfUri() {
        val missing = docs.documentUri("gone.m4a")
        assertFalse(RecordingStorageHelper.verifyFileExists(app, missing))
        // A missing file counts as success, with the reason ALREADY_DELETED.
        assertEquals(RecordingStorageHelper.DeleteResult(true, "ALREADY_DELETED", false), delete(missing))

        // A MediaStore row goes through ContentResolver.delete, which removes its file.
        MediaStoreAudioProvider.register(folder)
        // Looks up the row id of b.m4a in the stub MediaStore.
        val id = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"),
            "_display_name = ?", arrayOf("b.m4a"), null)!!.use { it.moveToFirst(); it.getLong(0) }
        val row = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString())
        assertTrue(RecordingStorageHelper.verifyFileExists(app, row))
        assertEquals(RecordingStorageHelper.DeleteResult(true, "DELETED", false), delete(row))
        assertFalse(File(folder, "b.m4a").exists())

        val file = File(folder, "a.m4a")
        // A file URI is deleted directly, and a bare path to the same, now missing, file reports
        // ALREADY_DELETED.
        assertEquals(RecordingStorageHelper.DeleteResult(true, "DELETED", false), delete(Uri.fromFile(file)))
        assertEquals(RecordingStorageHelper.DeleteResult(true, "ALREADY_DELETED", false), delete(Uri.parse(file.path)))
        // An https URI matches none of the supported kinds.
        assertEquals("UNSUPPORTED_URI", delete(Uri.parse("https://example.com/a.m4a")).reason)
    }
}
