/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Groups in the store. A user's groups are those that list the user as a member. */
public class EMGroupManager {
	static EMGroupManager instance = new EMGroupManager();
	private static long lastGroupId = System.currentTimeMillis();
	private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	/** A group owned by the signed-in user with the given members; the description is not kept. */
	public EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean needApprovalRequired)
			throws EaseMobException {
		String owner = Store.signedIn();
		synchronized (Store.class) {
			EMGroup group = new EMGroup(String.valueOf(++lastGroupId), groupName, owner, needApprovalRequired);
			group.members.add(owner);
			for (String member : members) {
				if (!group.members.contains(member)) {
					group.members.add(member);
				}
			}
			Store.groups.put(group.getGroupId(), group);
			return group;
		}
	}

	/** The signed-in user's groups live in the store: there is nothing to load. */
	public void loadAllGroups() {
	}

	public List<EMGroup> getAllGroups() {
		String me = EMChatManager.getInstance().getCurrentUser();
		List<EMGroup> mine = new ArrayList<EMGroup>();
		synchronized (Store.class) {
			for (EMGroup group : Store.groups.values()) {
				if (group.members.contains(me)) {
					mine.add(group);
				}
			}
		}
		return mine;
	}

	/**
	 * Nothing is fetched, unlike the SDK, which asks its server; this only requires a sign-in and
	 * then lists the store's groups.
	 */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		Store.signedIn();
		return getAllGroups();
	}

	public EMGroup getGroup(String groupId) {
		synchronized (Store.class) {
			return Store.groups.get(groupId);
		}
	}

	/** Any group by its id, whether or not the user is in it (a search finds ids of others' groups). */
	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		EMGroup group = getGroup(groupId);
		if (group == null) {
			throw new EaseMobException("no such group: " + groupId);
		}
		return group;
	}

	public void createOrUpdateLocalGroup(EMGroup group) {
		synchronized (Store.class) {
			Store.groups.put(group.getGroupId(), group);
		}
	}

	public void joinGroup(String groupId) throws EaseMobException {
		String me = Store.signedIn();
		EMGroup group = getGroupFromServer(groupId);
		synchronized (Store.class) {
			if (!group.members.contains(me)) {
				group.members.add(me);
			}
		}
	}

	/** Asks the owner of a members-only group to let the signed-in user in. */
	public void applyJoinToGroup(final String groupId, final String reason) throws EaseMobException {
		final String me = Store.signedIn();
		final EMGroup group = getGroupFromServer(groupId);
		tell(group.getOwner(), listener -> listener.onApplicationReceived(groupId, group.getGroupName(), me, reason));
	}

	public void acceptApplication(String username, final String groupId) throws EaseMobException {
		final String me = Store.signedIn();
		final EMGroup group = getGroupFromServer(groupId);
		synchronized (Store.class) {
			if (!group.members.contains(username)) {
				group.members.add(username);
			}
		}
		tell(username, listener -> listener.onApplicationAccept(groupId, group.getGroupName(), me));
	}

	public void declineApplication(String username, final String groupId, final String reason) throws EaseMobException {
		final String me = Store.signedIn();
		final EMGroup group = getGroupFromServer(groupId);
		tell(username, listener -> listener.onApplicationDeclined(groupId, group.getGroupName(), me, reason));
	}

	public void removeUserFromGroup(final String groupId, String username) throws EaseMobException {
		Store.signedIn();
		final EMGroup group = getGroupFromServer(groupId);
		synchronized (Store.class) {
			group.members.remove(username);
		}
		tell(username, listener -> listener.onUserRemoved(groupId, group.getGroupName()));
	}

	public void exitFromGroup(String groupId) throws EaseMobException {
		String me = Store.signedIn();
		EMGroup group = getGroupFromServer(groupId);
		synchronized (Store.class) {
			group.members.remove(me);
		}
	}

	/** Ends the group; its other members are told. */
	public void exitAndDeleteGroup(final String groupId) throws EaseMobException {
		String me = Store.signedIn();
		final EMGroup group = getGroupFromServer(groupId);
		List<String> members;
		synchronized (Store.class) {
			Store.groups.remove(groupId);
			members = new ArrayList<String>(group.members);
		}
		members.remove(me);
		for (String member : members) {
			tell(member, listener -> listener.onGroupDestroy(groupId, group.getGroupName()));
		}
	}

	/** Hands an event to the group listeners that are added when the user is told. */
	static void tell(String username, final Consumer<GroupChangeListener> event) {
		Store.tell(username, () -> {
			for (GroupChangeListener listener : getInstance().listeners) {
				event.accept(listener);
			}
		});
	}
}
