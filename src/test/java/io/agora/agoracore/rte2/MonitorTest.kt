/*
 * Jobs 24-28 from the engine: log upload (and the legacy worker run as a work runner would), client
 * events, device score and monitor updates, access-point detection, log housekeeping; then the
 * rules and error paths they rest on.
 */
package io.agora.agoracore.rte2

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.http.bean.AgoraLogRes
import io.agora.agoracore.rte2.internal.AgoraRteApDetector
import io.agora.agoracore.rte2.internal.api.AgoraRteApDetectorObserver
import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRteUploadEvent
import io.agora.agoracore.rte2.internal.parameters.AgoraParametersManager
import io.agora.agoracore.rte2.observer.AgoraRteMonitorObserver
import io.agora.agoracore.rte2.pub.AgoraRteEngineImpl
import io.agora.agoracore.rte2.pub.AgoraRteMonitorImpl
import io.agora.agoracore.rte2.pub.UploadLogCallback
import io.agora.agoracore.rte2.pub.bean.AgoraRtePerformanceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.pub.uploadlog.AgoraLogFileUploadConstants as Keys
import io.agora.agoracore.rte2.pub.uploadlog.AgoraLogFileUploadWorker
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.utils.GsonUtil
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.proxy.LocalAccessPointConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sceneserver.SceneServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.ZipInputStream

class MonitorTest : RteTestBase() {
    private val sockets = mutableListOf<java.io.Closeable>()

    @After
    fun closeSockets() = sockets.forEach { it.close() }

    /** A listening port of this machine, probed as reachable. */
    private fun openServer() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { sockets += it }

    private fun ServerSocket.entry() = "127.0.0.1:$localPort"

    /** A port of this machine that nothing listens on. */
    private fun closedEntry() = "localhost:" + ServerSocket(0).use { it.localPort }

    /** A port whose accept queue is full, so a connect to it hangs. */
    private fun hangingEntry(): String {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { sockets += it }
        repeat(3) {
            runCatching { Socket().also { s -> sockets += s }.connect(InetSocketAddress(server.inetAddress, server.localPort), 200) }
        }
        return server.entry()
    }

    private fun apParameters(internal: List<String>, external: List<String>, timeout: Int = 1000, redetect: Int = 1) =
        mapOf<String, Any>(
            "rte" to hashMapOf(
                "apDetectTimeout" to timeout,
                "redetect" to redetect,
                "rtcInternalApConfig" to hashMapOf("verifyDomainName" to "internal.test", "serverList" to ArrayList(internal)),
                "rtcExternalApConfig" to hashMapOf("verifyDomainName" to "external.test", "serverList" to ArrayList(external))
            )
        )

    /** A detector set up from engine parameters, as the engine sets up its own. */
    private fun detector(parameters: Map<String, Any>) = AgoraRteApDetector().apply {
        AgoraParametersManager.update(parameters)
        val p = AgoraParametersManager.parameters
        init(p.internalRtcConfig, p.externalRtcConfig, p.apDetectTimeout, p.isRedetect)
    }

    /** Records the detector's observer calls. */
    private class DetectorEvents : AgoraRteApDetectorObserver {
        val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        override fun onDetectionSuccess() { events += "success" }
        override fun onDetectionFailure() { events += "failure" }
        override fun onRedetectionSuccess() { events += "redetection success" }
        override fun onRedetectionFailure() { events += "redetection failure" }
    }

    /** A logged-in engine with [parameters] applied through setParameters. */
    private fun loggedInWith(parameters: Map<String, Any>) = loggedIn().also { it.setParameters(parameters) }

    /** Seeds the engine's user into a new room and starts joining it. */
    private fun startJoin(engine: AgoraRteEngineImpl): Result<Unit> {
        val room = uid("room")
        val userId = engine.config.userId
        SceneServer.createRoom(room)
        SceneServer.addUser(room, userId, "name-$userId", "host")
        val join = Result<Unit>()
        engine.createScene(AgoraRteSceneConfig(room))
            .join(AgoraRteSceneJoinSnapshotOptions(SceneServer.entry(room, userId), timestamp = System.currentTimeMillis()), join)
        return join
    }

