/*
 * For one user profile, re-syncs every user holding it and then sends each of those users the
 * groups attached to the profile. executeAction runs in a fixed order: loadProfileUsers fills
 * usersList, updateProfileUsers calls User.executeAction(0) for each id, loadProfileGroups fills
 * groupsList, and updateProfileGroups hands every group id to each user. Both update steps read
 * usersList, so it has to be loaded first. The tenant and id must be set before executeAction.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to manage changes in User_Profile table from Five9.
 */

class UserProfiles {
	private LoggerI log = Log5jImp.getInstance();

	private Tenant tenant = null;

	private long id = 0;

	/**
	 * Appended to by loadProfileUsers and only read by the two update methods.
	 */
	private List<Long> usersList = null;

	/**
	 * Keyed by group id, so a group returned on several rows is stored once.
	 */
	private Map<Long , String> groupsList = null;

	public UserProfiles() {
		this.usersList = new ArrayList<Long>();
		this.groupsList = new HashMap<Long , String>();
	}

	public final Tenant getTenant() {
		return tenant;
	}

	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public Map<Long , String> getGroupsList() {
		return groupsList;
	}

	public void setGroupsList(Map<Long , String> groupsList) {
		this.groupsList = groupsList;
	}

	public final List<Long> getUsersList() {
		return usersList;
	}

	public final void setUsersList(List<Long> usersList) {
		this.usersList = usersList;
	}

	private void loadProfileUsers() {
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}

		try {
			String lvQuery = "SELECT * FROM user_cust WHERE domain_fk = " + this.tenant.getDomain_id()
					+ " AND user_profile_fk = " + this.id;
			this.log.info("    [lvQuery %s]", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				long userId = r.getLong("id");
				// Skips id 0, which getLong also returns for a SQL NULL.
				if (userId != 0) {
					this.usersList.add(userId);
				}
			}
		} catch (Exception e) {
			log.exception(e, "Exception loading f9 profile users info");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
	}

	private void loadProfileGroups() {
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}
		this.log.debug("Loading GROUPS for this USER PROFILE");

		try {
			// The join yields one row per user-and-group pair, e.g. 3 users and 2 groups give 6
			// rows, which the map reduces to 2 entries.
			String lvQuery = "SELECT user_group.name AS groupName, user_group.id AS groupId FROM user_cust u  inner join user_profile_user_groups on u.user_profile_fk=user_profile_user_groups.user_profile_fk  inner join user_group on user_group.id=user_profile_user_groups.user_group_fk WHERE u.domain_fk = "
					+ this.tenant.getDomain_id() + " AND u.user_profile_fk = " + this.id;
			this.log.info("    [lvQuery %s]", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				String groupName = r.getString("groupName");
				Long groupId = r.getLong("groupId");
				// Rows with a null group name are dropped, so such a group is never sent.
				if (groupName != null) {
					this.groupsList.put(groupId,groupName);
				}
			}
		} catch (Exception e) {
			log.exception(e, "Exception loading f9 profile groups info");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
	}

	private void updateProfileGroups() {
		// With no users this step does nothing, even when the profile has groups.
		if (this.usersList.isEmpty()) {
			return;
		}
		this.log.debug("  Total users with UserProfile to update " + this.usersList.size());
		this.log.debug("  Total groups in this userProfile " + this.groupsList.size());

		try {
			// One exception ends the whole loop, so users after the failing one get no group
			// update.
			for (Long userid : this.usersList) {
				// loop users from this Profile. We have to update them
				this.log.debug("     userId " + userid);
				User lvUser = new User();
				lvUser.setId(userid);
				lvUser.setTenant(this.tenant);
				for (Map.Entry<Long, String> entry : this.groupsList.entrySet()) {
					Long lvUProfileGroupId = entry.getKey();
					this.log.debug(" group %s", lvUProfileGroupId);
					lvUser.addGroup(lvUProfileGroupId);
				}
				// Called once per user, after all group ids have been added, not once per group.
				lvUser.addUserProfileGroupToSoCoCare();
			}
		} catch (Exception ex) {
			log.exception(ex, "Exception updating f9 profile groups");
		}
	}

	private void updateProfileUsers() {
		if (this.usersList.isEmpty()) {
			return;
		}
		this.log.debug("  Total users with UserProfile to update " + this.usersList.size());

		for (Long userid : this.usersList) {
			// loop users from this Profile. We have to update them
			User lvUser = new User();
			this.log.debug("    UserId " + userid);
			lvUser.setId(userid);
			lvUser.setTenant(this.tenant);
			lvUser.setSettings(false);
			lvUser.executeAction(0);
		}
	}

	public void executeAction() {
		this.loadProfileUsers();
		this.updateProfileUsers();
		
		this.loadProfileGroups();
		this.updateProfileGroups();	
	}

}
