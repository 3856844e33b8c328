/*
 * Stand-in for the common library's service region (io.agora.core.common, not served here). index
 * is the number the project's AgoraRegionManager.getRegion maps from; value is the path segment of
 * the region's host (AgoraRteHostUtils.logHostUrl).
 */
package io.agora.core.common.http.bean

enum class FcrRegion(val index: Int, val value: String) {
    CN(0, "cn"),
    NA(1, "na"),
    EU(2, "eu"),
    AP(3, "ap")
}
