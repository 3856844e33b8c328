/*
 * The library's one example: a host app's part, run under Robolectric. It starts the scene server
 * replacement, points the library at it, creates the engine, logs in (then sends alice's token as
 * the Authorization header of every HTTP call), joins a scene from the seeded room's snapshot,
 * updates a scene property, previews the camera, then leaves and releases.
 * Run it with `mvn -B test -Dtest=ReadmeExample` (it is not in the default test run).
 */
package example

import android.os.Looper
import android.widget.FrameLayout
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.AgoraRteEngineImpl
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.utils.AgoraRteModuleHelper
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.obs.AgoraCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sceneserver.SceneServer

@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()

        // The scene server of the host app, here the replacement on 127.0.0.1, with one room and user
        val server = SceneServer.start()
        SceneServer.createRoom("room-1", mapOf("topic" to "welcome"))
        SceneServer.addUser("room-1", "alice", "Alice", "host")
        println("1. scene server at $server, room-1 seeded with alice")

        // Logging and preferences first, then the test-mode setting that points the library at the server
        AgoraRteModuleHelper.initRteLog(app)
        SPreferenceManager.put("io.agora.core.common.test", true)
        SPreferenceManager.putObject("io.agora.core.common.env", FcrHttpEnv.TEST)
        SPreferenceManager.put("io.agora.core.common.host", server)

        // alice's own token, for her signalling login and, once logged in, for every HTTP call
        val token = "rtm-token-alice"
        val engine = AgoraRteEngineImpl(
            app,
            AgoraRteEngineConfig("example-app", "alice", FcrRegion.CN, FcrRegion.CN, FcrRegion.CN, token,
                parameters = emptyMap())
        )
        println("2. engine created, version ${engine.getVersion()}")

        println("3. login: " + wait { done -> engine.login(callback(done)) })
        FcrHttpHeaderManager.addHeader("Authorization", FcrHttpHeaderManager.getToken(token))

        val scene = engine.createScene(AgoraRteSceneConfig("room-1"))
        var updated: String? = null
        scene.addObserver(object : AgoraRteSceneObserver {
            override fun onScenePropertiesUpdated(
                sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?
            ) {
                updated = "onScenePropertiesUpdated($sceneId, changed ${event.changedProperties} by ${event.operatorUser?.userId})"
            }
        })
        val options = AgoraRteSceneJoinSnapshotOptions(SceneServer.entry("room-1", "alice"), timestamp = System.currentTimeMillis())
        println("4. join: " + wait { done -> scene.join(options, callback(done)) })
        println("   users ${scene.getUserList().map { it.userName }}, properties ${scene.getSceneProperties()}")

        val update = wait { done ->
            scene.getLocalUser()!!.updateSceneProperties(mapOf("topic" to "hello"), mapOf(), object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) = done("ok")
                override fun onError(httpCode: Int, code: Int, message: String?) = done("error $code $message")
            })
        }
        waitFor { updated }
        println("5. update scene property: $update; $updated; properties now ${scene.getSceneProperties()}")

        val camera = engine.getMediaControl().getCameraVideoTrack()
        val view = FrameLayout(app)
        val started = camera.start()
        val preview = camera.startPreview(view, AgoraRteVideoRenderConfig())
        idle()
        println("6. camera start: ${started ?: "ok"}, preview: ${preview ?: "ok"}, state ${camera.state}, views in preview ${view.childCount}")

        scene.leave()
        engine.release(null)
        idle()
        println("7. left the scene and released the engine")
        SceneServer.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun callback(done: (String) -> Unit) = object : AgoraCallback<Unit> {
        override fun onSuccess(res: Unit?) = done("ok")
        override fun onFailure(error: AgoraRteError) = done("error ${error.code} ${error.message}")
    }

    /** Runs [start] and the main looper until [start]'s done is called; returns what it was given. */
    private fun wait(start: (done: (String) -> Unit) -> Unit): String {
        var result: String? = null
        start { result = it }
        return waitFor { result }
    }

    /** Runs the main looper until [check] gives a value, for ten seconds at most. */
    private fun waitFor(check: () -> String?): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            check()?.let { return it }
            Thread.sleep(5)
        }
        return "timed out"
    }
}
