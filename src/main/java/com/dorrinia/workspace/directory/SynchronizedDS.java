package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.Status;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.GreaterThanOrEqualsFilter;

/**
 * Base directory service supporting {@link User} and {@link UserGroup} synchronization.
 * 
 * This class also does the member attribute synchronization. Profile images are
 * stored through the {@link UserPictures} service.
 * 
 */
public abstract class SynchronizedDS extends DirectoryService {
	/**
	 * Main executor for scheduling sync actions.
	 */
	protected ScheduledExecutorService cron;
	/**
	 * Synchronization status.
	 */
	protected Status status = new Status();

	/**
	 * User pictures service used to store synchronized images.
	 */
	protected UserPictures userPictures;

	/**
	 * Constructs new synchronized DS.
	 * @param config Config to use.
	 * @param userPictures User pictures service to use for storing pictures.
	 * @param database Database storage to use.
	 * @throws DirectoryServiceException
	 */
	public SynchronizedDS(DirectoryServiceConfig config, UserPictures userPictures, Database database) throws DirectoryServiceException {
		super(config, database);
		this.userPictures = userPictures;
	}

	/**
	 * Starts synchronized DS. This will initialize the scheduled executor and schedule new sync given
	 * by given {@link DirectoryServiceConfig}.
	 */
	public void start() {
		// spawn only one thread because we don't want to overwrite synchronization on one connector
		// with another on the same connector.
		cron = Executors.newScheduledThreadPool(1);
		// The first run waits one full interval. Use the schedule methods for an immediate sync.
		scheduleCron();
	}
	
	/**
	 * Shutdowns this connector immediatelly, that is, it causes all running synchronizations to terminate.
	 */
	public void shutdown() {
		if (cron != null && !cron.isShutdown()) {
			// This interrupts a running sync. After it, the schedule methods are rejected by the
			// executor until start() creates a new one.
			cron.shutdownNow();
		}
	}
	
	/**
	 * Groups are synchronized before users. The fixed quantum is added before both passes and
	 * credited only after both, so the percentage cannot reach completion early. For example, 10
	 * groups and 50 users give 260 units, and the last 200 are credited here.
	 */
	protected void syncAll(Date lastSyncTime, boolean allowDisableUsers, ProgressCallback callback) throws WorkspaceServerException, DirectoryServiceException {
		LogService.directoryDebugLogger().debug("Synchronizing from {}.", lastSyncTime);
		final int quantum = 200; // fixed amount of work added to the progress status.
		status.addQuantity(quantum);
		if (callback != null) {
			callback.progress(status.getPercentage());
		}
		syncAllGroups(lastSyncTime, callback);
		syncAllUsers(lastSyncTime, allowDisableUsers, callback);
		status.increment(quantum);
		if (callback != null) {
			callback.progress(status.getPercentage());
		}
	}


	/**
	 * Synchronizes all users. Note that this method
	 * doesnt read group memberships from remote directory service which is typically done by
	 * {@link #syncAllGroups(java.util.Date, com.dorrinia.workspace.ProgressCallback)}.
	 *
	 * @param lastSyncTime Date of user's last synchronization. This is used to distinguish users that has changed from those
	 * that have not changed.
	 *
	 * @param callback Progress callback to use.
	 * @throws DirectoryServiceException Thrown if error occurs.
	 */
	protected void syncAllUsers(
			Date lastSyncTime,
			final boolean allowDisableUsers,
			ProgressCallback callback)
			throws DirectoryServiceException {
		
		// load all users imported from a remote directory.
		List<User> users = new UnitOfWork() {
			// Filled inside the transaction. getUsers returns null when start() reports failure.
			List<User> users;
			@Override
			protected void process(Session session) throws Exception {
				Query query = session.getNamedQuery("remoteUsers");
				users = query.list();
			}
			public List<User> getUsers() {
				if (!start()) {
					return null;
				}
				return users;
			}
		}.getUsers();

		// A null cookie requests the first page.
		PagedResultsCookie cookie = null;
		// Pages are fetched while the server returns a cookie with a non-null value. Each page is
		// compared against the local users still left in the list, which the progress counts for
		// that page.
		do {
			status.addQuantity(users.size());
			PagedResult pagedChanges = listChangedUsers(lastSyncTime, cookie);
			cookie = pagedChanges.getCookie();
			List<DirectoryUser> remoteChangedUsers = pagedChanges.getResultList();

			// find intersection between remoteChangedUsers and users.
			Iterator<User> userIterator = users.iterator();
			while (userIterator.hasNext()) {
				final User user = userIterator.next();
				Iterator<DirectoryUser> remoteUsersIterator = remoteChangedUsers.iterator();
				while (remoteUsersIterator.hasNext()) {
					final DirectoryUser remoteUser = remoteUsersIterator.next();
					if (remoteUser == null) {
						continue; // skip null entries.
					}
					if (syncSingleUser(user, remoteUser)) {
						// A matched user leaves the list. It is not compared on later pages and is
						// not disabled below.
						userIterator.remove();
					}
				}
				status.increment(); // a local user was processed.
				if (callback != null) {
					callback.progress(status.getPercentage());
				}
			}
		} while (cookie != null && cookie.getCookie() != null);
		
		// disable users that were not synchronized.
		if (allowDisableUsers) {
			// Users still in the list were not returned by any page. Within this class only
			// schedulefullSync can pass allowDisableUsers = true. Its epoch anchor returns every
			// user that matches the filter, so leftover users no longer match. Incremental runs
			// pass false, because unchanged users are absent from their pages.
			new UnitOfWork() {
				@Override
				protected void process(Session session) throws Exception {
					for (User u : users) {
						// The list was loaded in an earlier session, so each user is merged first.
						// The change is made on the managed copy that this session flushes.
						u = (User) session.merge(u);
						u.setEnabled(false);
					}
				}
			}.start();
		}
		if (callback != null) {
			callback.progress(status.getPercentage());
		}
	}

