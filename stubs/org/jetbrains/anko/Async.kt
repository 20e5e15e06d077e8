// Stand-in for Anko's async helpers (org.jetbrains.anko), which no package registry serves:
// only AnkoAsyncContext, uiThread and doAsync, as MainActivity's view models call them.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool()

/**
 * Runs the task on a background thread; a throwable it raises is printed, not thrown.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Runs f on the main thread with the receiver of doAsync, if that receiver is still alive.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (weakRef.get() == null) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        weakRef.get()?.let(f)
    } else {
        Handler(Looper.getMainLooper()).post { weakRef.get()?.let(f) }
    }
    return true
}
