/*
 * Keeps one group record, fills its name from the tenant's database and posts an insert or delete
 * request for it to the groups_five9 path under Keys.SCC_SERVER_PATH. executeAction is the entry
 * point: action 1 posts a delete at once, while any other value first runs loadGroup and posts the
 * insert only when that query found the row. The tenant must be set beforehand, because the query
 * and the URL both read its domain, partition and name. The delete flag starts false and is raised
 * only when the server replies with reason phrase OK; callers read it through delete().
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

class Group {

	private LoggerI log = Log5jImp.getInstance();

	private long id = 0;
	private String name = "";
	private String description = "";

	private Tenant tenant = null;

	/**
	 * Set to true only after a POST, insert or delete, returns reason phrase OK; nothing in this
	 * class resets it to false.
	 */
	private boolean delete = false;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		// A null argument is ignored, so name keeps its previous value and this setter never makes
		// it null.
		if (name != null) {
			this.name = name;
		}
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final Tenant getTenant() {
		return tenant;
	}

	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	/**
	 * Returns true only when a group row exists for this id within the tenant's domain; a missing
	 * connection, no matching row or any exception all give false.
	 */
	private boolean loadGroup() {
		log.info(" Loading F9 Group information ");
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return false;
		}

		try {
			String lvQuery = "SELECT  name, description FROM user_group ug JOIN domain_user_groups dug ON dug.user_group_fk = ug.id WHERE dug.domain_fk = "
					+ this.getTenant().getDomain_id() + " AND ug.id = " + this.id;
			this.log.info("    [lvQuery %s]", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				// Names of 255 characters or more are cut to their first 254, e.g. a 300-character
				// name is stored as 254 characters, while a 254-character name is kept unchanged.
				if (r.getString("name").length() < 255) {
					this.setName(r.getString("name"));
				} else {
					this.setName(r.getString("name").substring(0, 254));
				}
				return true;
			}
		} catch (Exception e) {
			log.exception(e, "Exception loading f9 profile info");
			return false;
		} finally {
			// Disconnect is called on every path once a connection was obtained, including the
			// early return true.
			odbcAccess.Disconnect();
		}
		return false;

	}

	private void addToSoCoCare() {
		try {
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + this.tenant.getName() + "/groups_five9";

			List<NameValuePair> params = new ArrayList<>(4);
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(this.tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(this.tenant.getDomain_id())));
			params.add(new BasicNameValuePair("name", this.getName()));
			params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));

			HttpResponse res = httpConn.httpPost(url, params, null);

			log.debug("threadId[%s]   Response inserting group for tenant %s: %s",
					Thread.currentThread().getName(), this.tenant.getName(), res);
			// Only the reason phrase is compared, case-insensitively; any other reply leaves
			// delete false and raises no error.
			if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
				this.delete = true;
			}

		} catch (Exception e) {
			log.exception(e, "threadId[%s] Exception in inserting group %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());
		}
	}

	private void deleteGroup() {
		try {
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + this.tenant.getName() + "/groups_five9";

			List<NameValuePair> params = new ArrayList<>(4);
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(this.tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(this.tenant.getDomain_id())));
			// The delete request carries no name, only the ids plus delete=1, and goes to the same
			// URL as the insert.
			params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
			params.add(new BasicNameValuePair("delete", "1"));

			HttpResponse res = httpConn.httpPost(url, params, null);
			this.log.debug("threadId[%s]   Response deleting group: %s ", Thread.currentThread().getName(), res);
			if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
				this.delete = true;
			}

		} catch (Exception e) {
			log.exception(e, "threadId[%s] Exception in deleting group %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());
		}
	}

	/**
	 * Any value other than 1 is treated as add/update; when loadGroup returns false nothing is
	 * posted and delete stays false.
	 */
	void executeAction(int action) {
		if (action == 1) {
			/*
			 * 0 = Add/Update 1= Delete
			 */
			this.deleteGroup();
		} else {
			if (this.loadGroup()) {
				this.addToSoCoCare();
			}
		}
	}

	public boolean delete() {
		return delete;
	}

}
