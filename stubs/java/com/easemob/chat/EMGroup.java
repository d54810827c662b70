/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** A public group; its members include the owner. Membership changes under the store's lock. */
public class EMGroup {
	private final String groupId;
	private final String groupName;
	private final String owner;
	private final boolean membersOnly;
	final List<String> members = new ArrayList<String>();

	EMGroup(String groupId, String groupName, String owner, boolean membersOnly) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.owner = owner;
		this.membersOnly = membersOnly;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getOwner() {
		return owner;
	}

	public List<String> getMembers() {
		synchronized (Store.class) {
			return new ArrayList<String>(members);
		}
	}

	/** Joining takes an application that the owner accepts. */
	public boolean isMembersOnly() {
		return membersOnly;
	}
}
