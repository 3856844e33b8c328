/*
 * Abstract real-time engine base whose constructor, before any subclass code runs, applies the
 * config to shared static helpers: the log size limit, the parameter manager, the host region and
 * the app id. Subclasses implement login, scene creation and lookup, media control, peer messaging
 * and parameter changes. Observers register through the AbsAgoraObserver base.
 */
package io.agora.agoracore.rte2.pub.api

import android.content.Context
import io.agora.agoracore.rte2.http.utils.AgoraRteHostUtils
import io.agora.agoracore.rte2.internal.parameters.AgoraParametersManager
import io.agora.agoracore.rte2.observer.AgoraRteEngineObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.track.api.AgoraRteMediaControl
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback

abstract class AgoraRteEngine(
    context: Context,
    config: AgoraRteEngineConfig
) : AbsAgoraObserver<AgoraRteEngineObserver>() {

    init {
        LogX.i("AgoraRteEngine", "AgoraRteEngine init")
        // A missing or non-Int value yields null, which is passed on to changeMaxSize unchanged; a
        // value of 10 becomes 10240L.
        val rteLogFileSize = config.parameters["rteLogFileSize"] as? Int
        val logSize = rteLogFileSize?.times(1024L)
        LogX.changeMaxSize(logSize)

        // These are static calls, so constructing a second engine overwrites the values set by the
        // first.
        AgoraParametersManager.init(config.parameters)
        AgoraRteHostUtils.init(config.rteRegion)
        AgoraRteUtils.appId = config.appId
    }

    val context: Context = context
    val config: AgoraRteEngineConfig = config

    abstract fun login(callback: AgoraCallback<Unit>?)

    abstract fun logout(callback: AgoraCallback<Unit>?)

    abstract fun getVersion():String

    abstract fun createScene(sceneConfig: AgoraRteSceneConfig):AgoraRteScene

    abstract fun getScene(sceneId: String):AgoraRteScene?

    abstract fun getMediaControl(): AgoraRteMediaControl

    abstract fun getMonitor(): AgoraRteMonitor?

    abstract fun sendPeerMessage(
        data: Map<String,Any>,
        cmd: String,
        receiverId: String,
        callback: AgoraCallback<Any>? = null
    )

    /**
     * Takes the same map type as the constructor's config parameters and returns an Int status.
     */
    abstract fun setParameters(parameters: Map<String, Any>): Int

    abstract fun renewUserToken(newRtmToken: String)

    abstract fun getDependencyVersions(): Map<String, String>
}
