/*
 * Tests the recording native module: choosing the recordings folder through the system tree
 * picker, listing audio files in that folder and through a stub MediaStore, and checking a
 * recording document for existence, permission and a settled size. Files are written into a local
 * Recordings folder that a stub documents provider exposes as a tree URI, so the module reads them
 * as it would read shared storage. The picker test needs a resumed activity on the React context,
 * because the module starts the picker for a result and receives it through onActivityResult.
 */
package ai.lormelio.app

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreAudioProvider
import stubs.RecordingDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class NativeRecordingModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Backs the stub documents provider, and each test writes its files here.
     */
    private val folder = File(app.filesDir, "Recordings")
    private val t = 1_700_000_000_000L
    private lateinit var docs: RecordingDocumentsProvider
    private lateinit var react: RecordingReactContext
    private lateinit var module: NativeRecordingModule

    @Before
    fun setUp() {
        docs = RecordingDocumentsProvider.register(folder)
        react = RecordingReactContext(app)
        module = LormelioPackage().createNativeModules(react).filterIsInstance<NativeRecordingModule>().single()
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()
    /**
     * Writes size zero bytes and sets the modification time, which orders the listings.
     */
    private fun file(name: String, modified: Long, size: Int = 4) =
        File(folder, name).apply { writeBytes(ByteArray(size)); setLastModified(modified) }
    private fun names(block: (TestPromise) -> Unit) =
        (call(block).value as ReadableArray).let { rows -> (0 until rows.size()).map { rows.getMap(it)!!.getString("displayName") } }

    @Test
    fun chooseRecordingFolderSavesThePickedTreeOrRejects() {
        // With no current activity the picker cannot be started.
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", call { module.chooseRecordingFolder(it) }.code)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming makes this the React context's current activity.
        react.onHostResume(activity)
        // Starts the picker, checks that it asks for a tree with a persistable grant, then hands
        // back the given result as the system would.
        fun pick(resultCode: Int, data: Intent?) = TestPromise().also { promise ->
            module.chooseRecordingFolder(promise)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            assertTrue(request.intent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0)
            react.onActivityResult(activity, request.requestCode, resultCode, data)
        }.await()

        val picked = pick(Activity.RESULT_OK, Intent().setData(docs.treeUri)).map!!
        // The name is the tree's folder name; the choice is also saved in AuthTokenManager and its
        // permission persisted.
        assertEquals(docs.treeUri.toString() to "Recordings", picked.getString("uri") to picked.getString("name"))
        assertEquals(docs.treeUri.toString(), AuthTokenManager.getRecordingFolderUri(app))
        assertEquals(listOf(docs.treeUri), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals("E_NO_URI_RETURNED", pick(Activity.RESULT_OK, null).code)
        assertEquals("E_PICKER_CANCELLED", pick(Activity.RESULT_CANCELED, null).code)
    }

    @Test
    fun listFilesInFolderAndGetLatestAudioFilesGiveTheNewestFirst() {
        file("old.m4a", t)
        file("new.m4a", t + 60_000, size = 2048)
        file("mid.mp3", t + 30_000)
        val tree = docs.treeUri.toString()
        // Limit 2 keeps the two newest by modification time, and limit 0 returns all three.
        assertEquals(listOf("new.m4a", "mid.mp3"), names { module.listFilesInFolder(tree, 2, it) })
        assertEquals(listOf("new.m4a", "mid.mp3", "old.m4a"), names { module.listFilesInFolder(tree, 0, it) })
        val newest = (call { module.listFilesInFolder(tree, 1, it) }.value as ReadableArray).getMap(0)!!
        // The size and the time come back as doubles, and the provider reports the .m4a file as
        // audio/mp4.
        assertEquals(listOf(docs.documentUri("new.m4a").toString(), 2048.0, "audio/mp4", t + 60_000.0),
            listOf(newest.getString("path"), newest.getDouble("size"), newest.getString("mimeType"), newest.getDouble("dateModified")))

        // Registering the MediaStore stub over the same folder lets getLatestAudioFiles see the
        // same files.
        MediaStoreAudioProvider.register(folder)
        assertEquals(listOf("new.m4a", "mid.mp3"), names { module.getLatestAudioFiles(2, it) })
        val audio = (call { module.getLatestAudioFiles(1, it) }.value as ReadableArray).getMap(0)!!
        // MediaStore rows give a plain file path rather than a document URI, and dateAdded equals
        // the file's modification time here.
        assertEquals(File(folder, "new.m4a").path to t + 60_000.0, audio.getString("path") to audio.getDouble("dateAdded"))
        // Unlike listFilesInFolder, a limit of 0 here returns nothing.
        assertEquals(emptyList<String>(), names { module.getLatestAudioFiles(0, it) })
    }

    @Test
    fun verifyRecordingFileAndCheckFileFinalizedOfAPresentAndAMissingFile() {
        file("call.m4a", t, size = 2048)
        val uri = docs.documentUri("call.m4a").toString()
        // A read grant on the tree is what lets hasPersistablePermission report true for a
        // document inside it.
        app.contentResolver.takePersistableUriPermission(docs.treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val present = call { module.verifyRecordingFile(uri, it) }.map!!
        assertEquals(listOf(true, true, true, 2048.0, "audio/mp4", t.toDouble()),
            listOf(present.getBoolean("hasPersistablePermission"), present.getBoolean("exists"), present.getBoolean("readable"),
                present.getDouble("sizeBytes"), present.getString("mimeType"), present.getDouble("lastModified")))
        val missing = call { module.verifyRecordingFile(docs.documentUri("gone.m4a").toString(), it) }.map!!
        // A missing document is neither present nor readable and resolves with an error entry
        // instead of rejecting.
        assertEquals(listOf(false, false, true), listOf(missing.getBoolean("exists"), missing.getBoolean("readable"), missing.hasKey("error")))

        // Waits 1.5 s by design to see the size hold.
        val finalized = call { module.checkFileFinalized(uri, it) }.map!!
        // The size held at 2048 across the wait, so the file counts as finalized.
        assertEquals(listOf(true, 2048.0, 2048.0),
            listOf(finalized.getBoolean("finalized"), finalized.getDouble("sizeInitial"), finalized.getDouble("sizeFinal")))
    }
}
