/*
 * Stand-in for androidx.work's WorkerParameters (the WorkManager library is not served here): what
 * a worker is started with; here only its input.
 */
package androidx.work

class WorkerParameters(val inputData: Data)
