/*
 * Plain record of one user moving between groups, with an int reason code.
 */
package io.agora.agoracore.rte2.cmd.bean;

public class AgoraGroupUser {
    public String userUuid;
    public int reason;
    public String fromGroupUuid;
    public String toGroupUuid;

    @Override
    public String toString() {
        // Prints all four fields, and a null uuid shows as the text null inside the quotes.
        return "AgoraGroupUser{" +
                "userUuid='" + userUuid + '\'' +
                ", reason=" + reason +
                ", fromGroupUuid='" + fromGroupUuid + '\'' +
                ", toGroupUuid='" + toGroupUuid + '\'' +
                '}';
    }
}
