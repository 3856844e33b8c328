package io.agora.agoracore.rte2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SmokeTest : RteTestBase() {
    @Test
    fun joinScene() {
        val room = uid("room")
        val (_, scene) = joined(room)
        assertNotNull(scene.getLocalUser())
        assertEquals(1, scene.getUserList().size)
    }
}
