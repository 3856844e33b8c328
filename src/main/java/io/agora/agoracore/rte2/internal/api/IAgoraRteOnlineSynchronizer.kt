package io.agora.agoracore.rte2.internal.api

/**
 * Agora Rte Online Synchronizer
 */
interface IAgoraRteOnlineSynchronizer {
    /**
     * Init
     * @param syncDelay sync delay
     * @param userId user id
     * @param sceneId scene id
     */
    fun init(syncDelay: Long, userId: String, sceneId: String)

    /**
     * Local Is Online
     * @param isOnline is online
     */
    fun localIsOnline(isOnline: Boolean)

    /**
     * Start
     */
    fun start()

    /**
     * Stop
     */
    fun stop()
}
