/*
 * Test harness: does the host app's part for the tests. It starts the scene server replacement
 * once, points the library at it through the test-mode setting, builds engines and joined scenes
 * as a host app does, and waits for work that the library posts to the main looper.
 */
package io.agora.agoracore.rte2

import android.app.Application
import android.os.Looper
import io.agora.agoracore.rte2.pub.AgoraRteEngineImpl
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.utils.AgoraRteModuleHelper
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.obs.AgoraCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sceneserver.SceneServer
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
abstract class RteTestBase {
    companion object {
        /** One server for the whole run; every test uses rooms and users of its own. */
        val serverUrl: String by lazy { SceneServer.start() }
        const val APP_ID = "test-app"
    }

    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private val engines = mutableListOf<AgoraRteEngineImpl>()

    @Before
    fun setUpHost() {
        AgoraRteModuleHelper.initRteLog(app)
        SPreferenceManager.put("io.agora.core.common.test", true)
        SPreferenceManager.putObject("io.agora.core.common.env", FcrHttpEnv.TEST)
        SPreferenceManager.put("io.agora.core.common.host", serverUrl)
    }

    @After
    fun releaseEngines() {
        engines.forEach { it.release(null) }
        idle()
    }

    fun uid(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

    fun engine(userId: String = uid("user"), parameters: Map<String, Any> = emptyMap()) =
        AgoraRteEngineImpl(
            app,
            AgoraRteEngineConfig(APP_ID, userId, FcrRegion.CN, FcrRegion.CN, FcrRegion.CN, token(userId),
                parameters = parameters)
        ).also { engines.add(it) }

    /** Each user's own token, for its signalling login and its HTTP calls. */
    fun token(userId: String) = "rtm-token-$userId"

    /** Logs in and, as a host app does, sends the user's token with every HTTP call from then on. */
    fun loggedIn(userId: String = uid("user")): AgoraRteEngineImpl {
        val engine = engine(userId)
        val login = Result<Unit>()
        engine.login(login)
        login.await()
        FcrHttpHeaderManager.addHeader("Authorization", FcrHttpHeaderManager.getToken(token(userId)))
        return engine
    }

    /** Seeds [userId] into [roomId] (created when new) and joins from the server's snapshot. */
    fun joined(roomId: String, userId: String = uid("user"), role: String = "host"): Pair<AgoraRteEngineImpl, AgoraRteScene> {
        runCatching { SceneServer.createRoom(roomId) } // the room may be seeded already
        SceneServer.addUser(roomId, userId, "name-$userId", role)
        val engine = loggedIn(userId)
        val scene = engine.createScene(AgoraRteSceneConfig(roomId))
        val join = Result<Unit>()
        scene.join(AgoraRteSceneJoinSnapshotOptions(SceneServer.entry(roomId, userId), timestamp = System.currentTimeMillis()), join)
        join.await()
        reportOnline(roomId, userId)
        return engine to scene
    }

    /** Seeds [userId] into [roomId] and brings it online there: another user, acting through the server. */
    fun other(roomId: String, role: String = "audience", userId: String = uid(role)): String {
        SceneServer.addUser(roomId, userId, "name-$userId", role)
        SceneServer.online(roomId, userId)
        return userId
    }

    /** Calls the scene server as [userId] of [roomId] (with its user token); [path] is below the room. */
    fun asUser(roomId: String, userId: String, method: String, path: String, body: String) {
        val request = Request.Builder().url("${serverUrl}scene/conference/apps/$APP_ID/v1/rooms/$roomId/$path")
            .header("token", SceneServer.entry(roomId, userId).localUser.userToken)
            .method(method, body.toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }

    /** Adds a camera stream with video and audio on for [userId], as that user's own client would. */
    fun seedStream(roomId: String, userId: String, streamId: String) = asUser(roomId, userId, "PUT", "users/$userId/streams/$streamId",
        """{"videoSourceType":1,"audioSourceType":1,"videoState":1,"audioState":1}""")

    /**
     * Runs the joined client's online report, which waits on the main looper's (paused) clock for
     * the snapshot's onlineStateEnsureDelay, and waits until the server has the user online.
     */
    fun reportOnline(roomId: String, userId: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await { SceneServer.isOnline(roomId, userId) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(5)
        }
    }

    /** Records the one result of an AgoraCallback or HttpCallback. */
    open inner class Result<T> : HttpCallback<T>(), AgoraCallback<T> {
        @Volatile var done = false
        @Volatile var value: T? = null
        @Volatile var error: AgoraRteError? = null

        override fun onSuccess(res: T?) {
            value = res
            done = true
        }

        override fun onFailure(error: AgoraRteError) {
            this.error = error
            done = true
        }

        override fun onError(httpCode: Int, code: Int, message: String?) = onFailure(AgoraRteError(code, message))

        /** Waits for the result and expects success. */
        fun await(): T? {
            await { done }
            assertNull("failed: ${error?.code} ${error?.message}", error)
            return value
        }

        /** Waits for the result and expects a failure. */
        fun awaitError(): AgoraRteError {
            await { done }
            return error ?: fail("expected a failure, got $value") as Nothing
        }
    }
}
