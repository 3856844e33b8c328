/*
 * Tests of the engine jobs: creation with its clients and parameters, login / logout / token
 * renewal over the signalling replacement with the states they report, and peer messages through
 * the scene server replacement.
 */
package io.agora.agoracore.rte2

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.observer.AgoraRteEngineSimpleObserver
import io.agora.agoracore.rte2.observer.AgoraRteMonitorObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRtePerformanceInfo
import io.agora.agoracore.rte2.utils.LogX
import io.agora.rtc2.RtcEngine
import io.agora.rtm.RtmClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sceneserver.SceneServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class EngineTest : RteTestBase() {

    /** Records the connection states the monitor's observers hear. */
    private class States : AgoraRteMonitorObserver {
        val seen = CopyOnWriteArrayList<AgoraRteConnectionState>()
        override fun onConnectionStateUpdated(state: AgoraRteConnectionState) { seen += state }
        override fun onPerformanceUpdated(info: AgoraRtePerformanceInfo) {}
    }

    @Test
    fun createEngine() {
        val oldLog = File(LogX.getLogPath(), "old-${uid("log")}.log").apply { parentFile?.mkdirs(); writeText("old") }
        val engine = engine(parameters = mapOf("rtc" to arrayListOf("""{"che.a":1}"""), "rte" to mapOf("redetect" to 0)))
        val rtc = RtcEngine.current!!
        assertEquals("1", rtc.parameters["che.a"])
        await { !oldLog.exists() }
        assertTrue(File(LogX.getLogPath(), "agora-rtc").isDirectory)
        assertEquals(mapOf("rtc" to RtcEngine.getSdkVersion(), "rtm" to RtmClient.getVersion()), engine.getDependencyVersions())
        assertTrue(engine.getVersion().isNotEmpty())

        // New keys join the old ones; a repeated key takes the new value and reaches the media engine.
        val rtcParameters = arrayListOf("""{"che.b":2}""")
        assertEquals(0, engine.setParameters(mapOf("rtc" to rtcParameters)))
        assertEquals(setOf("rtc", "rte"), engine.config.parameters.keys)
        assertEquals(rtcParameters, engine.config.parameters["rtc"])
        assertEquals("2", rtc.parameters["che.b"])
    }

    @Test
    fun loginAndLogout() {
        val engine = engine()
        val states = States().also { engine.getMonitor().addObserver(it) }
        val login = Result<Unit>()
        engine.login(login)
        login.await()
        await { AgoraRteConnectionState.CONNECTED in states.seen }
        assertEquals(listOf(AgoraRteConnectionState.CONNECTING, AgoraRteConnectionState.CONNECTED), states.seen)

        val logout = Result<Unit>()
        engine.logout(logout)
        logout.await()
        await { AgoraRteConnectionState.DISCONNECTED in states.seen }
    }

    @Test
    fun failedRenewalAndLogin() {
        val engine = loggedIn()
        var expiring = 0
        engine.addObserver(object : AgoraRteEngineSimpleObserver() {
            override fun onUserTokenWillExpire() { expiring++ }
        })
        // A second login counts as success and leaves the client logged in, so renewal reaches RTM.
        Result<Unit>().also { engine.login(it) }.await()
        engine.renewUserToken("")
        await { expiring == 1 }

        // The refused token was kept, so the next login fails with it.
        Result<Unit>().also { engine.logout(it) }.await()
        val login = Result<Unit>()
        engine.login(login)
        assertNotEquals(0, login.awaitError().code)

        engine.renewUserToken("good-token")
        Result<Unit>().also { engine.login(it) }.await()
        assertEquals(1, expiring)
    }

    @Test
    fun sendPeerMessage() {
        val room = uid("room")
        val receiverId = uid("receiver")
        val senderId = uid("sender")
        SceneServer.createRoom(room)
        SceneServer.addUser(room, receiverId, "Receiver", "audience")
        SceneServer.addUser(room, senderId, "Sender", "host")
        val receiver = loggedIn(receiverId)
        val received = CopyOnWriteArrayList<AgoraRteMessage>()
        receiver.addObserver(object : AgoraRteEngineSimpleObserver() {
            override fun onPeerMessageReceived(message: AgoraRteMessage) { received += message }
        })

        // The sender logs in last, so the shared Authorization header carries its token.
        val sent = Result<Any>()
        loggedIn(senderId).sendPeerMessage(mapOf("text" to "hi"), "chat", receiverId, sent)
        sent.await()
        await { received.isNotEmpty() }
        assertEquals("chat", received[0].payload.cmd)
        assertEquals("hi", received[0].payload.data["text"])
        assertEquals(senderId, received[0].fromUser.userId)

        // A receiver the server does not know is refused.
        val refused = Result<Any>()
        loggedIn().sendPeerMessage(mapOf("text" to "hi"), "chat", uid("nobody"), refused)
        assertEquals(
            ErrorCodeManager.getCode(ErrorCodeService.Rte_Server, ErrorCodeModule.Rte_Engine, SceneServer.USER_NOT_FOUND),
            refused.awaitError().code
        )
        assertEquals(1, received.size)
    }
}
