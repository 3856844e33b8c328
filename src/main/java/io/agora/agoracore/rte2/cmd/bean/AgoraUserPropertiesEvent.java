/*
 * Pairs changed property values, keyed by name, with the user they belong to.
 */
package io.agora.agoracore.rte2.cmd.bean;

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo;

import java.util.Map;

public class AgoraUserPropertiesEvent {
    public Map<String, Object> changedProperties;
    public AgoraBaseUserInfo user;
}