	/**
	 * Returns false for a pair with different directory UUIDs and when the update unit fails.
	 * Either way the user stays in the list.
	 */
	private boolean syncSingleUser(final User user, final DirectoryUser remoteUser) {
		if (!remoteUser.getDirectoryUuid().equals(user.getDirectoryUuid())) {
			return false;
		}
		// apparently, given users matched, so
		// synchronized them (no group synchronization).
		return new UnitOfWork() {
			private long userId;
			private String principalName;
			
			@Override
			protected void process(Session session) throws Exception {
				User usr = (User) session.merge(user);
				userUpdateHook(usr, remoteUser);
				
				// Id and name are copied into fields so postprocess can use them outside process.
				userId = usr.getId();
				principalName = user.getPrincipalName();
			}

			@Override
			protected void onError(Exception ex) {
				LogService.mainLogger().warn(String.format("User %s with id=%d cannot be synchronized, so it was skipped.", user.getName(), user.getId()), ex);
			}

			@Override
			protected void postprocess() {
				LogService.directoryDebugLogger().debug("User {} with id={} was synchronized.", principalName, userId);
				syncImage(userId, principalName, remoteUser);
			}
		}.start();
	}
	
	/**
	 * A missing photo leaves the stored picture unchanged. An IOException is logged and not
	 * rethrown, so one picture cannot abort the whole sync.
	 */
	private void syncImage(long userId, String principalName, DirectoryUserBase directoryUserBase) {
		byte[] photoBytes = directoryUserBase.getPhoto();
		if (photoBytes == null) {
			return;
		}
		try {
			LogService.directoryDebugLogger().debug("Synchronizing image for {} with id={}.", principalName, userId);
			userPictures.saveNewPicture(userId, null, photoBytes.length, new ByteArrayInputStream(photoBytes));
		} catch (IOException ex) {
			LogService.mainLogger().error(String.format("Server could not download profile image for user %s [id=%d].", 
					principalName, userId), ex);
		}
	}
	
	/**
	 * Subclasses may extend the mapping. It runs inside the unit of work on the merged user, so
	 * its changes are flushed with the update.
	 */
	protected void userUpdateHook(User user, DirectoryUser remoteUser) throws DirectoryServiceException {
		user.updateFromDirectory(remoteUser);
	}

