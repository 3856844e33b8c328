/*
 * Stand-in for androidx.work's ListenableWorker (the WorkManager library is not served here): the
 * worker base with its context, input and Result.
 */
package androidx.work

import android.content.Context

abstract class ListenableWorker(context: Context, private val workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    val inputData: Data
        get() = workerParams.inputData

    /** The outcome of a worker's run. */
    sealed class Result {
        object Success : Result()
        object Failure : Result()
        object Retry : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success

            @JvmStatic
            fun failure(): Result = Failure

            /** Asks the runner to run the work again later. */
            @JvmStatic
            fun retry(): Result = Retry
        }
    }
}
