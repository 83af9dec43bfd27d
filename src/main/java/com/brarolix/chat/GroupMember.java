/*
 * Group member record whose userId is the xUtils db key and the only field that equals compares.
 */
package com.brarolix.chat;

import com.lidroid.xutils.db.annotation.Id;

public class GroupMember {
    @Id
    public String userId;
    public String userName;
    public String userType;
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof GroupMember) {
            GroupMember other = (GroupMember) o;
            // Members with the same userId compare equal even if name or type differ; this
            // member's userId must be non-null.
            return userId.equals(other.userId);
        } else {
            return false;
        }
    }
}
