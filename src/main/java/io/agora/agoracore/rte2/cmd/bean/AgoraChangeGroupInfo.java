/*
 * Plain data holder for one group change: an int action type, a process uuid, per-group change
 * records, accepted user additions and removal progress entries.
 */
package io.agora.agoracore.rte2.cmd.bean;

import java.util.List;

public class AgoraChangeGroupInfo {
    public int actionType;
    public String processUuid;
    public List<AgoraChangeGroup> changeGroups;
    public List<AgoraGroupUser> addAccepted;
    public List<AgoraRemoveProgress> removeProgress;

    public static class AgoraChangeGroup{
        public String groupUuid;
        public List<String> addGroupUuids;
        public List<String> removeGroupUuids;
        public List<String> changeGroupUuids;
        public List<AgoraGroupUser> addUsers;
        public List<AgoraGroupUser> removeUsers;
    }
    /**
     * Declares no fields, so its entries carry no data.
     */
    public static class AgoraRemoveProgress{

    }
}
