/*
 * Defines beauty and virtual background effects for local video. Each effect has an options
 * setter, enable and disable calls, and a Boolean check for whether its requirements are met.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteBeautyOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteVirtualBackgroundOptions
import io.agora.core.common.error.AgoraRteError

/**
 * A plain interface rather than an observer base class, so it carries no observer type. Every
 * setter and switch returns a nullable AgoraRteError.
 */
interface AgoraRteVideoEffectEnhancer {
    /**
     * 设置美颜效果
     * @param beautyOptions 美颜参数
     * */
    fun setBeautyOptions(beautyOptions: AgoraRteBeautyOptions): AgoraRteError?

    /**
     * 启动美颜效果
     * */
    fun enableBeauty(): AgoraRteError?

    /**
     * 关闭美颜效果
     * */
    fun disableBeauty(): AgoraRteError?

    /**
     * 设置虚拟背景参数
     * @param virtualBackgroundOptions 虚拟背景参数
     * @return AgoraRteError
     */
    fun setVirtualBackgroundOptions(virtualBackgroundOptions: AgoraRteVirtualBackgroundOptions): AgoraRteError?

    /**
     * 开启虚拟背景功能
     * */
    fun enableVirtualBackground(): AgoraRteError?

    /**
     * 关闭虚拟背景功能
     * */
    fun disableVirtualBackground(): AgoraRteError?

    /**
     * 检测虚拟背景使用需求
     * */
    fun checkSatisfyVirtualBackgroundRequirements(): Boolean

    /**
     * 检测美颜使用需求
     * */
    fun checkSatisfyBeautyRequirements(): Boolean
}
