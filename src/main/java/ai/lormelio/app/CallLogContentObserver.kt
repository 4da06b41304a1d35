/*
 * Turns call log change notifications into background runs of CallLogManager.processNewCalls. Each
 * onChange overload funnels into the two-argument one. That overload drops self-changes and any
 * event within 400 ms of the last accepted one, then queues work on one background thread shared
 * by all instances. A per-instance flag makes a task skip its run if it finds a batch already
 * being processed.
 */
package ai.lormelio.app

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the call log and hands new calls to CallLogManager on a background thread,
 * debouncing rapid change events.
 */
class CallLogContentObserver(
    private val context: Context,
    handler: Handler = Handler(Looper.getMainLooper())
) : ContentObserver(handler) {

    companion object {
        private const val TAG = "Lormelio"
        /**
         * Shared by every observer instance; its single thread runs queued batches one after
         * another.
         */
        private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * Time of the last accepted event; rejected events do not move it. Events at 1000, 1300 and
     * 1450 ms are accepted, dropped, then accepted, because 1450 - 1000 = 450.
     */
    private var lastChangeTimestamp = 0L
    private val isProcessing = AtomicBoolean(false)

    override fun onChange(selfChange: Boolean) {
        onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
        onChange(selfChange, uri)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        if (selfChange) {
            Log.d(TAG, "[CallLogNative] Ignoring selfChange")
            return
        }
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (now - lastChangeTimestamp < 400L) {
                Log.d(TAG, "[CallLogNative] Debouncing rapid CallLog change event")
                return
            }
            lastChangeTimestamp = now
        }
        Log.d(TAG, "[BackgroundSync] CALLLOG_CHANGED")
        Log.d(TAG, "[CallLogNative] CHANGE_DETECTED uri=${uri ?: "null"}")
        Log.d(TAG, "[CALLLOG_PIPELINE] CONTENT_CHANGED")

        backgroundExecutor.execute {
            // The flag is cleared in finally, so a failed batch does not block later ones.
            if (!isProcessing.compareAndSet(false, true)) {
                Log.d(TAG, "[CallLogNative] Already processing CallLog batch, skipping concurrent trigger")
                return@execute
            }
            try {
                CallLogManager.processNewCalls(context)
            } catch (throwable: Exception) {
                Log.e(TAG, "[CallLogNative] Error in background CallLog processing: ${throwable.message}", throwable)
            } finally {
                isProcessing.set(false)
            }
        }
    }
}