	/**
	 * Synchronizes all user groups. This method, unlike {@link #syncAllUsers(java.util.Date, boolean, com.dorrinia.workspace.ProgressCallback) }
	 * also synchronizes group members.
	 * @param lastSyncTime Last sync time.
	 * @param callback Progress callback to use.
	 * @throws DirectoryServiceException Thrown if communication with directory service fails.
	 */
	protected void syncAllGroups(Date lastSyncTime, final ProgressCallback callback) throws DirectoryServiceException {
		// constrain groups to imported.
		List<UserGroup> importedGroups = new UnitOfWork() {
			private List<UserGroup> importedGroups;
			@Override
			protected void process(Session session) throws Exception {
				Criteria query = session.createCriteria(UserGroup.class);
				// A non-null domainName marks an imported group, the same test used in syncBase
				// and syncGroupMembers.
				query.add(Restrictions.isNotNull("domainName"));
				importedGroups = query.list();
			}
			private List<UserGroup> getGroups() {
				if (!start()) {
					return null;
				}
				return importedGroups;
			}
		}.getGroups();

		PagedResultsCookie cookie = null;
		do {
			// Each page is compared against the groups still left in the list.
			status.addQuantity(importedGroups.size());
			PagedResult pagedChangedGroups = listChangedGroups(lastSyncTime, cookie);
			cookie = pagedChangedGroups.getCookie();
			List<DirectoryGroup> changedGroups = pagedChangedGroups.getResultList();
			Iterator<UserGroup> groupIterator = importedGroups.iterator();
			while (groupIterator.hasNext()) {
				UserGroup ug = groupIterator.next();
				// try to find this group on directory service.
				Iterator<DirectoryGroup> changedIterator = changedGroups.iterator();
				// synchronize local group.
				boolean found = false;
				while (changedIterator.hasNext()) {
					DirectoryGroup dg = changedIterator.next();
					if (dg != null && syncSingleGroup(ug, dg)) {
						// The matched directory group is removed from the page so that no other
						// local group can match it.
						changedIterator.remove();
						found = true;
						break;
					}
				}
				// A matched group leaves the list, so it is not compared on later pages.
				if (found) {
					groupIterator.remove();
				}
				status.increment(); // group was processed.
				if (callback != null) {
					callback.progress(status.getPercentage());
				}
			}
		} while (cookie != null && cookie.getCookie() != null);

		if (callback != null) {
			callback.progress(status.getPercentage());
		}
	}

	private boolean syncSingleGroup(final UserGroup userGroup, final DirectoryGroup directoryGroup) {
		if (!directoryGroup.getDirectoryUuid().equals(userGroup.getDirectoryUuid())) {
			return false;
		}
		// so synchronize the updated group.
		return new UnitOfWork() {
			private long groupId;
			private String groupName;
			
			@Override
			protected void process(Session session) throws Exception {
				// merge the group into this session.
				UserGroup group = (UserGroup) session.merge(userGroup);
				group.updateFromDirectory(directoryGroup);
				// Member sync runs in the same transaction as the merged group, so changes to its
				// managed member set are flushed together.
				syncGroupMembers(group);
				groupId = group.getId();
				groupName = group.getGroupName();
			}
			@Override
			protected void onError(Exception ex) {
				LogService.mainLogger().warn(String.format(
						"User group %s with id= %d couod not be synchronized, so it was skipped. ",
						userGroup.getName(), userGroup.getId()), ex);
			}

			@Override
			protected void postprocess() {
				LogService.directoryDebugLogger().debug("Group {} with id={} was synchronized.", 
						groupName, groupId);
				syncImage(groupId, groupName, directoryGroup);
			}
		}.start();
	}

	/**
	 * Synchronizes single user and its group memberships from directory service.
	 *
	 * @param user User to synchronize. This user must have set directory UUID in {@link User#getDirectoryUuid() }.
	 * @throws DirectoryServiceException Thrown if directory service fails.
	 */
	public void syncUser(User user) throws DirectoryServiceException {
		// If no directory entry is found, nothing is changed; the user is not disabled. This
		// method opens no transaction itself.
		DirectoryUser remoteUser = findUserByUuid(user.getDirectoryUuid(), true);
		if (remoteUser != null) {
			user.updateFromDirectory(remoteUser);
			syncBase(user, userMemberOfUuids(remoteUser));
			syncImage(user.getId(), user.getPrincipalName(), remoteUser);
		}
	}
	/**
	 * Synchronize single group and its members from directory service.
	 * @param group Group to synchronize.
	 * @throws DirectoryServiceException
	 */
	public void syncGroup(UserGroup group) throws DirectoryServiceException {
		DirectoryGroup remoteGroup = findGroupByUuid(group.getDirectoryUuid(), true);
		if (remoteGroup != null) {
			group.updateFromDirectory(remoteGroup);
			syncBase(group, groupMemberOfUuids(remoteGroup));
			syncGroupMembers(group);
			syncImage(group.getId(), group.getGroupName(), remoteGroup);
		}
	}

