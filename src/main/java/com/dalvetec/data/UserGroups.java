/*
 * Collects the members of one group from the tenant's database and posts them as a single
 * comma-separated list to the user_group_five9 path under Keys.SCC_SERVER_PATH. executeAction runs
 * loadUsersForGroup, which fills users, and then addToSoCoCare, which reads it; the post is
 * skipped only when loading fails. The tenant and groupId must be set first.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class UserGroups {
	private LoggerI log = Log5jImp.getInstance();

	private long groupId = -1;
	private long userId = -1;
	private long time = 0;
	private boolean delete = false;

	private Tenant tenant = null;

	/**
	 * Comma-separated user ids written by loadUsersForGroup and sent as the users parameter; empty
	 * when the group has no members in this domain.
	 */
	private String users = "";

	public final long getGroupId() {
		return groupId;
	}

	public final void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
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

	public final String getUsers() {
		return users;
	}

	public final void setUsers(String users) {
		this.users = users;
	}

	private boolean loadUsersForGroup() {
		this.log.info("");
		this.log.info(" Loading users from group " + this.groupId);
		this.log.info("");
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return false;
		}

		try {
			String res = "";
			String lvQuery = "SELECT * FROM user_group_users ugu LEFT JOIN user_cust uc ON uc.id = ugu.user_fk WHERE ugu.user_group_fk = "
					+ this.groupId + " AND " + " uc.domain_fk = " + this.getTenant().getDomain_id();
			this.log.info("    [lvQuery %s]", lvQuery);
			this.log.info("");
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			// Joins the id column of every row with commas, e.g. rows 12, 15 and 20 give
			// "12,15,20"; no rows leave the empty string.
			while (r.next()) {
				if (res.isEmpty()) {
					res = r.getString("id");
				} else {
					res += "," + r.getString("id");
				}
			}
			this.log.debug("[users: %s]", res);
			this.users = res;
			// An empty result still counts as success, so addToSoCoCare posts an empty users value
			// for a group with no members.
			return true;
		} catch (Exception e) {
			log.exception(e, "Exception loading f9 profile info");
			return false;
		} finally {
			odbcAccess.Disconnect();
		}

	}

	private void addToSoCoCare() {
		try {
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + this.tenant.getName() + "/user_group_five9";

			List<NameValuePair> params = new ArrayList<>(4);
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(this.tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(this.tenant.getDomain_id())));
			params.add(new BasicNameValuePair("five9GroupId", String.valueOf(this.groupId)));
			params.add(new BasicNameValuePair("users", this.users));

			HttpResponse res = httpConn.httpPost(url, params, null);
			// delete becomes true only on reason phrase OK, compared case-insensitively; it can
			// also be set from outside through setDelete.
			if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
				this.log.debug("");
				this.log.debug("Delete = true");
				this.log.debug("");
				this.delete = true;
			}
			this.log.debug("threadId[%s]   Response inserting group %s/users %s: %s",
					Thread.currentThread().getName(), this.groupId, this.users, res);
		} catch (Exception e) {
			log.exception(e, "threadId[%s] Exception in inserting users %s for tenant[%s]",
					Thread.currentThread().getName(), this.users, this.tenant.getName());
		}

	}

	/**
	 * Always returns true, whether loading or posting succeeded; isDelete shows whether the server
	 * accepted the list.
	 */
	boolean executeAction() {
		if (this.loadUsersForGroup()) {
			this.addToSoCoCare();
		}
		return true;
	}

}
