/*
 * Does for one profile what Group does for a group: executeAction(1) posts a delete, and any other
 * value runs loadProfile against the pd_campaign table and then addToSoCoCare. Both requests go to
 * the profiles_five9 path under Keys.SCC_SERVER_PATH as a JSON object built from this profile's id
 * and the tenant's id, partition and domain. The tenant must be set before executeAction, since
 * loadProfile reads it without a null check. The delete flag is raised only on a reply whose
 * reason phrase is OK.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class Profile {

	private LoggerI log = Log5jImp.getInstance();

	private long id = 0;
	private String name = "";

	private Tenant tenant = null;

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
		this.name = name;
	}

	public final Tenant getTenant() {
		return tenant;
	}

	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public boolean delete() {
		return delete;
	}

	/**
	 * Returns true only when a row matches this id and the tenant's domain; no connection, no row
	 * or an exception return false, and Disconnect runs in finally once the connection was
	 * obtained.
	 */
	private boolean loadProfile() {
		log.info(" Loading F9 Profile information ");
		ODBCAccess odbcAccess = this.tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return false;
		}

		try {
			String lvQuery = "SELECT name FROM pd_campaign WHERE id = " + this.id + " AND domain_fk = " + this.getTenant().getDomain_id();
			this.log.info("    [lvQuery %s]", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				// Same cut as in Group: a name of 255 or more characters keeps only its first 254.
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
			odbcAccess.Disconnect();
		}
		return false;

	}

	private void addToSoCoCare() {
		log.info(" Adding Profile to SCC ");
		try {
			
			// Returns before any request when no tenant is set, so delete stays false.
			if(tenant==null) {
				return;
			}
			
			log.debug("threadId[%s] - inserting profile %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());

			
			// Holds the calling thread for two seconds before each insert; an interrupt jumps to
			// the catch block and no request is sent.
			Thread.sleep(2000);
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + this.tenant.getName() + "/profiles_five9";

			// The insert body also carries the name and the tenant's isFreedom value, which the
			// delete body leaves out.
			JSONObject data = new JSONObject();
			data.put("name", this.getName());
			data.put("tenantId", this.tenant.getId());
			data.put("five9ProfileId", this.getId());
			data.put("five9partitionId", this.tenant.getPartition_id());
			data.put("five9domainId", this.tenant.getDomain_id());
			data.put("isFreedom", this.tenant.isFreedom());
			
			HttpResponse res = httpConn.httpPost(url, null, data);

			log.debug("threadId[%s] - Response inserting profile: %s",
					Thread.currentThread().getName(), res);
			if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
				this.delete = true;
			}

		} catch (Exception e) {
			log.exception(e, "threadId[%s] Exception in inserting profile %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());
		}
		log.debug("");
	}

	private void deleteProfile() {
		try {

			if(tenant==null) {
				return;
			}
			
			log.debug("threadId[%s]  deleting profile %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());

			
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + this.tenant.getName() + "/profiles_five9";

			JSONObject data = new JSONObject();
			// delete is sent as the number 1 inside the JSON body rather than as a separate
			// parameter.
			data.put("delete", 1);
			data.put("tenantId", this.tenant.getId());
			data.put("five9ProfileId", this.getId());
			data.put("five9partitionId", this.tenant.getPartition_id());
			data.put("five9domainId", this.tenant.getDomain_id());
			
			HttpResponse res = httpConn.httpPost(url, null, data);

			this.log.debug("threadId[%s]  Response deleting profile: %s",
					Thread.currentThread().getName(), res);
			if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
				this.delete = true;
			}

		} catch (Exception e) {
			log.exception(e, "threadId[%s] Exception in deleting profile %s for tenant %s",
					Thread.currentThread().getName(), this.getName(), this.tenant.getName());
		}
	}

	void executeAction(int action) {
		if (action == 1) {
			/*
			 * 0 = Add/Update 1= Delete
			 */
			this.deleteProfile();
		} else {
			if (this.loadProfile()) {
				this.addToSoCoCare();
			}
		}
	}

}