	/**
	 * remoteGroupsUuids is modified in place; base's memberOf set is read through a copy. After the
	 * first loop only unmatched UUIDs remain in remoteGroupsUuids.
	 */
	protected void syncBase(UserBase base, Collection<String> remoteGroupsUuids) throws DirectoryServiceException {
			// The first loop drops from remoteGroupsUuids and the copy the groups found on the remote system.
			// The second loop removes base from local groups that were not found remotely.
			// The third loop adds base to imported groups that are remaining in remoteGroupsUuids.

			Set<UserGroup> localBase = new HashSet<UserGroup>(base.getMemberOf());
			Iterator<String> remoteGroupsUuidsIterator = remoteGroupsUuids.iterator();
			while (remoteGroupsUuidsIterator.hasNext()) { // this loop removes all local groups that has been found on remote system.
				String remoteGroupUuid = remoteGroupsUuidsIterator.next();
				Iterator<UserGroup> localGroupsIterator = localBase.iterator();
				while (localGroupsIterator.hasNext()) {
					UserGroup localGroup = localGroupsIterator.next();
					if (localGroup.getDomainName() == null) {
						localGroupsIterator.remove();
						// A group with a null domainName is dropped from localBase, so it is
						// neither matched nor edited by the second loop.
						continue; // avoid situations, when privatized group accidentaly stays member of remote groups.
					}
					if (remoteGroupUuid.equals(localGroup.getDirectoryUuid())) {
						remoteGroupsUuidsIterator.remove();
						localGroupsIterator.remove();
						// Each remote UUID matches at most one local group.
						break; // remoteGroupUuid was already used to increase synchronization speed.
					}
				}
			}
			// localBase now contains all groups that has not been found on the remote system.
			for (UserGroup g : localBase) {
				g.getMembers().remove(base);
				String message = String.format("Member %s removed from group %s", base.getFullName(), g.getName());
				LogService.configLogger().info(message);
				LogService.directoryDebugLogger().debug(message);
			}

			// loop over remaining remote groups and check if matching sibling groups was imported.
			List<UserBase> importedSiblings = DirectoryUserBase.getImportedSiblings(remoteGroupsUuids);
			// Only siblings that are groups get base as a member. Other kinds returned for the
			// leftover UUIDs are ignored.
			for (UserBase sibling : importedSiblings) {
				if (sibling instanceof UserGroup) {
					// if this group was imported, add this member to this group.
					((UserGroup)sibling).getMembers().add(base);
					String message = String.format("New member %s added to group %s", base.getFullName(),
							((UserGroup) sibling).getName());
					LogService.configLogger().info(message);
					LogService.directoryDebugLogger().debug(message);
				}
			}
	}
	/**
	 * Synchronizes members of given group against directory service if group has
	 * defined directory UUID.
	 * @param group Group to fetch all members of.
	 * @throws DirectoryServiceException Thrown if directory service failed.
	 */
	protected void syncGroupMembers(UserGroup group) throws DirectoryServiceException {
		Set<UserBase> managedMembers = group.getMembers(); // managed members automatically detect changes and marks object as dirty.
		// This copy is used to find stale members. The managed set changes only through add and
		// the final removeAll.
		List<UserBase> localMembers = new ArrayList<UserBase>(managedMembers);
		// A fresh list built by membersUuids, so entries can be removed through its iterator.
		// Every path below removes the current UUID, so the list is empty after the loop.
		List<String> remoteMembersUuids = membersUuids(group.getDirectoryUuid());
		Iterator<String> remoteIterator = remoteMembersUuids.iterator();
		while (remoteIterator.hasNext()) {
			String remoteMemberUuid = remoteIterator.next();
			if (remoteMemberUuid == null) {
				remoteIterator.remove();
				continue; // possibly erroneous directory entry.
			}
			boolean contains = false;
			Iterator<UserBase> localIterator = localMembers.iterator();
			while (localIterator.hasNext()) { // NOTE: this is a very ineficient algorithm for large scales, i.e. if group have thousands members.
				// try to bind to remote global group.
				UserBase localMember = localIterator.next();
				// A member with a null domainName never matches. It stays in localMembers and is
				// removed from the group at the end.
				if (localMember.getDomainName() != null && remoteMemberUuid.equals(localMember.getDirectoryUuid())) {
					contains = true;
					localIterator.remove();
					remoteIterator.remove();
					break;
				}
			}
			if (!contains) {
				// check if given member was not imported.
				UserBase alreadyImported = DirectoryUserBase.getImportedSibling(remoteMemberUuid);
				if (alreadyImported != null) {
					// this member was imported, add it to this group.
					managedMembers.add(alreadyImported);
					String message = String.format("New member %s added to group %s", alreadyImported.getFullName(),
							group.getName());
					LogService.configLogger().info(message);
					LogService.directoryDebugLogger().debug(message);
				}
				remoteIterator.remove();
			}
		}
		// localMembers now contains all members that were not found on remote directory service.
		// so remove them.
		managedMembers.removeAll(localMembers);
		for (UserBase removed : localMembers) {
			String message = String.format("Member %s removed from group %s", removed.getFullName(), group.getName());
			LogService.configLogger().info(message);
			LogService.directoryDebugLogger().debug(message);
		}
	}

