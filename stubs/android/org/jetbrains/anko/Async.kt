// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// doAsync runs the task on a shared background executor; the task receives an AnkoAsyncContext
// holding a weak reference to the receiver. An exception goes to the handler if one is given,
// otherwise it is logged.
package org.jetbrains.anko

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-doAsync").apply { isDaemon = true }
    }
}

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t)
            else Log.e("doAsync", "Background task failed", t)
        }
    }
}
