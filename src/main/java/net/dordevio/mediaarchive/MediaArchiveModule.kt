/*
 * Runs archive listing, animation preparation and single-entry extraction for React Native through
 * a native library on one background thread. Each call stores a native handle under a
 * caller-chosen id in a lock-guarded map, so at most two operations exist at once and cancel can
 * reach one by id. Paths are checked on the worker, results resolve the promise, exceptions reject
 * it with archive_invalid, and a finally block removes and destroys the handle.
 */
package net.dordevio.mediaarchive

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors

class MediaArchiveModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val worker = Executors.newSingleThreadExecutor()
    private val operations = mutableMapOf<String, Long>()

    companion object { init { System.loadLibrary("mediaarchive") } }

    override fun getName() = "MediaArchive"

    /**
     * Canonicalizing resolves ".." and symlinks before the prefix test, and the appended separator
     * stops a sibling like "files2" matching "files".
     */
    private fun checkedPath(path: String): String {
        val file = File(path).canonicalFile
        listOf(context.filesDir, context.cacheDir).forEach { root ->
            if (file.path.startsWith(root.canonicalPath + File.separator)) return file.path
        }
        throw IllegalArgumentException()
    }

    // mode: -1 lists the archive, -2 prepares an animation, otherwise the entry index to extract
    private fun execute(id: String, source: String, mode: Int, destination: String?, promise: Promise) {
        val native: Long
        synchronized(operations) {
            // Check and insert share one lock, so duplicate ids are refused and the two-handle cap
            // holds; the second handle waits queued behind the first.
            if (id in operations || operations.size >= 2) { promise.reject("archive_busy", "archive_busy"); return }
            native = nativeCreate()
            operations[id] = native
        }
        worker.execute {
            try {
                promise.resolve(nativeRun(native, checkedPath(source), mode, destination?.let(::checkedPath)))
            } catch (_: Exception) {
                promise.reject("archive_invalid", "archive_invalid")
            } finally {
                // Freeing under the lock cancel uses keeps cancel from touching a destroyed
                // handle.
                synchronized(operations) { operations.remove(id); nativeDestroy(native) }
            }
        }
    }
    @ReactMethod fun list(id: String, source: String, promise: Promise) = execute(id, source, -1, null, promise)
    @ReactMethod fun prepareAnimation(id: String, source: String, destination: String, promise: Promise) = execute(id, source, -2, destination, promise)
    @ReactMethod fun extract(id: String, source: String, index: Double, destination: String, promise: Promise) {
        val converted = index.toInt()
        // The round-trip comparison rejects fractions: 3.5 converts to 3, and 3.0 differs from
        // 3.5.
        if (!index.isFinite() || index < 0 || index >= 10000 || converted.toDouble() != index) {
            promise.reject("archive_invalid", "archive_invalid"); return
        }
        execute(id, source, converted, destination, promise)
    }
    @ReactMethod fun cancel(id: String) { synchronized(operations) { operations[id]?.let(::nativeCancel) } }
    /**
     * shutdown does not interrupt, so queued tasks still run afterward.
     */
    override fun invalidate() { synchronized(operations) { operations.values.forEach(::nativeCancel) }; worker.shutdown(); super.invalidate() }
    private external fun nativeCreate(): Long
    private external fun nativeRun(handle: Long, source: String, index: Int, destination: String?): String
    private external fun nativeCancel(handle: Long)
    private external fun nativeDestroy(handle: Long)
}
