/*
 * The rules the CMD handling rests on: merging dotted key paths and deletes into scene and user
 * properties, keeping channel CMDs in sequence order (out of order, repeated, lost for good), and
 * the local user's own leave: a kicked-out user is not reported online again.
 */
package io.agora.agoracore.rte2

import android.os.Looper
import com.google.gson.Gson
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.rtm.RtmHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sceneserver.SceneServer
import java.time.Duration
import java.util.concurrent.CompletableFuture

class CmdRulesTest : RteTestBase() {
    private val room = uid("room")

    private fun done() = Result<HttpBaseRes<Any>>()

    private fun sent(call: (Result<HttpBaseRes<Any>>) -> Unit) = done().also(call).await()

    /** A scene properties CMD (or another [cmd] with [more] data) as the server sends it, numbered [sequence]. */
    private fun propertiesCmd(sequence: Int, key: String, value: Any, cmd: Int = 5, more: Map<String, Any> = emptyMap()): String = Gson().toJson(mapOf(
        "cmd" to cmd, "version" to 1, "ts" to System.currentTimeMillis(), "sequence" to sequence,
        "data" to mapOf("action" to 1, "changeProperties" to mapOf(key to value)) + more
    ))

    @Test
    fun keyPathsAndDeletes() {
        val (_, scene) = joined(room)
        val local = scene.getLocalUser()!!
        val id = local.getLocalUserId()
        sent { local.updateSceneProperties(mapOf("a.b.c" to 1, "a.x" to 2, "s" to 1), emptyMap(), it) }
        sent { local.updateSceneProperties(mapOf("s.t" to 2, "b" to 5), emptyMap(), it) }
        sent { local.deleteSceneProperties(listOf("a.b.c", "q.b"), emptyMap(), it) }
        val expectedScene = mapOf("a" to mapOf("b" to emptyMap<String, Any>(), "x" to 2.0), "s" to mapOf("t" to 2.0), "b" to 5.0)
        await { scene.getSceneProperties() == expectedScene }

        // the local user's own properties: in the scene's store and in its local user alike
        sent { local.updateUserProperties(mapOf("m.n" to 1, "k" to 1), null, id, it) }
        sent { local.updateUserProperties(mapOf("k.j" to 2), null, id, it) }
        sent { local.deleteUserProperties(listOf("k.j.x", "m.n", "m.k"), emptyMap(), id, it) } // j holds a number
        val expectedUser = mutableMapOf<String, Any>("m" to emptyMap<String, Any>(), "k" to mapOf("j" to 2.0))
        await { scene.getLocalUserPrivateProperties() == expectedUser }
        assertEquals(expectedUser, scene.curLocalUser?.userProperties)
        // an operator without a user id is reported as none; the change is still applied
        val noId = mapOf("fromUser" to mapOf("userUuid" to id), "operator" to mapOf("userName" to "admin", "role" to "host"))
        RtmHub.publish(room, "scene-server", propertiesCmd(SceneServer.sequence(room) + 1, "h", 1, 23, noId))
        expectedUser["h"] = 1.0
        await { scene.getLocalUserPrivateProperties() == expectedUser }
        val fan = mapOf("userUuid" to "fan", "userName" to "fan", "role" to "audience", "subscribe" to 1, "streams" to emptyList<Any>())
        RtmHub.publish(room, "scene-server", propertiesCmd(SceneServer.sequence(room) + 2, "h", 1, 28, noId + ("users" to listOf(fan))))
        await { scene.getUser("fan") != null }
    }

