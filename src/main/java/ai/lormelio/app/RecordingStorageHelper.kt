package ai.lormelio.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.io.FileNotFoundException

/**
 * Checks and deletes local recordings, whether they are Storage Access Framework documents, other
 * content URIs (such as MediaStore rows) or plain files.
 */
object RecordingStorageHelper {
    private const val TAG = "Lormelio"

    private const val REASON_DELETED = "DELETED"
    private const val REASON_ALREADY_DELETED = "ALREADY_DELETED"
    private const val REASON_PERMISSION_DENIED = "PERMISSION_DENIED"
    private const val REASON_DELETE_FAILED = "DELETE_FAILED"
    /** Reason for a URI that is no file, document or content URI: retrying cannot help. */
    const val REASON_UNSUPPORTED_URI = "UNSUPPORTED_URI"

    /**
     * [success] is true when the file is gone afterwards (deleted now or already missing);
     * [reason] says what happened: DELETED, ALREADY_DELETED, PERMISSION_DENIED or DELETE_FAILED
     * (either may be followed by a detail), UNSUPPORTED_URI.
     */
    data class DeleteResult(
        val success: Boolean,
        val reason: String,
        val fileStillExists: Boolean
    )

    private enum class Presence { PRESENT, MISSING, UNKNOWN }

    /** True only when the file or document is there and can be looked up. */
    fun verifyFileExists(context: Context, uri: Uri): Boolean = presence(context, uri) == Presence.PRESENT

    /** A persisted write grant on [uri] itself, or on a document tree that holds it. */
    fun hasWritePermission(context: Context, uri: Uri): Boolean {
        localFile(uri)?.let { file ->
            return (if (file.exists()) file else file.parentFile)?.canWrite() == true
        }
        return context.contentResolver.persistedUriPermissions.any {
            it.isWritePermission && grantCovers(it.uri, uri)
        }
    }

    /**
     * Deletes a document through DocumentsContract, another content URI through the content
     * resolver, and a `file:` URI or plain path through the file system, then looks again.
     */
    fun deleteRecording(context: Context, uri: Uri): DeleteResult {
        val file = localFile(uri)
        if (file != null) {
            if (!file.exists()) return DeleteResult(true, REASON_ALREADY_DELETED, false)
            file.delete()
            val stillExists = file.exists()
            Log.d(TAG, "[RecordingDelete] file=${file.path} stillExists=$stillExists")
            return DeleteResult(!stillExists, if (stillExists) REASON_DELETE_FAILED else REASON_DELETED, stillExists)
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return DeleteResult(false, REASON_UNSUPPORTED_URI, presence(context, uri) != Presence.MISSING)
        }
        if (presence(context, uri) == Presence.MISSING) {
            return DeleteResult(true, REASON_ALREADY_DELETED, false)
        }

        var failure: String? = null
        try {
            val deleted = if (isDocumentUri(uri)) {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } else {
                context.contentResolver.delete(uri, null, null) > 0
            }
            if (!deleted) failure = REASON_DELETE_FAILED
        } catch (e: SecurityException) {
            failure = "$REASON_PERMISSION_DENIED: ${e.message}"
        } catch (e: FileNotFoundException) {
            // Gone in the meantime: the check below tells.
        } catch (e: Exception) {
            failure = "$REASON_DELETE_FAILED: ${e.message}"
        }
        val stillExists = presence(context, uri) != Presence.MISSING
        Log.d(TAG, "[RecordingDelete] uri=$uri stillExists=$stillExists failure=$failure")
        return if (stillExists) {
            DeleteResult(false, failure ?: REASON_DELETE_FAILED, true)
        } else {
            DeleteResult(true, REASON_DELETED, false)
        }
    }

    /** The file a `file:` URI or a plain path names, or null for other URIs. */
    private fun localFile(uri: Uri): File? = when {
        uri.scheme == ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }
        uri.scheme == null && uri.path?.startsWith("/") == true -> File(uri.path!!)
        else -> null
    }

    /**
     * Whether the item is there. A tree URI stands for its top document. A lookup the provider
     * refuses (no grant) is UNKNOWN, not MISSING.
     */
    private fun presence(context: Context, uri: Uri): Presence {
        localFile(uri)?.let { return if (it.exists()) Presence.PRESENT else Presence.MISSING }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return Presence.UNKNOWN
        // With no such provider on the device nothing can be said about the item.
        context.contentResolver.acquireUnstableContentProviderClient(uri)?.close() ?: return Presence.UNKNOWN
        return try {
            val target = if (DocumentsContract.isTreeUri(uri) && !isDocumentUri(uri)) {
                DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
            } else {
                uri
            }
            // Document providers answer a missing document with no cursor.
            context.contentResolver.query(target, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) Presence.PRESENT else Presence.MISSING
            } ?: Presence.MISSING
        } catch (e: SecurityException) {
            Presence.UNKNOWN
        } catch (e: FileNotFoundException) {
            Presence.MISSING
        } catch (e: Exception) {
            Log.w(TAG, "[RecordingDelete] lookup of $uri failed: ${e.message}")
            Presence.UNKNOWN
        }
    }

    /** content://authority/document/ID or content://authority/tree/TREE/document/ID. */
    private fun isDocumentUri(uri: Uri): Boolean {
        val segments = uri.pathSegments
        return when {
            segments.size == 2 -> segments[0] == "document"
            segments.size == 4 -> segments[0] == "tree" && segments[2] == "document"
            else -> false
        }
    }

    /**
     * A grant on the URI itself, or a tree grant on the same provider covering the target: a
     * document URI under that tree, or a document whose ID is the tree's or below it.
     */
    private fun grantCovers(grant: Uri, target: Uri): Boolean {
        if (grant == target || grant.toString() == target.toString()) return true
        // A tree grant is on the bare tree URI; a grant on a document under a tree covers only it.
        if (grant.authority != target.authority || !DocumentsContract.isTreeUri(grant) || isDocumentUri(grant)) return false
        val treeId = DocumentsContract.getTreeDocumentId(grant)
        if (DocumentsContract.isTreeUri(target)) return DocumentsContract.getTreeDocumentId(target) == treeId
        if (!isDocumentUri(target)) return false
        val documentId = DocumentsContract.getDocumentId(target)
        return documentId == treeId || documentId.startsWith("$treeId/")
    }
}
