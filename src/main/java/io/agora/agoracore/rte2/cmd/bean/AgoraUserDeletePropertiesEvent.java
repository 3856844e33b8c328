/*
 * Pairs a list of property keys with the user they belong to.
 */
package io.agora.agoracore.rte2.cmd.bean;

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo;

import java.util.List;

public class AgoraUserDeletePropertiesEvent {
    public List<String> changedProperties;
    public AgoraBaseUserInfo user;
}