	/**
	 * Fetches all members UUIDs of given group.
	 * @param directoryUuid Directory UUID of group to fetch.
	 * @return Members of given group.
	 */
	protected List<String> membersUuids(String directoryUuid) {
		// Group members come first, then user members. Duplicates are kept.
		List<String> base = new ArrayList<String>();
		base.addAll(groupMembersUuids(directoryUuid));
		base.addAll(userMembersUuids(directoryUuid));
		return base;
	}

	protected PagedResult listChangedGroups(Date lastSyncTime, PagedResultsCookie cookie) {
		return ldapTemplate.search(getGroupsSearchBase(), getChangedGroupsFilter(lastSyncTime).encode(), null, EXTENDED_CONTROLS, GROUPS_CONTEXT_MAPPER, cookie);
	}

	/**
	 * List all changed users from given anchor and given paged result.
	 * 
	 * @param lastSyncTime Sync time anchor.
	 * @param cookie Current cookie.
	 * @return Paged result.
	 */
	protected PagedResult listChangedUsers(Date lastSyncTime, PagedResultsCookie cookie) {
		return ldapTemplate.search(
				getUsersSearchBase(), 
				getChangedUsersFilter(lastSyncTime).encode(), 
				null, 
				EXTENDED_CONTROLS, 
				USER_CONTEXT_MAPPER, 
				cookie);
	}
	/**
	 * Constraint the list of changed groups from time given by last sync time.
	 * Note that groups will be further filtered by {@link #getGroupSearchFilter() }.
	 * @param lastSyncTime Start date of synchronization.
	 * @return Filter for groups.
	 * @see #getGroupSearchFilter()
	 */
	protected Filter getChangedGroupsFilter(Date lastSyncTime) {
		// The comparison is inclusive, so an entry modified exactly at the anchor is fetched again
		// rather than missed. An epoch anchor matches every group.
		return new AndFilter().and(getGroupSearchFilter()).and(new GreaterThanOrEqualsFilter("modifyTimeStamp", formatGeneralizedTime(lastSyncTime)));
	}

	/**
	 * Constraint the list of changed users from time anchor given by
	 * lastSyncTime parameter. Note that returned filter will be intersected
	 * with {@link #getUserSearchFilter() } to get final list of changed users.
	 * 
	 * @param lastSyncTime Sync time anchor.
	 * @return Filter that only fetch changed users.
	 * @see #getUserSearchFilter()
	 */
	protected Filter getChangedUsersFilter(Date lastSyncTime) {
		return new AndFilter().and(getUserSearchFilter()).and(new GreaterThanOrEqualsFilter("modifyTimeStamp", formatGeneralizedTime(lastSyncTime)));
	}

	private void scheduleCron() {
		// The interval is in seconds. The fixed delay is measured from the end of the previous
		// run, and the pool has one thread, so scheduled runs never overlap.
		final long INTERVAL = config.getSyncInterval();
		cron.scheduleWithFixedDelay(new SyncAction(this), INTERVAL, INTERVAL, TimeUnit.SECONDS);
	}
	
	/**
	 * Schedules new incremental synchronization task.
	 */
	public void scheduleIncrementalSync() {
		// This goes to the same single-thread executor, so it waits behind a running sync instead
		// of running at the same time.
		cron.submit(new SyncAction(this));
	}
	
	/**
	 * Schedules new full synchronization task.
	 * @param allowDisableUsers Can this operation disables some users?
	 * @param callback Progress callback to use during the action.
	 */
	public void schedulefullSync(boolean allowDisableUsers, ProgressCallback callback) {
		cron.submit(new SyncAction(true, this, allowDisableUsers, callback));
	}

	/**
	 * Gets current synchronization status.
	 * @return Status.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Returns UUIDs of all groups that contain the given user.
	 * @param user User to fetch all parent groups.
	 * @return Parent groups.
	 */
	public abstract Collection<String> userMemberOfUuids(DirectoryUser user);
	public abstract Collection<String> groupMemberOfUuids(DirectoryGroup group) throws DirectoryServiceException;
	protected abstract Collection<String> userMembersUuids(String directoryUuid);
	protected abstract Collection<String> groupMembersUuids(String directoryUuid);


	/**
	 * Every session opened for synchronization enables both filters, so all queries here see the
	 * same restricted set of entities.
	 */
	private class UnitOfWork extends TransactionUnit {
		@Override
		protected Transaction startTransaction(Session session) {
			Transaction t = super.startTransaction(session);
			// use filters to maintain consistent state of entities.
			session.enableFilter("visibleItems");
			session.enableFilter("notDeletedObjects");
			return t;
		}
	}
	
}
