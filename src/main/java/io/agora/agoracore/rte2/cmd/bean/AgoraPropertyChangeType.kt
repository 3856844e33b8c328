/*
 * Maps property change kinds to integer codes: 1 adds or updates a property and 2 deletes it.
 */
package io.agora.agoracore.rte2.cmd.bean

enum class AgoraPropertyChangeType(val value: Int) {
    // 增加或更新属性
    Upsert(1),
    // 删除属性
    Delete(2);
}
