/*
 * Stand-in for androidx.work's Worker (the WorkManager library is not served here): a worker whose
 * doWork runs synchronously on the runner's thread; here a test or the caller runs it.
 */
package androidx.work

import android.content.Context

abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result
}
