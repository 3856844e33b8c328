/*
 * What a stream-state CMD (40, 41) does to each stream it carries. Codes start at 1, like the
 * property change type, so use value rather than ordinal.
 */
package io.agora.agoracore.rte2.cmd.bean

enum class AgoraCMDStreamAction(val value: Int) {
    // stream added
    Add(1),
    // stream changed
    Modify(2),
    // stream removed
    Remove(3);
}
