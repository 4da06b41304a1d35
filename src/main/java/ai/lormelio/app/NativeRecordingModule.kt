/*
 * Bridges a React Native app to Android storage for call or voice recordings: picking a folder,
 * listing its files, checking a single file, and deleting it. Folder choice is split across two
 * calls: chooseRecordingFolder parks its promise in folderSelectionPromise and opens the system
 * folder picker, and onActivityResult later settles that promise, takes a lasting read/write grant
 * and saves the URI through AuthTokenManager. Files are listed either from that folder through the
 * Storage Access Framework or from the MediaStore audio table, with the same map keys so
 * JavaScript can treat both alike. Most methods resolve with a map of flags even on failure, so
 * callers must inspect fields such as exists, finalized or success rather than rely on rejection.
 */
package ai.lormelio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class NativeRecordingModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    
    companion object {
        /**
         * Matched in onActivityResult so that results from other activities launched by the app
         * are ignored by this module.
         */
        private const val REQUEST_CODE_CHOOSE_FOLDER = 9999
        private const val TAG = "Lormelio"
    }

    /**
     * Holds the promise of the one folder pick in progress; set before the picker is launched and
     * cleared once it is settled or fails to launch, so null means no pick is pending.
     */
    private var folderSelectionPromise: Promise? = null

    init {
        // Without this registration onActivityResult would never be called and
        // chooseRecordingFolder's promise would never settle.
        reactContext.addActivityEventListener(this)
    }

    /**
     * The key under which JavaScript finds this module among the native modules.
     */
    override fun getName(): String {
        return "NativeRecordingModule"
    }

    /**
     * Resolves later, in onActivityResult, with a map holding "uri" and "name"; it only rejects
     * here if no activity is in the foreground.
     */
    @ReactMethod
    fun chooseRecordingFolder(promise: Promise) {
        val currentActivity = currentActivity
        if (currentActivity == null) {
            promise.reject("E_ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist")
            return
        }

        // Stored before launching so the result callback can find the promise to settle.
        folderSelectionPromise = promise

        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                // Set flags to requested permissions
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            }
            currentActivity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FOLDER)
        } catch (e: Exception) {
            // Clearing the field after rejecting means a later result carrying this request code
            // finds no promise and is dropped.
            folderSelectionPromise?.reject("E_FAILED_TO_SHOW_PICKER", e.message, e)
            folderSelectionPromise = null
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_CHOOSE_FOLDER) {
            // A result with no pending promise (for example after a failed launch) is ignored.
            val promise = folderSelectionPromise ?: return
            
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a tree URI that covers the chosen folder and everything below
                // it.
                val treeUri: Uri? = data?.data
                if (treeUri != null) {
                    try {
                        // Take persistable permissions (READ & WRITE) to the folder
                        val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        // Keeps access after the app restarts; if the grant cannot be persisted
                        // this throws and the promise rejects with E_FAILED_TO_TAKE_PERMISSION, so
                        // the URI is neither saved nor returned.
                        reactApplicationContext.contentResolver.takePersistableUriPermission(treeUri, takeFlags)
                        
                        // Store the recording folder URI
                        AuthTokenManager.saveFolderUri(reactApplicationContext, treeUri.toString())
                        
                        val resultMap = Arguments.createMap()
                        resultMap.putString("uri", treeUri.toString())
                        
                        val path = treeUri.lastPathSegment
                        // The name is the text after the last colon of the decoded last segment,
                        // e.g. "primary:Music/Calls" gives "Music/Calls"; a segment with no colon
                        // is used whole, and a missing segment gives a null name.
                        val name = path?.split(":")?.lastOrNull() ?: treeUri.lastPathSegment
                        resultMap.putString("name", name)
                        
                        folderSelectionPromise?.resolve(resultMap)
                    } catch (e: Exception) {
                        folderSelectionPromise?.reject("E_FAILED_TO_TAKE_PERMISSION", e.message, e)
                    }
                } else {
                    folderSelectionPromise?.reject("E_NO_URI_RETURNED", "No URI returned from picker")
                }
            } else {
                // Any result code other than RESULT_OK, not only an explicit cancel, is reported
                // as a cancellation.
                promise.reject("E_PICKER_CANCELLED", "User cancelled folder selection")
            }
            
            // Reached on every branch for this request code, so each pick settles at most once.
            folderSelectionPromise = null
        }
    }

    /**
     * Expects a tree URI such as the one returned by chooseRecordingFolder; any other URI makes
     * getTreeDocumentId throw and the call rejects with RECORDING_ERROR. Only direct children are
     * listed, folders included, as there is no MIME filtering.
     */
    @ReactMethod
    fun listFilesInFolder(uriString: String, limit: Int, promise: Promise) {
        try {
            val treeUri = Uri.parse(uriString)
            // Builds the URI of the children of the tree's root document, so the query returns the
            // folder's immediate entries.
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            )
            
            val projection = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_MIME_TYPE
            )
            
            // Query the folder's children through SAF
            val cursor = reactApplicationContext.contentResolver.query(
                childrenUri, 
                projection, 
                null, 
                null, 
                DocumentsContract.Document.COLUMN_LAST_MODIFIED + " DESC"
            )

            val array = Arguments.createArray()
            // A limit of zero or below falls back to 50; for example limit 0 returns at most 50
            // entries and limit 10 at most 10.
            val maxAllowed = if (limit > 0) limit else 50
            
            // Every row is collected before truncating, so the whole folder is read even when only
            // a few entries are returned.
            val filesList = mutableListOf<WritableMap>()
            cursor?.use { c ->
                val idIndex = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameIndex = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                val dateIndex = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                val sizeIndex = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE)
                val mimeIndex = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)

                while (c.moveToNext()) {
                    // Rows without a document ID cannot be turned into a URI and are skipped.
                    val documentId = c.getString(idIndex) ?: continue
                    val displayName = c.getString(nameIndex) ?: ""
                    
                    val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
                    // DocumentsContract reports this time in milliseconds, so unlike
                    // getLatestAudioFiles it is passed through without scaling.
                    val lastModified = c.getLong(dateIndex)
                    val size = c.getLong(sizeIndex)
                    val mimeType = c.getString(mimeIndex) ?: ""

                    val fileMap = Arguments.createMap()
                    fileMap.putString("id", documentId)
                    fileMap.putString("displayName", displayName)
                    fileMap.putString("path", fileUri.toString())
                    fileMap.putString("relativePath", "") // Relative path isn't directly native to SAF, using URI is enough
                    // Bridge maps have no long type, so numbers cross as doubles; dateAdded reuses
                    // the modification time, so both keys carry the same value.
                    fileMap.putDouble("dateModified", lastModified.toDouble())
                    fileMap.putDouble("dateAdded", lastModified.toDouble())
                    fileMap.putDouble("size", size.toDouble())
                    fileMap.putString("mimeType", mimeType)
                    
                    filesList.add(fileMap)
                }
            }
            
            // Sort them by dateModified manually, newest first
            if (filesList.size > 1) {
                // Sorting here makes the newest-first order hold regardless of whether the
                // provider applied the sort order passed to the query.
                filesList.sortByDescending { entry -> entry.getDouble("dateModified") }
            }
            
            // Takes the newest entries up to the cap; with 120 children and limit 0, the 50 most
            // recently modified are returned.
            for (i in 0 until Math.min(filesList.size, maxAllowed)) {
                array.pushMap(filesList[i])
            }

            android.util.Log.d(TAG, "[NativeRecordingModule] Scanned ${filesList.size} files in folder, returning top ${array.size()} newest files")
            
            promise.resolve(array)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "listFilesInFolder error", e)
            promise.reject("RECORDING_ERROR", "Failed to list files: ${e.message}", e)
        }
    }

    /**
     * Reads the device-wide MediaStore audio table, newest DATE_ADDED first. Unlike
     * listFilesInFolder there is no default here: a limit of zero or below fails the loop test at
     * once and resolves with an empty array.
     */
    @ReactMethod
    fun getLatestAudioFiles(limit: Int, promise: Promise) {
        try {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // takeIf yields null below Android Q, where RELATIVE_PATH does not exist, and
            // listOfNotNull drops it from the projection.
            val projection = listOfNotNull(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.RELATIVE_PATH.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE
            ).toTypedArray()
            
            // Query parameters
            val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            
            val cursor = reactApplicationContext.contentResolver.query(uri, projection, null, null, sortOrder)
            val array = Arguments.createArray()
            
            cursor?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                // DATA is required; if the cursor lacks it, getColumnIndexOrThrow throws and the
                // whole call rejects.
                val dataCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                // Returns -1 when the column was left out of the projection, which the branch
                // below turns into an empty relativePath.
                val relPathCol = c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
                val dateAddedCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                val dateModifiedCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val mimeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                
                var count = 0
                // moveToNext is tested first, so one extra row is advanced past when the limit is
                // reached, but it is not added.
                while (c.moveToNext() && count < limit) {
                    val map = Arguments.createMap()
                    
                    val id = c.getLong(idCol)
                    map.putString("id", id.toString())
                    map.putString("displayName", c.getString(nameCol) ?: "")
                    map.putString("path", c.getString(dataCol) ?: "")
                    
                    if (relPathCol >= 0) {
                        map.putString("relativePath", c.getString(relPathCol) ?: "")
                    } else {
                        map.putString("relativePath", "")
                    }
                    
                    // Output dates as milliseconds (doubles)
                    map.putDouble("dateAdded", c.getLong(dateAddedCol) * 1000.0)
                    // MediaStore stores these times in seconds, so a stored 12 becomes 12000.0,
                    // matching the millisecond values from listFilesInFolder.
                    map.putDouble("dateModified", c.getLong(dateModifiedCol) * 1000.0)
                    map.putDouble("size", c.getLong(sizeCol).toDouble())
                    map.putString("mimeType", c.getString(mimeCol) ?: "")
                    
                    array.pushMap(map)
                    count++
                }
            }
            promise.resolve(array)
        } catch (e: Exception) {
            promise.reject("RECORDING_ERROR", "Failed to get audio files: ${e.message}", e)
        }
    }

    /**
     * Never rejects: every outcome resolves with a map, and failures add an "error" message
     * alongside false/zero values.
     */
    @ReactMethod
    fun verifyRecordingFile(uriString: String, promise: Promise) {
        val map = Arguments.createMap()
        try {
            val uri = Uri.parse(uriString)
            
            var hasPermission = false
            try {
                val persisted = reactApplicationContext.contentResolver.persistedUriPermissions
                // The prefix test counts a document URI built under a granted tree as covered,
                // since such URIs begin with the tree URI's text.
                hasPermission = persisted.any { 
                    it.uri == uri || 
                    it.uri.toString() == uri.toString() || 
                    uri.toString().startsWith(it.uri.toString()) 
                }
            } catch (e: Exception) {
                // A failed permission lookup is logged and reported as false without stopping the
                // file check.
                android.util.Log.e(TAG, "Error checking permissions", e)
            }
            map.putBoolean("hasPersistablePermission", hasPermission)

            var exists = false
            var readable = false
            var sizeBytes = 0L
            var mimeType = ""
            var lastModified = 0L

            // Try to open the stream to check if it really exists and is readable
            (reactApplicationContext.contentResolver.openInputStream(uri)
                ?: throw Exception("openInputStream returned null")).use { stream ->
                exists = true
                readable = true
                // available() is only the number of bytes readable without blocking, so it serves
                // as a fallback size until the query below reports one.
                sizeBytes = stream.available().toLong()
                
                // Query for details if available
                reactApplicationContext.contentResolver.query(uri, arrayOf("_size", "mime_type", "last_modified"), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        // These names are the standard size, MIME type and last-modified columns;
                        // any the provider lacks return -1 and leave the defaults in place.
                        val sizeIndex = c.getColumnIndex("_size")
                        val mimeIndex = c.getColumnIndex("mime_type")
                        val modIndex = c.getColumnIndex("last_modified")
                        if (sizeIndex >= 0) {
                            val s = c.getLong(sizeIndex)
                            // Only a positive reported size replaces the stream estimate, so a
                            // provider reporting 0 does not erase it.
                            if (s > 0) sizeBytes = s
                        }
                        if (mimeIndex >= 0) mimeType = c.getString(mimeIndex) ?: ""
                        if (modIndex >= 0) lastModified = c.getLong(modIndex)
                    }
                }
            }

            map.putBoolean("exists", exists)
            map.putBoolean("readable", readable)
            map.putDouble("sizeBytes", sizeBytes.toDouble())
            map.putString("mimeType", mimeType)
            map.putDouble("lastModified", lastModified.toDouble())

            android.util.Log.d(TAG, "[RecordingUpload] FILE_CHECK exists=$exists readable=$readable sizeBytes=$sizeBytes mimeType=$mimeType lastModified=$lastModified")

        } catch (e: Exception) {
            // Any failure, including a URI that cannot be opened, lands here;
            // hasPersistablePermission, already written above, stays in the map.
            map.putBoolean("exists", false)
            map.putBoolean("readable", false)
            map.putDouble("sizeBytes", 0.0)
            map.putString("mimeType", "")
            map.putDouble("lastModified", 0.0)
            map.putString("error", e.message)
            android.util.Log.d(TAG, "[RecordingUpload] FILE_CHECK exists=false readable=false sizeBytes=0 mimeType= lastModified=0")
        }
        promise.resolve(map)
    }

    /**
     * Judges whether a recording is still being written by reading its size twice, 1500 ms apart;
     * the call holds its thread for that time before resolving.
     */
    @ReactMethod
    fun checkFileFinalized(uriString: String, promise: Promise) {
        val map = Arguments.createMap()
        try {
            val uri = Uri.parse(uriString)
            var initialSize = 0L
            var finalSize = 0L
            
            // 1. Query initial size
            reactApplicationContext.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val sizeIndex = c.getColumnIndex("_size")
                    // If the query returns no cursor, no row or no _size column, the size stays 0.
                    if (sizeIndex >= 0) initialSize = c.getLong(sizeIndex)
                }
            }
            
            // 2. Wait 1500ms
            Thread.sleep(1500)
            
            // 3. Query final size
            reactApplicationContext.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val sizeIndex = c.getColumnIndex("_size")
                    if (sizeIndex >= 0) finalSize = c.getLong(sizeIndex)
                }
            }
            
            // Examples: 4096 then 4096 gives true; 4096 then 8192 gives false and logs
            // RECORDING_NOT_FINALIZED; 0 then 0 (or an unreadable size) gives false; 8192 then
            // 4096 gives false with no log.
            val finalized = (initialSize == finalSize) && (finalSize > 0)
            map.putBoolean("finalized", finalized)
            map.putDouble("sizeInitial", initialSize.toDouble())
            map.putDouble("sizeFinal", finalSize.toDouble())
            
            if (!finalized && finalSize > initialSize) {
                android.util.Log.d(TAG, "[RecordingUpload] RECORDING_NOT_FINALIZED sizeInitial=$initialSize sizeFinal=$finalSize")
            } else if (finalized) {
                android.util.Log.d(TAG, "[RecordingUpload] RECORDING_FINALIZED size=$finalSize")
            }
        } catch (e: Exception) {
            // On error only finalized and error are set, and the size keys are absent.
            map.putBoolean("finalized", false)
            map.putString("error", e.message)
        }
        promise.resolve(map)
    }

    /**
     * The deletion work is done by RecordingStorageHelper; this method only copies its result into
     * a map and always resolves.
     */
    @ReactMethod
    fun deleteRecording(uriString: String, promise: Promise) {
        try {
            val uri = Uri.parse(uriString)
            val result = RecordingStorageHelper.deleteRecording(reactApplicationContext, uri)
            val map = Arguments.createMap()
            map.putBoolean("success", result.success)
            map.putString("reason", result.reason)
            map.putBoolean("fileStillExists", result.fileStillExists)
            promise.resolve(map)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "[NativeRecordingModule] deleteRecording error: ${e.message}", e)
            val map = Arguments.createMap()
            map.putBoolean("success", false)
            // A null exception message falls back to "DELETE_ERROR", and the file is reported as
            // still present because the outcome is unknown.
            map.putString("reason", e.message ?: "DELETE_ERROR")
            map.putBoolean("fileStillExists", true)
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun hasWritePermission(uriString: String, promise: Promise) {
        try {
            val uri = Uri.parse(uriString)
            val hasPerm = RecordingStorageHelper.hasWritePermission(reactApplicationContext, uri)
            promise.resolve(hasPerm)
        } catch (e: Exception) {
            // Any failure, including a malformed URI, is reported as no permission rather than a
            // rejection.
            promise.resolve(false)
        }
    }

    /**
     * Reports on the configured folder: whether a URI is known, whether it is readable and
     * writable, and how many entries it shows.
     */
    @ReactMethod
    fun auditRecordingFolder(promise: Promise) {
        try {
            // Read saved folder URI or fallback to persisted permissions
            var folderUriStr = AuthTokenManager.getRecordingFolderUri(reactApplicationContext)
            if (folderUriStr.isNullOrBlank()) {
                val persistedUris = reactApplicationContext.contentResolver.persistedUriPermissions
                // The fallback takes the first read grant in the resolver's list, whichever folder
                // that grant belongs to.
                val recordingPerm = persistedUris.firstOrNull { it.isReadPermission }
                if (recordingPerm != null) {
                    folderUriStr = recordingPerm.uri.toString()
                }
            }
            
            // With no folder known the call still resolves, with every flag false and an empty
            // uri.
            if (folderUriStr.isNullOrBlank()) {
                val map = Arguments.createMap()
                map.putBoolean("uriConfigured", false)
                map.putBoolean("readPermission", false)
                map.putBoolean("writePermission", false)
                map.putInt("filesVisible", 0)
                map.putString("uri", "")
                promise.resolve(map)
                return
            }
            
            val folderUri = Uri.parse(folderUriStr)
            // Readable if the helper confirms the folder exists, or, only when it does not, if a
            // persisted read grant matches the URI exactly or is a prefix of it.
            val readPermission = RecordingStorageHelper.verifyFileExists(reactApplicationContext, folderUri) ||
                reactApplicationContext.contentResolver.persistedUriPermissions.any { 
                    it.isReadPermission && (folderUri == it.uri || folderUriStr.startsWith(it.uri.toString()))
                }
            
            val writePermission = RecordingStorageHelper.hasWritePermission(reactApplicationContext, folderUri)
            
            var filesVisible = 0
            try {
                // Counts direct children only; any failure, such as a non-tree URI or a revoked
                // grant, leaves the count at 0 without affecting the other fields.
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    folderUri,
                    DocumentsContract.getTreeDocumentId(folderUri)
                )
                // "document_id" is the document ID column; only the row count is used.
                reactApplicationContext.contentResolver.query(childrenUri, arrayOf("document_id"), null, null, null)?.use { c ->
                    filesVisible = c.count
                }
            } catch (e: Exception) { }

            val resultMap = Arguments.createMap()
            resultMap.putBoolean("uriConfigured", true)
            resultMap.putBoolean("readPermission", readPermission)
            resultMap.putBoolean("writePermission", writePermission)
            resultMap.putInt("filesVisible", filesVisible)
            resultMap.putString("uri", folderUriStr)
            promise.resolve(resultMap)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "[NativeRecordingModule] auditRecordingFolder error: ${e.message}", e)
            // Only failures outside the inner try reach here and reject with AUDIT_ERROR.
            promise.reject("AUDIT_ERROR", e.message, e)
        }
    }

    /**
     * Required by ActivityEventListener; this module has nothing to do with new intents.
     */
    override fun onNewIntent(intent: Intent) {
        // Not implemented
    }
}