    private val accessPoint get() = RtcEngine.current!!.settings["setLocalAccessPoint"] as LocalAccessPointConfiguration?

    /** An engine whose start-up cleaning of the log folder is over. */
    private fun engineWithCleanedLogs(parameters: Map<String, Any> = emptyMap()): AgoraRteEngineImpl {
        val old = File(LogX.getLogPath(), "old.log").apply { writeText("old") }
        return engine(parameters = parameters).also { await { !old.exists() } }
    }

    // ---------- one test a job ----------

    @Test
    fun uploadLogSendsTheLogFolderToTheServer() {
        val monitor = engineWithCleanedLogs().getMonitor()
        LogX.i("MonitorTest", "before upload")
        File(LogX.getLogPath(), "sub/note.log").apply { parentFile!!.mkdirs(); writeText("note") }
        val upload = Result<String>()
        monitor.uploadLog("bug-1", upload)
        val key = upload.await()!!
        assertTrue(key, key.startsWith("logs/$APP_ID/bug-1"))
        val names = ZipInputStream(SceneServer.uploadedLog(key)!!.inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(names.toString(), names.containsAll(listOf("agora-rte.log", "sub/note.log")))
    }

    @Test
    fun legacyWorkerUploadsItsInput() {
        val folder = File(app.filesDir, "legacy").apply { mkdirs() }
        val log = File(folder, "a.log").apply { writeText("legacy log") }
        val res = AgoraLogRes(0, "bucket", serverUrl, "", "", "")
        val policy = GsonUtil.toJson(res)
        // A reply to the legacy path's policy request tells the caller, with the policy or without one.
        val monitor = engine().getMonitor() as AgoraRteMonitorImpl
        for ((data, told) in listOf(res to policy, null to null)) {
            assertEquals(told, Result<String>().also { UploadLogCallback(monitor, it).onSuccess(HttpBaseRes(data = data)) }.await())
        }
        val input = Data.Builder()
            .putString(Keys.LOG_FILE_PATH_KEY, folder.path)
            .putString(Keys.LOG_FILE_UPLOAD_APP_ID_KEY, APP_ID)
            .putString(Keys.LOG_FILE_AGORA_LOG_RES_JSON_KEY, policy)
            .putBoolean(Keys.LOG_FILE_AUTO_DELETE_KEY, true)
            .putInt(Keys.LOG_FILE_UPLOAD_CALLBACK_KEY, 4711)
            .build()
        val result = AgoraLogFileUploadWorker(app, WorkerParameters(input)).doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // The uploaded file is deleted only once the server has stored it, tagged with the callback id.
        await { !log.exists() }
        assertTrue(SceneServer.uploadedLogKeys().any { it.startsWith("logs/$APP_ID/4711-") })
    }

    @Test
    fun uploadEventIsStoredByTheServer() {
        val room = uid("room")
        val userId = uid("user")
        SceneServer.createRoom(room)
        SceneServer.addUser(room, userId, "name", "host")
        val sent = Result<Unit>()
        engine(userId).getMonitor().uploadEvent(AgoraRteUploadEvent(7, room, mapOf("action" to "click")), sent)
        sent.await()
        val stored = SceneServer.clientEvents(userId).single()
        assertEquals(7, (stored["cmd"] as Number).toInt())
        assertEquals(room, stored["roomUuid"])
        assertEquals(listOf(mapOf("action" to "click")), stored["events"])
    }

    @Test
    fun deviceScoreAndUpdatesReachTheMonitor() {
        val (engine, _) = joined(uid("room"))
        val monitor = engine.getMonitor()
        // The media engine's score, on each side of the video effects' cut-off (65).
        for (score in listOf(64, 65)) {
            RtcEngine.current!!.deviceScore = score
            assertEquals(score, monitor.queryDeviceScore())
        }
        val performance = mutableListOf<AgoraRtePerformanceInfo>()
        val states = mutableListOf<AgoraRteConnectionState>()
        monitor.addObserver(object : AgoraRteMonitorObserver {
            override fun onPerformanceUpdated(info: AgoraRtePerformanceInfo) { performance += info }
            override fun onConnectionStateUpdated(state: AgoraRteConnectionState) { states += state }
        })
        val handler = RtcEngine.current!!.connections.values.single { it.joined }.handler!!
        handler.onRtcStats(IRtcEngineEventHandler.RtcStats().apply { cpuAppUsage = 12.5; memoryAppUsageInKbytes = 2048 })
        handler.onConnectionStateChanged(1, 0) // disconnected
        await { performance.isNotEmpty() && states.isNotEmpty() }
        assertEquals(AgoraRtePerformanceInfo(cpuAppUsage = 12.5, memoryAppUsageInKbytes = 2048), performance.single())
        assertEquals(listOf(AgoraRteConnectionState.DISCONNECTED), states)
    }

    @Test
    fun apDetectionGivesTheJoinTheReachableServersAndRedetectsOnReconnect() {
        val internal = openServer()
        val parameters = apParameters(listOf(closedEntry(), internal.entry()), listOf(openServer().entry()))
        // Two scenes of one engine join while the one detection runs: both wait for its result.
        val engine = loggedInWith(parameters)
        val join = startJoin(engine)
        val join2 = startJoin(engine)
        join.await()
        join2.await()
        assertEquals(listOf("127.0.0.1"), accessPoint!!.ipList)
        assertEquals("internal.test", accessPoint!!.verifyDomainName)

        // The internal server goes away; a reconnecting channel detects again and takes the external list.
        internal.close()
        RtcEngine.current!!.connections.values.first { it.joined }.handler!!.onConnectionStateChanged(4, 0)
        await { accessPoint?.verifyDomainName == "external.test" }
    }

    @Test
    fun engineStartCleansTheLogFolderAndSizesTheLogFile() {
        val kept = File(LogX.getLogPath(), "sub/kept.log").apply { parentFile!!.mkdirs(); writeText("kept") }
        try {
            engineWithCleanedLogs(mapOf("rteLogFileSize" to 1)) // KB
            assertTrue(kept.exists())
            repeat(40) { LogX.i("MonitorTest", "x".repeat(100)) }
            val log = File(LogX.getLogPath(), "agora-rte.log")
            assertTrue(File(log.path + ".1").exists())
            assertTrue(log.length() <= 1024 + 200)
        } finally {
            LogX.changeMaxSize(1024L * 1024L)
        }
    }

    // ---------- rules and error paths ----------

    @Test
    fun monitorUploadsReportMappedErrors() {
        val monitor = engineWithCleanedLogs().getMonitor()
        // The engine's user is not in any room of the server: 404200 from the server.
        val event = Result<Unit>()
        monitor.uploadEvent(AgoraRteUploadEvent(1, "no-room", emptyMap()), event)
        assertEquals(200_404_200, event.awaitError().code)

        // No log server answers: an unknown HTTP failure.
        SPreferenceManager.put("io.agora.core.common.host", "http://${closedEntry()}/")
        val unreachable = Result<String>()
        monitor.uploadLog("t", unreachable)
        assertEquals(100_010_012, unreachable.awaitError().code)

        // The server refuses the request (no such endpoint): its code as a server code.
        SPreferenceManager.put("io.agora.core.common.host", serverUrl + "elsewhere/")
        val refused = Result<String>()
        monitor.uploadLog("t", refused)
        assertEquals(200_404_000, refused.awaitError().code)
    }

    @Test
    fun legacyWorkerRefusesIncompleteInput() {
        val complete = mapOf(
            Keys.LOG_FILE_PATH_KEY to app.filesDir.path,
            Keys.LOG_FILE_UPLOAD_APP_ID_KEY to APP_ID,
            Keys.LOG_FILE_AGORA_LOG_RES_JSON_KEY to "{}"
        )
        for (key in complete.keys) {
            for (bad in listOf(null, " ")) {
                val input = Data.Builder().apply { complete.forEach { (k, v) -> putString(k, if (k == key) bad else v) } }.build()
                assertEquals("$key=$bad", ListenableWorker.Result.failure(), AgoraLogFileUploadWorker(app, WorkerParameters(input)).doWork())
            }
        }
    }

    @Test
    fun apDetectionFallsBackToTheExternalListThenFails() {
        // An empty internal list yields nothing at once; the external list is probed next.
        val open = openServer().entry()
        val detector = detector(apParameters(emptyList(), listOf(closedEntry(), open, closedEntry(), closedEntry())))
        val observer = DetectorEvents().also { detector.addObserver(it) }
        val found = Result<AgoraRtcAccessPointConfig>()
        assertTrue(detector.start(found))
        assertEquals(AgoraRtcAccessPointConfig("external.test", arrayListOf(open)), found.await())
        assertEquals(listOf("success"), observer.events)
        assertEquals(found.value, detector.getAvailableRtcAccessPointConfig())
        detector.stop()

        // Nothing answers on either list: the join fails with the detection error.
        val join = startJoin(loggedInWith(apParameters(listOf(closedEntry()), listOf(closedEntry()), timeout = 300)))
        assertEquals(ErrorCodeManager.ROOM_AP_DETECTION_FAILED_CODE, join.awaitError().code) // 100_050_051: service 1, module 50, code 51
    }

    @Test
    fun apDetectionTimesOutRestartsAndStops() {
        val open = openServer().entry()
        val detector = detector(apParameters(listOf(hangingEntry(), open), listOf(closedEntry()), timeout = 500))
        val observer = DetectorEvents().also { detector.addObserver(it) }
        val first = Result<AgoraRtcAccessPointConfig>()
        val started = System.currentTimeMillis()
        assertTrue(detector.start(first))
        assertFalse("busy", detector.restart(null))
        // The hanging server is given up at the timeout; the one that answered is kept.
        assertEquals(arrayListOf(open), first.await()!!.serverList)
        assertTrue(System.currentTimeMillis() - started < 2000)
        assertFalse("started once", detector.start(null))

        val again = Result<AgoraRtcAccessPointConfig>()
        assertTrue(detector.restart(again))
        assertEquals(arrayListOf(open), again.await()!!.serverList)
        assertEquals(listOf("success", "redetection success"), observer.events)

        // A stopped detection reports nothing; the detector starts again afterwards (as after a
        // logout and a new login).
        val stopped = Result<AgoraRtcAccessPointConfig>()
        assertTrue(detector.restart(stopped))
        detector.stop()
        Thread.sleep(800)
        assertFalse(stopped.done)
        val next = Result<AgoraRtcAccessPointConfig>()
        assertTrue(detector.start(next))
        assertEquals(arrayListOf(open), next.await()!!.serverList)
        detector.stop()

        // Redetection switched off in the parameters.
        val once = detector(apParameters(listOf(open), listOf(open), redetect = 0))
        assertFalse(once.restart(null))
        once.stop()
    }

    @Test
    fun shortAccessPointListsAreUsedWithoutDetection() {
        val external = closedEntry()
        val detector = detector(apParameters(emptyList(), listOf(external)))
        assertFalse(detector.isDetectRequired())
        assertFalse(detector.start(null))
        assertEquals(AgoraRtcAccessPointConfig("external.test", arrayListOf(external)), detector.getAvailableRtcAccessPointConfig())
        // New lists that are both empty are refused; the old ones stay.
        detector.setConfig(AgoraRtcAccessPointConfig("", arrayListOf()), AgoraRtcAccessPointConfig("", arrayListOf()), 300, true)
        assertEquals("external.test", detector.getAvailableRtcAccessPointConfig()?.verifyDomainName)
        assertNull(detector(apParameters(emptyList(), emptyList())).getAvailableRtcAccessPointConfig())
    }
}