    @Test
    fun sequencesOutOfOrderRepeatedAndLost() {
        val (_, scene) = joined(room)
        val recorder = SceneRecorder().also { scene.addObserver(it) }
        val local = scene.getLocalUser()!!
        val last = SceneServer.sequence(room)
        SceneServer.withholdNext(room, 2)
        sent { local.updateSceneProperties(mapOf("x" to 1), emptyMap(), it) }
        sent { local.updateSceneProperties(mapOf("y" to 2), emptyMap(), it) }
        // the second comes first: the first is fetched, then both are applied in order
        RtmHub.publish(room, "scene-server", propertiesCmd(last + 2, "y", 2))
        await { scene.getSceneProperties() == mapOf("x" to 1.0, "y" to 2.0) }
        // a repeated number is dropped; the next one is applied
        RtmHub.publish(room, "scene-server", propertiesCmd(last + 1, "x", "again"))
        sent { local.updateSceneProperties(mapOf("z" to 3), emptyMap(), it) }
        await { scene.getScenePropertiesByKeyPath("z") == 3.0 }
        assertEquals(1.0, scene.getScenePropertiesByKeyPath("x"))
        // numbers the server never had are skipped after asking for them
        RtmHub.publish(room, "scene-server", propertiesCmd(last + 9, "w", 4))
        val updates = { recorder.all<AgoraRteScenePropertiesUpdatedEvent>("sceneUpdated").flatMap { it.changedProperties!!.keys } }
        await { updates().size == 4 } // observers hear of a change after it is stored
        assertEquals(4.0, scene.getScenePropertiesByKeyPath("w"))
        assertEquals(listOf("x", "y", "z", "w"), updates())
    }

    /** A set and a delete of one key, fetched together after a gap, reach observers in order. */
    @Test
    fun setAndDeleteAfterGapHeardInOrder() {
        val (_, scene) = joined(room)
        val recorder = SceneRecorder().also { scene.addObserver(it) }
        val local = scene.getLocalUser()!!
        val me = local.getLocalUserId()
        SceneServer.withholdNext(room, 2)
        sent { local.updateSceneProperties(mapOf("spotlight" to "me"), emptyMap(), it) }
        sent { local.deleteSceneProperties(listOf("spotlight"), emptyMap(), it) }
        // The next CMD shows the gap: once the client has it, the main looper stands still until
        // the two lost ones and it are applied, as when they are fetched and applied together.
        SceneServer.changeUsersProperties(room, mapOf(me to mapOf("hand" to "up")))
        CompletableFuture<Unit>().also { delivered -> RtmHub.post { delivered.complete(Unit) } }.get()
        idle()
        val end = System.currentTimeMillis() + 5000
        while (scene.getUserPropertiesByKeyPath("hand", me) == null && System.currentTimeMillis() < end) Thread.sleep(5)
        val heard = {
            recorder.calls.mapNotNull { (_, event) ->
                when (event) {
                    is AgoraRteScenePropertiesUpdatedEvent -> "updated ${event.changedProperties!!.keys}"
                    is AgoraRteScenePropertiesDeletedEvent -> "deleted ${event.changedKeyPaths}"
                    else -> null
                }
            }
        }
        await { heard().size == 2 }
        assertEquals(listOf("updated [spotlight]", "deleted [spotlight]"), heard())
    }

    /** Each in a room of its own: a kick-out seen by a scene stops that scene's online check. */
    @Test
    fun localUserLeftComesBackUnlessKickedOut() {
        val rooms = listOf(uid("room"), uid("room"))
        val scenes = rooms.map { joined(it).second }
        val ids = scenes.map { it.getLocalUser()!!.getLocalUserId() }
        val recorders = scenes.map { scene -> SceneRecorder().also { scene.addObserver(it) } }
        SceneServer.removeUser(rooms[0], ids[0])
        SceneServer.removeUser(rooms[1], ids[1], kickedOut = true)
        // a later CMD: each scene has handled its user's leave
        rooms.indices.forEach { SceneServer.changeUsersProperties(rooms[it], mapOf(ids[it] to mapOf("gone" to true))) }
        await { recorders.all { it.all<Any>("listUpdated").isNotEmpty() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // past the online check delay
        await { SceneServer.isOnline(rooms[0], ids[0]) }
        assertFalse(SceneServer.isOnline(rooms[1], ids[1]))
    }
}
