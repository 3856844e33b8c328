/*
 * Probes a list of IPs in parallel, one AgoraRteDetectThread per IP on the shared executor, and
 * collects those reporting success; the listener gets the list either once every thread has
 * completed or when a watchdog task wakes after apDetectTimeout and stops the probes.
 */
package io.agora.agoracore.rte2.internal.detector

import io.agora.agoracore.rte2.utils.LogX
import java.util.concurrent.ExecutorService

class AgoraRteDetectTask(
    private val apDetectTimeout: Int,
    private val mExecutors: ExecutorService
){
    private var threads: ArrayList<AgoraRteDetectThread> = arrayListOf()
    private val detectedIps: ArrayList<String> = arrayListOf()

    private var listener: OnDetectTaskListener? =null
    private val detectThreadListener: AgoraRteDetectThread.OnDetectThreadListener = object : AgoraRteDetectThread.OnDetectThreadListener {
        // Synchronized because several probe threads call back concurrently and all append to
        // detectedIps.
        @Synchronized
        override fun onSuccess(ip: String) {
            detectedIps.add(ip)
            checkTaskCompleted()
        }
    }

    private fun checkTaskCompleted(){
        val unfinished = threads.find {
            !it.isCompleted()
        }
        // No unfinished thread remains, so report and then clear the listener, which limits this
        // path to a single notification.
        if(unfinished == null){
            listener?.onCompleted(detectedIps)
            listener = null
        }
    }

    fun start(ipList: List<String>) {
        LogX.i("AgoraRteApDetector", "start ipList:$ipList")
        ipList.forEach { ip->
            val thread = AgoraRteDetectThread(ip, apDetectTimeout)
            thread.setOnDetectThreadListener(detectThreadListener)
            threads.add(thread)
        }
        // Every probe is listed before any starts, so a fast success cannot report a partial list.
        threads.forEach { mExecutors.execute(it) }
        mExecutors.execute {
            try {
                // Watchdog: sleeps for the timeout on an executor thread, then stops all probes
                // and reports the IPs gathered so far, if the listener is still set.
                Thread.sleep(apDetectTimeout.toLong())
                threads.forEach { it.stop() }
                // Under the probes' lock, and cleared as on the completion path, so one report only.
                synchronized(detectThreadListener) {
                    listener?.onCompleted(detectedIps)
                    listener = null
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun stop(){
        threads.forEach { it.stop() }
    }

    fun setOnDetectTaskListener(listener: OnDetectTaskListener){
        this.listener = listener
    }

    interface OnDetectTaskListener{
        fun onCompleted(ipList: List<String>)
    }
}
