/*
 * Stream layers as single bits, LOW 1 and HIGH 128, with helpers that combine, strip, test and
 * decode integer masks built from them.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * 流层
 */
enum class AgoraRteStreamLayer(val layer: Int) {
    LOW(1),
    HIGH(128);

    companion object {

        fun merge(mask1: Int, mask2: Int): Int {
            return mask1 or mask2
        }

        /**
         * Clears the given layer's bits, e.g. remove(129, 1) gives 128.
         */
        fun remove(mask: Int, layer: Int): Int {
            return mask and (layer.inv())
        }

        fun removeMask(fromMask: Int, removeMask: Int): Int {
            return fromMask and (removeMask.inv())
        }

        fun toMask(layers: List<Int>): Int {
            var mask = 0
            for (l in layers) {
                mask = mask or l
            }
            return mask
        }

        fun isContain(mask: Int, layer: Int): Boolean {
            // Parsed as (mask and layer) != 0, so true when any bit is shared.
            return mask and layer != 0
        }

        fun maskToList(mask: Int): List<Int> {
            return entries.filter { mask and it.layer != 0 }.map { it.layer }
        }

        fun maskToEnumList(mask: Int): List<AgoraRteStreamLayer> {
            return entries.filter { mask and it.layer != 0 }
        }

        fun fromLayer(layer: Int): AgoraRteStreamLayer? {
            return entries.firstOrNull { it.layer == layer }
        }

        fun getStreamLayer(streamId: String, mask: Int?): AgoraRteStreamLayer {
            // A null mask counts as LOW; the first match in declaration order wins, so 129 gives
            // LOW, 128 gives HIGH, and 0 falls back to LOW.
            val streamLayer = maskToEnumList(mask ?: LOW.layer)
            return if (streamLayer.isNotEmpty()) streamLayer[0] else LOW
        }
    }
}
