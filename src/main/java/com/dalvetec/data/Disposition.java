/*
 * Holds one disposition record for a tenant and pushes it to a remote server over HTTP.
 * executeAction picks the path from action: 1 posts a delete request; any other value first runs
 * loadDisposition to read the name from pd_disposition through the tenant's ODBC access, and only
 * if that succeeds posts an insert through addToSoCoCare. Both HTTP paths set the delete flag when
 * the response reason phrase is "OK", so delete() reports whether the last request succeeded.
 * tenant must be set before any of these, since every path dereferences it.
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

/**
 * Disposition information
 */

public class Disposition {

    LoggerI log = Log5jImp.getInstance();

    long id = 0;
    String name = "";
    Tenant tenant = null;

    /**
     * 1 deletes the disposition on SCC, any other value loads and inserts it
     */
    int action = -99;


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
        // A null argument is ignored, so name keeps its previous value (initially the empty
        // string).
        if (name != null) {
            this.name = name;
        }
    }

    public final Tenant getTenant() {
        return tenant;
    }

    public final void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public final int getAction() {
        return action;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    /**
     * Returns true once either HTTP request got an "OK" reason phrase, whichever action ran; it
     * stays false before any request, after a failed one, and after a load that found no row.
     */
    public boolean delete() {
        return delete;
    }

    boolean delete = false;

    public boolean loadDisposition() {

        log.info(" Loading F9 Disposition information ");
        // With no ODBC access the method returns false before any query. This call sits outside
        // the try, so a null tenant throws to the caller instead of being logged.
        ODBCAccess lvODBC = tenant.getVccOdbcAccess();
        if (lvODBC == null) {
            return false;
        }

        ResultSet lvRs;
        String lvQuery;

        try {
            // The row must match both the disposition id and the tenant's partition id, so an id
            // from another partition finds nothing and the method returns false.
            lvQuery = "SELECT name "
                    + "FROM pd_disposition "
                    + "WHERE id = " + id + " "
                    + "AND partition_fk = " + getTenant().getPartition_id();
            log.info("    [lvQuery %s]", lvQuery);

            lvODBC.CreatePrepareStatement(lvQuery);
            lvRs = lvODBC.Select();
            if (lvRs.next()) {

                // Names of 32 characters or more keep only their first 31: a 40-character name
                // becomes characters 0 to 30, while a 31-character name is stored unchanged. A
                // NULL name column throws here and is caught below, giving false.
                if (lvRs.getString("name").length() < 32) {
                    setName(lvRs.getString("name"));
                } else {
                    setName(lvRs.getString("name").substring(0, 31));
                }

            } else {
                // There is no Disposition, error.
                return false;
            }
            // The finally block still disconnects before this value is returned.
            return true;
        } catch (Exception lvException) {
            log.exception(lvException, "Exception loading f9 profile info");
        } finally {
            // Runs on every path once the connection was obtained, including the early return when
            // no row matched.
            lvODBC.Disconnect();
        }

        // Reached only after an exception was caught and logged.
        return false;

    }

    /**
     * Posts the partition id, domain id, name and id as form fields to the tenant's disposition
     * endpoint. Exceptions are logged, not rethrown, so a failed request just leaves the delete
     * flag false.
     */
    public void addToSoCoCare() {

        try {

            log.debug("threadId[%s]   Inserting Disposition %s for tenant %s", Thread.currentThread().getName(), getName(), tenant.getName());

            HTTPConnection httpConn = new HTTPConnection();
            String sccsUrl = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/dispositions_five9";

            List<NameValuePair> postParams = new ArrayList<NameValuePair>(4);
            postParams.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            postParams.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            postParams.add(new BasicNameValuePair("name", this.getName()));
            postParams.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));

            HttpResponse res = httpConn.httpPost(sccsUrl, postParams, null);
            log.debug("threadId[%s]   Response inserting disposition for tenant %s: %s", Thread.currentThread().getName(), tenant.getName(), res);

            // Success is judged by the reason phrase text, not the numeric status code; any phrase
            // other than "OK" (case-insensitive) leaves the flag unchanged.
            String resCode = res.getStatusLine().getReasonPhrase();
            if (resCode.equalsIgnoreCase("OK")) {
                delete = true;
            }
        } catch (Exception ex) {
            log.exception(ex, "threadId[%s] Exception in inserting disposition %s for tenant %s", Thread.currentThread().getName(), getName(), tenant.getName());
        }
    }


    /**
     * Uses the same endpoint as the insert; the request differs by leaving out the name and adding
     * delete=1.
     */
    private void deleteDisposition() {

        log.info(" deleting Disposition on SCC ");

        try {
            log.debug("threadId[%s]   Deleting Disposition %s for tenant %s", Thread.currentThread().getName(), getName(), tenant.getName());

            HTTPConnection httpConn = new HTTPConnection();
            String sccsUrl = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/dispositions_five9";

            List<NameValuePair> postParams = new ArrayList<NameValuePair>(4);
            postParams.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            postParams.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            postParams.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
            postParams.add(new BasicNameValuePair("delete", "1"));

            HttpResponse res = httpConn.httpPost(sccsUrl, postParams, null);
            log.debug("threadId[%s]   Response deleting disposition: %s ", Thread.currentThread().getName(), res);

            String resCode = res.getStatusLine().getReasonPhrase();
            if (resCode.equalsIgnoreCase("OK")) {
                delete = true;
            }
        } catch (Exception ex) {
            log.exception(ex, "threadId[%s] Exception in deleting disposition %s for tenant %s", Thread.currentThread().getName(), getName(), tenant.getName());
        }
    }

    /**
     * Action 1 deletes without reading the database. Any other value, including the default -99,
     * loads first and inserts only when the load returned true.
     */
    public void executeAction() {
        if (action == 1) {
            deleteDisposition();
        } else if (loadDisposition()) {

            addToSoCoCare();
        }
    }


}
