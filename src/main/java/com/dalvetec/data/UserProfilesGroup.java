/*
 * Re-syncs every user of a user profile after a profile-group link changes. executeAction calls
 * loadInformation, which first refills usersList through loadUsersForGroup and then runs
 * User.executeAction(0) for each id. The action value decides which profile id is forced on those
 * users. The tenant and userProfile must be set before executeAction.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class UserProfilesGroup {
	private LoggerI log = Log5jImp.getInstance();

	private long userProfile = -1;
	private long userGroup = -1;
	/**
	 * Starts at 99, which is not below 1, so without setAction users get a forced profile id of
	 * -1.
	 */
	private int action = 99;
	private long time = 0;
	private boolean delete = false;

	private Tenant tenant = null;

	private List<Long> usersList = null;

	public UserProfilesGroup() {
		this.usersList = new ArrayList<Long>();
	}

	public final long getUserProfile() {
		return userProfile;
	}

	public final void setUserProfile(long userProfile) {
		this.userProfile = userProfile;
	}

	public final long getUserGroup() {
		return userGroup;
	}

	public final void setUserGroup(long userGroup) {
		this.userGroup = userGroup;
	}

	public final int getAction() {
		return action;
	}

	public final void setAction(int action) {
		this.action = action;
	}

	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	public final boolean isDelete() {
		return delete;
	}

	public final void setDelete(boolean delete) {
		this.delete = delete;
	}

	public final Tenant getTenant() {
		return tenant;
	}

	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	private void loadInformation() {

		this.log.debug("   [loading UserProfilesGroupInfo]");
		this.log.debug("   [User_Profile %s - Group %s]", this.userProfile, this.userGroup);

		/*
		 * 1 - List all users of this user profile.
		 * 
		 * 2 - Re-sync each of those users.
		 */

		try {
			this.loadUsersForGroup();
			// The catch sits outside this loop, so an exception for one user stops the sync of all
			// remaining users.
			for (Long userid : this.usersList) {
				// loop users from this Profile. We have to update them
				User lvUser = new User();
				this.log.debug("   UserId " + userid);
				lvUser.setId(userid);
				lvUser.setTenant(this.tenant);
				lvUser.setSettings(false);
				// Values below 1 force this.userProfile, e.g. action 0 with userProfile 42 passes
				// 42; 1, 99 or any larger value passes -1.
				if (action < 1) {
					lvUser.setForcedUserProfileId(this.userProfile);
				}else {
					lvUser.setForcedUserProfileId(-1);
				}
				lvUser.executeAction(0);
			}
		} catch (Exception ex) {
			log.exception(ex, "Exception syncing f9 profile users");
		}
	}

	public void executeAction() {
		this.loadInformation();
	}

	private void loadUsersForGroup() {
		this.log.info("");
		this.log.info("     Loading users from group " + this.userGroup);
		this.log.info("");
		
		
		this.log.info("     Loading users from UP " + this.userProfile);
		this.log.info("");
		
		// Clearing first keeps ids from an earlier call out; because it runs before the connection
		// check, a missing connection leaves the list empty and the caller's loop does nothing.
		this.usersList.clear();
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}

		try {
			String lvQuery = "SELECT * FROM user_group_users ugu LEFT JOIN user_cust uc ON uc.id = ugu.user_fk WHERE ugu.user_group_fk = "
					+ this.userGroup + " AND " + " uc.domain_fk = " + this.getTenant().getDomain_id();
			// Selects the ids of users in the tenant's domain whose profile is userProfile.
			lvQuery = "SELECT uc.id AS id FROM user_cust uc WHERE uc.user_profile_fk = "
					+ this.userProfile + " AND " + " uc.domain_fk = " + this.getTenant().getDomain_id();
			this.log.info("     [lvQuery %s]", lvQuery);
			this.log.info("");
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				this.usersList.add(r.getLong("id"));
			}
		} catch (Exception e) {
			log.exception(e, "Exception loading f9 profile info");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
	}

}
