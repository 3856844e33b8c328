/*
 * Reads and edits camera on/off states packed as bits of an Int; the query methods treat a clear
 * bit as on and a set bit as off.
 */
package io.agora.agoracore.rte2.pub.track

/**
 * 0表示开启，1表示关闭
 */
class AgoraCameraStateBitmask {

    companion object {
        const val CAMERA = 1 shl 0
        const val TEST_CAMERA = 1 shl 1
    }

    fun isCameraEnabled(state: Int): Boolean {
        return state and TEST_CAMERA == 0
    }

    fun isTestCameraEnabled(state: Int): Boolean {
        return state and CAMERA == 0
    }

    /**
     * Both flag methods return a new Int and leave the caller's variable alone; for example,
     * disableFlag(3, 1) is 3 and the inverse of 1, which gives 2.
     */
    fun enableFlag(state: Int, flag: Int): Int {
        return state or flag
    }

    fun disableFlag(state: Int, flag: Int): Int {
        return state and flag.inv()
    }

}
