/*
 * Wraps one AgoraRteDataSynchronizer per scene and turns its callbacks into scene-level events. At
 * construction a single private observer is registered on dataSync. Most callbacks are relayed to
 * every registered AgoraRteSceneObserver, often with the event placed before the sceneId. Join and
 * leave callbacks drive the optional onlineSynchronizer instead of the observers. User updates
 * patch the cached user and stream objects before observers hear of them. Stream-layer and
 * custom-message callbacks go to abstract hooks that a subclass supplies. The getters read
 * straight from dataSync, so the scene keeps no copy of its own; release detaches the observer
 * after the base release.
 */
package io.agora.agoracore.rte2.pub.api

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.internal.AgoraRteDataSynchronizer
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcChannelClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtmClient
import io.agora.agoracore.rte2.internal.api.IAgoraRteOnlineSynchronizer
import io.agora.agoracore.rte2.internal.api.IAgoraRtmChannelClient
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteSceneInternalObserver
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.agoracore.rte2.utils.AgoraUserAndStreamManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.FcrCallback

/**
 * sceneConfig supplies the sceneId that both the sceneId property and the dataSync instance below
 * are built from.
 */
abstract class AgoraRteScene(
    val rtcClient: AbsAgoraRtcClient,
    val rtmClient: AbsAgoraRtmClient,
    val sceneConfig: AgoraRteSceneConfig,
) : AbsAgoraObserver<AgoraRteSceneObserver>(),
    IAgoraRteScene {

    companion object {
        /**
         * Log tag used by the join and leave callbacks.
         */
        const val TAG = "AgoraRteScene"
    }

    /**
     * Recomputed from getLocalUser() on every read, so it is null whenever getLocalUser() returns
     * null. Each access is a fresh lookup rather than a cached reference.
     */
    open val curLocalUser: AgoraRteUserInfo?
        get() = getLocalUser()?.userInfo

    /**
     * Read from the config on each access. It matches the id dataSync was constructed with unless
     * a subclass overrides this getter.
     */
    open val sceneId: String
        get() = sceneConfig.sceneId

    /**
     * Both channel clients start null, and nothing in this class assigns them, so callers must
     * check for null.
     */
    var rtmChannelClient: IAgoraRtmChannelClient? = null
    var rtcChannelClient: AbsAgoraRtcChannelClient? = null

    /**
     * Gates onLocalUserLeft. While this is false, leave events do not touch onlineSynchronizer.
     */
    var isJoinSuccess = false

    /**
     * Initialised in declaration order before the init block runs, so it already exists when the
     * observer is registered on it.
     */
    val dataSync: AgoraRteDataSynchronizer = AgoraRteDataSynchronizer(sceneConfig.sceneId)
    /**
     * Every use goes through ?., so online-state updates are silently skipped until a subclass
     * sets this.
     */
    protected var onlineSynchronizer: IAgoraRteOnlineSynchronizer? = null

    /**
     * Held as one instance so that release can remove exactly the reference that init added.
     */
    private val dataSynchronizerObserver: AgoraRteDataSynchronizerObserver =
        object : AgoraRteDataSynchronizerObserver {
            override fun onScenePropertiesUpdated(
                sceneId: String,
                event: AgoraRteScenePropertiesUpdatedEvent,
                lastSceneProperties: Map<String, Any>,
            ) {
                // forEachObserver comes from AbsAgoraObserver and invokes the lambda once per
                // registered scene observer.
                forEachObserver {
                    it.onScenePropertiesUpdated(sceneId, event, lastSceneProperties)
                }
            }

            override fun onScenePropertiesDeleted(
                sceneId: String,
                event: AgoraRteScenePropertiesDeletedEvent,
            ) {
                forEachObserver {
                    // The observer signature takes the event first and the sceneId second, the
                    // reverse of this callback.
                    it.onScenePropertiesDeleted(event, sceneId)
                }
            }

            override fun onUserPropertiesUpdated(
                sceneId: String,
                events: List<AgoraRteUserPropertiesUpdatedEvent>,
            ) {
                // Events are fanned out one per call. For example, two events and three observers
                // give six calls, all observers for the first event before any for the second.
                events.forEach { updatedEvent ->
                    forEachObserver { observer ->
                        observer.onUserPropertiesUpdated(updatedEvent, sceneId)
                    }
                }
            }

            override fun onUserListPropertiesUpdated(
                sceneId: String,
                event: AgoraRteUserListPropertiesUpdatedEvent,
            ) {
                forEachObserver {
                    it.onUserListPropertiesUpdated(event, sceneId)
                }
            }

            override fun onUserPropertiesDeleted(
                sceneId: String,
                event: AgoraRteUserPropertiesDeletedEvent,
            ) {
                forEachObserver {
                    it.onUserPropertiesDeleted(event, sceneId)
                }
            }

            override fun onUserListPropertiesDeleted(
                sceneId: String,
                event: AgoraRteUserListPropertiesDeletedEvent,
            ) {
                forEachObserver {
                    it.onUserListPropertiesDeleted(event, sceneId)
                }
            }

            // A local join only marks the user online. No scene observer is notified of it here.
            override fun onLocalUserJoined(sceneId: String) {
                LogX.iAPICallParameters(TAG, "sceneId:$sceneId ")
                this@AgoraRteScene.onlineSynchronizer?.localIsOnline(true)
                LogX.e(TAG, "onLocalUsersJoined online")
            }

            override fun onLocalUserLeft(sceneId: String, reason: AgoraUserLeftReason) {
                LogX.iAPICallParameters(TAG, "sceneId:$sceneId reason:$reason")
                // Only applies after a successful join. Online is set to true only when the reason
                // is KICKOUT, and to false for any other reason.
                if (this@AgoraRteScene.isJoinSuccess) {
                    this@AgoraRteScene.onlineSynchronizer?.localIsOnline(
                        reason == AgoraUserLeftReason.KICKOUT
                    )
                }
            }

            override fun onRemoteUsersJoined(
                sceneId: String,
                events: List<AgoraRteUserJoinedEvent>,
            ) {
                forEachObserver {
                    it.onRemoteUsersJoined(events, sceneId)
                }
            }

            override fun onRemoteUsersLeft(
                sceneId: String,
                events: List<AgoraRteUserLeftEvent>,
            ) {
                forEachObserver {
                    it.onRemoteUsersLeft(events, sceneId)
                }
            }

            override fun onUserUpdated(
                sceneId: String,
                event: AgoraUserUpdatedEvent,
                layer: AgoraDataLayer,
            ) {
                // With an empty modifiedUser the patching is skipped, but observers are still
                // notified below.
                if (event.modifiedUser.isNotEmpty()) {
                    // Copy the new role and name into every cached copy of the user
                    event.modifiedUser.forEach {
                        // curLocalUser calls getLocalUser() on each access, so the comparison and
                        // both assignments each perform their own lookup.
                        if (it.userId == curLocalUser?.userId) {
                            curLocalUser?.role = it.role
                            curLocalUser?.userName = it.userName
                        }
                        // getUser is looked up twice. Both writes land on whatever object it
                        // returns, so this only updates state if the cache hands out shared
                        // instances.
                        getUser(it.userId)?.role = it.role
                        getUser(it.userId)?.userName = it.userName
                        // Returns null when the user has no entry in the stream map, in which case
                        // no stream owners are patched.
                        getStreamsByUserId(it.userId)?.forEach { stream ->
                            stream.owner.role = it.role
                            stream.owner.userName = it.userName
                        }
                        // The user-and-stream store is keyed by the event's layer and this scene's
                        // id. The ?. chain skips the write when there is no store or no such user.
                        AgoraUserAndStreamManager.getUserAndStream(layer, this@AgoraRteScene.sceneId)
                            ?.getUserInfoById(it.userId)?.userName =
                            it.userName
                        AgoraUserAndStreamManager.getUserAndStream(layer, this@AgoraRteScene.sceneId)
                            ?.getUserInfoById(it.userId)?.role =
                            it.role
                    }
                    // Runs once, after every modified user is patched, so that the list view
                    // derived from the user map reflects the new roles and names.
                    dataSync.userStreamData.updateUserListForMap()
                }
                // Observers are notified after patching, so they read the updated role and name
                // from the getters.
                forEachObserver {
                    it.onUserUpdated(sceneId, event)
                }
            }

            override fun onStreamsAdded(
                sceneId: String,
                events: ArrayList<AgoraRteStreamEvent>,
            ) {
                forEachObserver {
                    it.onStreamsAdded(events, sceneId)
                }
            }

            override fun onStreamsRemoved(
                sceneId: String,
                streamEvents: List<AgoraRteStreamEvent>,
            ) {
                forEachObserver {
                    it.onStreamsRemoved(streamEvents, sceneId)
                }
            }

            override fun onStreamsUpdated(
                sceneId: String,
                events: ArrayList<AgoraRteStreamEvent>,
            ) {
                forEachObserver {
                    it.onStreamsUpdated(events, sceneId)
                }
            }

            override fun onUserKickedOut(
                sceneId: String,
                userInfo: AgoraRteUserInfo,
                type: AgoraUserKickOutType,
            ) {
                forEachObserver {
                    it.onUserKickedOut(sceneId, userInfo, type)
                }
            }

            override fun onPublishStreamLayerChanged(
                sceneId: String,
                events: List<AgoraRteStreamLayerEvent>,
            ) {
                // Calls the interface default, then hands the events to the abstract hook. Scene
                // observers are not notified directly here.
                super.onPublishStreamLayerChanged(sceneId, events)

                this@AgoraRteScene.onPublishStreamLayerChanged(sceneId, events)
            }

            override fun onLocalExDataSyncTypeAdded(
                sceneId: String,
                info: AgoraRteExDataSyncTypeInfo,
            ) {
                // Runs the interface default before relaying to the scene observers. The next four
                // callbacks follow the same order.
                super.onLocalExDataSyncTypeAdded(sceneId, info)
                forEachObserver {
                    it.onLocalExDataSyncTypeAdded(sceneId, info)
                }
            }

            override fun onLocalExDataSyncTypeRemoved(
                sceneId: String,
                info: AgoraRteExDataSyncTypeInfo,
            ) {
                super.onLocalExDataSyncTypeRemoved(sceneId, info)
                forEachObserver {
                    it.onLocalExDataSyncTypeRemoved(sceneId, info)
                }
            }

            override fun onRemoteUsersSynced(
                sceneId: String,
                events: List<AgoraRteUserBaseSyncedEvent>,
            ) {
                super.onRemoteUsersSynced(sceneId, events)
                forEachObserver {
                    it.onRemoteUsersSynced(sceneId, events)
                }
            }

            override fun onRemoteUsersDesynced(
                sceneId: String,
                events: List<AgoraRteUserBaseSyncedEvent>,
            ) {
                super.onRemoteUsersDesynced(sceneId, events)
                forEachObserver {
                    it.onRemoteUsersDesynced(sceneId, events)
                }
            }

            override fun onAllUserCountUpdated(sceneId: String, count: Int) {
                super.onAllUserCountUpdated(sceneId, count)
                forEachObserver {
                    it.onAllUserCountUpdated(sceneId, count)
                }
            }

            override fun onUserCountUpdatedByRole(
                sceneId: String,
                userRole: AgoraRteRole,
                count: Int,
            ) {
                super.onUserCountUpdatedByRole(sceneId, userRole, count)
                forEachObserver {
                    it.onUserCountUpdatedByRole(sceneId, userRole, count)
                }
            }

            // Only the interface default runs, so scene observers are not told about scene
            // messages through this path.
            override fun onSceneMessageReceived(sceneId: String, message: AgoraRteMessage) {
                super.onSceneMessageReceived(sceneId, message)
            }

            override fun onCustomMessageReceived(
                type: Int,
                id: String,
                info: AgoraRteMessage,
                needCheck: Boolean,
            ) {
                // Custom messages bypass the observer list and go to the subclass hook, with
                // needCheck passed through as isNeedCheck.
                this@AgoraRteScene.onCustomMessageReceived(type, id, info, needCheck)
            }

            // The local and remote stream callbacks here only run the defaults. Observers learn of
            // stream changes through onStreamsAdded, onStreamsRemoved and onStreamsUpdated above.
            override fun onLocalStreamsAdded(sceneId: String, events: List<AgoraRteStreamEvent>) {
                super.onLocalStreamsAdded(sceneId, events)
            }

            override fun onLocalStreamsRemoved(
                sceneId: String,
                events: List<AgoraRteStreamEvent>,
            ) {
                super.onLocalStreamsRemoved(sceneId, events)
            }

            override fun onLocalStreamsUpdated(
                sceneId: String,
                events: List<AgoraRteStreamEvent>,
            ) {
                super.onLocalStreamsUpdated(sceneId, events)
            }

            override fun onRemoteStreamsAdded(
                sceneId: String,
                events: List<AgoraRteStreamEvent>,
            ) {
                super.onRemoteStreamsAdded(sceneId, events)
            }

            override fun onRemoteStreamsRemoved(
                sceneId: String,
                events: List<AgoraRteStreamEvent>,
            ) {
                super.onRemoteStreamsRemoved(sceneId, events)
            }

            override fun onRemoteStreamsUpdated(
                sceneId: String,
                events: List<AgoraRteStreamEvent>,
            ) {
                super.onRemoteStreamsUpdated(sceneId, events)
            }
        }

    /**
     * Registers for data events at construction, paired with the removal in release. Without it,
     * no scene observer would receive synchronizer events.
     */
    init {
        dataSync.addObserver(dataSynchronizerObserver)
    }

    /**
     * Subclass hook for messages relayed from dataSync's onCustomMessageReceived.
     */
    abstract fun onCustomMessageReceived(
        type: Int,
        id: String,
        info: AgoraRteMessage,
        isNeedCheck: Boolean,
    )

    /**
     * This getter and the ones after it delegate to dataSync, so results reflect the
     * synchronizer's current state at call time.
     */
    override fun getUserList(): List<AgoraRteUserInfo> =
        dataSync.getUserList()

    override fun getStreamList(): List<AgoraRteStreamInfo> =
        dataSync.getStreamList()

    override fun getUsers(): Map<String, AgoraRteUserInfo> =
        dataSync.getUsers()

    override fun getStreams(): Map<String, List<AgoraRteStreamInfo>> =
        dataSync.getStreams()

    override fun getSceneInfo(): AgoraRteSceneInfo =
        dataSync.getSceneInfo()

    /**
     * Returns null for a user with no stream entry, not an empty list.
     */
    override fun getStreamsByUserId(userId: String): List<AgoraRteStreamInfo>? {
        return dataSync.getStreams()[userId]
    }

    /**
     * The lookup by stream id is left entirely to dataSync.
     */
    override fun getStreamByStreamId(streamId: String): AgoraRteStreamInfo? {
        return dataSync.getStreamByStreamId(streamId)
    }

    override fun getSceneProperties(): Map<String, Any>? =
        dataSync.getSceneProperties()

    /**
     * How keyPath is resolved is decided by dataSync. This method only forwards the result.
     */
    override fun getScenePropertiesByKeyPath(keyPath: String): Any? {
        return dataSync.getScenePropertiesByKeyPath(keyPath)
    }

    override fun getLocalUserPropertiesByKeyPath(keyPath: String): Any? {
        return dataSync.getLocalUserPropertiesByKeyPath(keyPath)
    }

    override fun getUserPropertiesByUserId(userId: String): Map<String, Any>? {
        return dataSync.getUserPropertiesByUserId(userId)
    }

    /**
     * The argument order here is keyPath first, then userId, matching the dataSync call.
     */
    override fun getUserPropertiesByKeyPath(keyPath: String, userId: String): Any? {
        return dataSync.getUserPropertiesByKeyPath(keyPath, userId)
    }

    override fun getLocalUserPrivateProperties(): Map<String, Any>? =
        dataSync.getLocalUserPrivateProperties()

    /**
     * These internal observers are a separate set from the AbsAgoraObserver list that
     * forEachObserver walks. Subclasses decide how they are stored.
     */
    internal abstract fun addSceneInternalObserver(observer: AgoraRteSceneInternalObserver)

    internal abstract fun removeSceneInternalObserver(observer: AgoraRteSceneInternalObserver)

    internal abstract fun removeAllSceneInternalObservers()

    /**
     * Receives stream-layer changes after the interface default has run in the relay above.
     */
    abstract fun onPublishStreamLayerChanged(
        sceneId: String,
        events: List<AgoraRteStreamLayerEvent>,
    )

    /**
     * Base release runs first, then the observer is detached. After this, dataSync events no
     * longer reach this scene's observers.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        dataSync.removeObserver(dataSynchronizerObserver)
    }
}
