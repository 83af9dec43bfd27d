/*
 * Group record whose groupId is the xUtils db key; equals and hashCode both use groupId and
 * groupName, so two groups are equal only when both fields match, null matching null.
 */
package com.brarolix.chat;

import com.lidroid.xutils.db.annotation.Id;

public class MGroup {
	@Id
	public String groupId;
	public String groupName;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MGroup mGroup = (MGroup) o;

		// Null-safe comparison: a null groupId equals only another null groupId.
		if (groupId != null ? !groupId.equals(mGroup.groupId) : mGroup.groupId != null) return false;
		return !(groupName != null ? !groupName.equals(mGroup.groupName) : mGroup.groupName != null);
	}

	@Override
	public int hashCode() {
		// Null fields add 0 and the 31 multiplier mixes the two hashes, keeping equal groups at
		// equal hash codes.
		int result = groupId != null ? groupId.hashCode() : 0;
		result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
		return result;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
