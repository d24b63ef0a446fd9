/*
 * Walks the tenants listed in the main database and, for each, connects to that tenant's own
 * database to find the users to sync, logging their details and the tracking-table cleanup
 * statements instead of executing them. The constructor opens the main connection and records its
 * catalog name, which later queries use to reach main-database tables from a tenant connection.
 * sync reads TENANTS_QUERY, wraps each row in the inner Tenant class and calls loadUsersForTenant.
 * That method chooses a full or incremental user sync depending on change tracking, then dumps the
 * tracking table and logs sample lookup queries. main builds an instance from arguments or
 * defaults, runs sync and closes the main connection.
 */
package com.dalvetec.utils;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;

public class Five9AlexSync {
    LoggerI log = Log5jImp.getInstance();

    public String main_db_dsn;
    public String main_db_user;
    public String main_db_password;

    /**
     * Opened by the constructor and used by sync; the caller closes it, as main does after sync.
     */
    public Connection main_db_conn = null;
    /**
     * Catalog of the main connection, used as a schema prefix for user_main and role in the user
     * queries.
     */
    public String main_db_name = null;

    /**
     * Local holder for one tenant row, separate from com.dalvetec.data.Tenant.
     */
    class Tenant {

        public long account_fk;
        public long partition_fk;
        public long domain_fk;
        public String domain_name;

        public Tenant(long account_fk, long partition_fk, long domain_fk, String domain_name){
            this.account_fk = account_fk;
            this.partition_fk = partition_fk;
            this.domain_fk = domain_fk;
            this.domain_name = domain_name;
        }

        public long getAccountId() {
             return account_fk;
        }

        public long getPartitionId() {
             return partition_fk;
        }

        public long getDomainId() {
             return domain_fk;
        }

        public String getDomainName() {
             return domain_name;
        }
    }


    public Five9AlexSync (String dsn, String user, String password)
            throws Exception
    {
        main_db_dsn = dsn;
        main_db_user = user;
        main_db_password = password;
        // The same user and password are reused later to open every tenant connection.
        main_db_conn = DriverManager.getConnection(dsn, user, password);
        main_db_name = main_db_conn.getCatalog();
    }

    /**
     * The WHERE clause keeps rows whose extents.flags has any of bits 41, 42 or 43 set, since 7 <<
     * 41 is a three-bit mask. The inner join through partition_domains gives one row per partition
     * and domain pair, and the left joins leave the host, port and email NULL when no match
     * exists.
     */
    static final String TENANTS_QUERY = "SELECT " +
                "db_server.host as db_server_host, db_server.port as db_server_port," +
                " p.db_name," +
                " p.id as partition_fk, p.account_fk," +
                " domain.id as domain_fk, domain.name as domain_name," +
                "contact.email " +
                " FROM tenant p " +
                "     inner join account on p.account_fk=account.id " +
                "     inner join extents on extents.account_fk=account.id " +
                "   inner join partition_domains on partition_domains.partition_fk=p.id " +
                "   inner join domain on partition_domains.domain_fk=domain.id " +
                "   left join contact on contact.id=account.contact_fk " +
                "   left join domain_host on domain.domain_host_fk=domain_host.id " +
                "   left join data_source on data_source.name=p.ds_name " +
                "   left join db_server on data_source.primary_db_server_fk=db_server.id " +
                "   WHERE extents.flags & ( 7 << 41) > 0 ";

    public void sync ()
            throws Exception
    {
        String lvQuery = TENANTS_QUERY;
        log.debug(lvQuery);
        // This statement and its result set stay open for the whole loop, while each iteration
        // opens and closes its own tenant connection.
        Statement st = main_db_conn.createStatement();
        ResultSet rs = st.executeQuery(lvQuery);
        // For each tenant
        while(rs.next()){
            log.debug("domain_fk=" + rs.getLong("domain_fk") +
                    ", domain_name=" + rs.getString("domain_name") +
                    ", db_server_host=" + rs.getString("db_server_host") +
                    ", db_server_port=" + rs.getInt("db_server_port") +
                    ", db_name=" + rs.getString("db_name") +
                    ", email="+rs.getString("email"));

            Tenant tenant = new Tenant(
                    rs.getLong("account_fk"),
                    rs.getLong("partition_fk"),
                    rs.getLong("domain_fk"),
                    rs.getString("domain_name") );

            // When db_server was not matched, getString returns null for the host and getInt
            // returns 0 for the port, which makes loadUsersForTenant fall back to the main DSN.
            this.loadUsersForTenant(tenant,
                    rs.getString("db_server_host"),
                    rs.getInt("db_server_port"),
                    rs.getString("db_name") );
        }
        rs.close();
        st.close();
    }

    public void loadUsersForTenant(Tenant tenant, String db_server_host, int db_server_port, String db_name) {

        long domain_fk = tenant.getDomainId();
        String domain_name = tenant.getDomainName();

        log.debug("loadUsersForTenant(" + domain_fk +
                ", " + domain_name +
                ", " + db_server_host  +
                ", " + db_server_port +
                ", " + db_name +
                ") entering." );

        Connection conn = null;
        try {
            // get db connection to tenant
            String dsn = null;
            // If the host, port or database name is missing (port 0 is how getInt reports SQL
            // NULL), the tenant's data is read through the main DSN instead.
            if(db_server_host != null && db_server_port != 0 && db_name != null){
                dsn = "jdbc:mysql://" + db_server_host + ":" + db_server_port + "/" + db_name;
            }else {
                dsn = main_db_dsn;
            }
            conn = DriverManager.getConnection(dsn, main_db_user, main_db_password);

            int user_cust_table_fk = 0;

            Statement st = conn.createStatement();
            // Only checks that the table exists; the flag is kept so the tracking dump further
            // down is skipped when the table is absent.
            ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'scc_tracking_tables'");
            boolean tracking_tables = rs.next();
            if(tracking_tables){
                rs.close();
                // If the tracking table exists but has no user_cust row, user_cust_table_fk stays
                // 0 and the full sync runs, the same as when the table is absent.
                rs = st.executeQuery("select id from scc_tracking_tables where table_name='user_cust'");
                if(rs.next()){
                    user_cust_table_fk = rs.getInt(1);
                }
            } // if there is no scc_tracking_tables, user_cust is not tracked in scc_tracking. Perform full sync.
            rs.close();


            // Get user list

            String lvQuery = "SELECT u.id as user_fk, " +
                    "    u.name as user_name, " +
                    "    u.partition_fk, " +
                    "    user_cust.email as email, " +
                    "    ur.role_fk as role, " +
                    "    role.name as role_name, " +
                    "    scc_user_settings.max_chats as mc, " +
                    "    scc_user_settings.max_emails as me, " +
                    "    scc_user_settings.max_socials as ms " +
                    "    FROM user_cust " +
                    "    INNER JOIN " + main_db_name + ".user_main u ON user_cust.id=u.id " +
                    "    LEFT JOIN scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk " +
                    " " +
                    "    LEFT JOIN  user_roles ur  ON ur.user_fk = u.id " +
                    "    LEFT JOIN  " + main_db_name + ".role on role.id=ur.role_fk " +
                    "  WHERE user_cust.domain_fk= " + domain_fk;


            // In full sync lvQuery is left unchanged and returns every user of the domain.
            if(user_cust_table_fk == 0){
                log.info("user_cust is NOT tracked in scc_tracking, performing full sync");
            }else{
                log.info("user_cust is in scc_tracking, performing incremental sync in two stages");

                ArrayList<Long> users_ids_deleted = new ArrayList<Long>();
                ArrayList<Long> users_ids_updated = new ArrayList<Long>();


                // lock and read list of new objects
                try {
                    // SELECT ... FOR UPDATE inside BEGIN locks the tracking rows it reads until
                    // COMMIT. Setting their ts to 0 marks them as read in this pass, and the
                    // DELETE statements logged later include AND ts=0, so they match only rows
                    // that still carry this mark.
                    st.executeUpdate("BEGIN");
                    ResultSet rs_for_update = st.executeQuery("SELECT object_fk, deleted FROM scc_tracking WHERE table_fk=" + user_cust_table_fk + " FOR UPDATE");
                    while(rs_for_update.next()) {
                        // Only deleted = 1 counts as a deletion; any other value puts the id in
                        // the update list.
                        if(rs_for_update.getInt("deleted") ==1 ) {
                            users_ids_deleted.add(rs_for_update.getLong("object_fk"));
                        }else {
                            users_ids_updated.add(rs_for_update.getLong("object_fk"));
                        }
                    }
                    rs_for_update.close();

                    // mark the read rows as pending by resetting their ts to 0
                    for(long i :users_ids_deleted){
                        st.executeUpdate("UPDATE scc_tracking SET ts=0 WHERE table_fk=" + user_cust_table_fk + " AND object_fk=" + i);
                    }
                    for(long i :users_ids_updated){
                        st.executeUpdate("UPDATE scc_tracking SET ts=0 WHERE table_fk=" + user_cust_table_fk + " AND object_fk=" + i);
                    }
                    st.executeUpdate("COMMIT");
                }catch(Exception e){
                    log.error("Exception while reading FROM scc_tracking ... FOR UPDATE : ", e);
                    // After a rollback the lists may still hold ids read before the failure, and
                    // the steps below use them.
                    st.executeUpdate("ROLLBACK");
                }

                // Deleted users are only logged here, together with the tracking cleanup
                // statement, which is logged and not executed.
                for(long deleted_user_fk : users_ids_deleted) {
                    log.info("-- TODO: handle deleted users, for example DELETE from users WHERE five9userid=" + deleted_user_fk);
                    log.info("DELETE FROM scc_tracking WHERE table_fk=" + user_cust_table_fk + " AND object_fk=" + deleted_user_fk + " AND ts=0");
                }

                StringBuffer users_ids = new StringBuffer();
                for(long updated_user_fk :users_ids_updated) {
                    // Builds the filter one id at a time: for ids 1, 2, 3 the first adds " AND
                    // user_cust.id IN (1", the others add ", 2" and ", 3", and the closing ")" is
                    // appended below.
                    if(users_ids.length() == 0) users_ids.append(" AND user_cust.id IN (");
                    else users_ids.append(", ");
                    users_ids.append(updated_user_fk);
                }
                if(users_ids.length() == 0){
                    // A null query means nothing changed since the last pass, and the user query
                    // is skipped.
                    lvQuery = null;
                }else{
                    users_ids.append(")");
                    lvQuery += users_ids.toString();
                }
            }


            log.debug("lvQuery = " +lvQuery);
            if(lvQuery == null) {
                log.info("No new objects to sync");
            }else {

                rs = st.executeQuery(lvQuery);

                while(rs.next()) {
                    log.info("Add to SoCoCare:");
                    log.info("  tenant name : " + domain_name);
                    log.info("  five9partitionId: " + rs.getLong("partition_fk"));
                    log.info("  five9domainId: " + domain_fk);
                    log.info("  tenantId: " + domain_fk);
                    log.info("  email: " + rs.getString("email"));
                    log.info("  externalId: " + rs.getString("email"));

                    log.info("  role: " + rs.getString("role_name"));
                    log.info("  id: " + rs.getLong("user_fk"));
                    log.info("  fname: " + rs.getString("user_name"));

                    log.info("  max_chats: " + rs.getInt("mc"));
                    log.info("  max_emails: " + rs.getInt("me"));
                    log.info("  max_social: " + rs.getInt("ms"));

                    // The cleanup statement is built only in incremental mode, and it is logged,
                    // not executed.
                    if(user_cust_table_fk > 0) {
                        String del_cmd = "DELETE FROM scc_tracking WHERE table_fk="+user_cust_table_fk+" AND object_fk="+rs.getLong("user_fk")+" AND ts=0";
                        log.info(del_cmd);
                    }
                }
                rs.close();

            }
            // A fresh statement is created below for the tracking dump.
            st.close();

            // dump all entries of the change tracking table
            st = conn.createStatement();
            lvQuery = "SELECT object_fk as itemid, " +
                    "    deleted as status, " +
                    "    ts as modificationtime, " +
                    "    table_name as tablename, " +
                    "    tt.id as tableid, " +
                    "    has_id_pk as hasid " +
                    "   FROM scc_tracking t " +
                    "    JOIN scc_tracking_tables tt on t.table_fk = tt.id " +
                    "  ORDER BY modificationtime";
            log.info(lvQuery);
            // Without the tracking tables there is nothing to dump.
            if(tracking_tables) {
                rs = st.executeQuery(lvQuery);
                while(rs.next()) {
                    StringBuffer sb = new StringBuffer();
                    // Each row becomes a line of ", label=value" pairs in column order, for
                    // example ", itemid=5, status=0, modificationtime=...".
                    for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        sb.append(", " + rs.getMetaData().getColumnLabel(i) + "=" + rs.getString(i));
                    }
                    log.info(sb.toString());
                }
                rs.close();
            }

            // only log the per-object lookup queries
            long profileId = 0L;
            // This query and the ones after it use id 0 and are only logged, never executed.
            lvQuery = "SELECT name FROM user_profile WHERE id = " + profileId +
                    " AND domain_fk = " + tenant.getDomainId();
            log.info(lvQuery);

            long dispositionId = 0L;
            lvQuery = "SELECT name FROM pd_disposition WHERE id = " + dispositionId +
                    " AND partition_fk = " + tenant.getPartitionId();
            log.info(lvQuery);

            long userId = 0L;
            lvQuery = "SELECT u.id as user_fk, " +
                    "    u.name as user_name, " +
                    "    u.partition_fk, " +
                    "    user_cust.email as email, " +
                    "    ur.role_fk as role, " +
                    "    role.name as role_name, " +
                    "    scc_user_settings.max_chats as mc, " +
                    "    scc_user_settings.max_emails as me, " +
                    "    scc_user_settings.max_socials as ms " +
                    "    FROM user_cust " +
                    "    INNER JOIN " + main_db_name + ".user_main u ON user_cust.id=u.id " +
                    "    LEFT JOIN scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk " +
                    " " +
                    "    LEFT JOIN  user_roles ur  ON ur.user_fk = u.id " +
                    "    LEFT JOIN  " + main_db_name + ".role on role.id=ur.role_fk " +
                    "  WHERE user_cust.domain_fk= " + domain_fk +
                    " AND user_cust.id=" + userId;
            log.info(lvQuery);

            long groupId = 0L;
            lvQuery = "SELECT  name, description " +
                    "FROM user_group ug " +
                    "JOIN domain_user_groups dug ON dug.user_group_fk = ug.id " +
                    "WHERE dug.domain_fk = " + tenant.getDomainId() +
                    " AND ug.id = " + groupId;
            log.info(lvQuery);

            // The tabs inside the string are part of the logged text.
            lvQuery = "SELECT user_group_fk \tas groupid, " +
                    "deleted \t\tas action, " +
                    "ts \t\t\tas modificationtime, " +
                    "user_fk \t\tas userid " +
                    "   FROM user_group_users_scc_tracking ";
            log.info(lvQuery);

        } catch (Exception e) {
            // Any failure while connecting or querying ends this tenant's pass with a log entry;
            // sync then goes on with the next tenant row.
            log.error("Exception while syncronizing users for domain_fk="+domain_fk+" : ", e);
        }
        // Placed after the try/catch so the tenant connection is closed whether the pass succeeded
        // or failed.
        try{
            if (conn != null)
                conn.close();
        }catch (Exception ex){
            log.exception(ex, "EXCEPTION");
        }
    }

    /**
     * Runs one full sync from the command line, with the DSN, user and password as the first three
     * arguments.
     */
    public static void main(String[] args) {
        try {
            BasicConfigurator.configure();

            // Loads the MySQL JDBC driver so DriverManager can handle the jdbc:mysql URLs.
            Class.forName("com.mysql.jdbc.Driver");

            String dsn;
            String user;
            String password;

            dsn = "jdbc:mysql://db-main.example:3306/Five9App82";
            user = "<db-user>";
            password = "<db-password>";

            // This assignment overrides the one above, so these are the defaults used when fewer
            // than three arguments are given.
            dsn = "jdbc:mysql://203.0.113.10:3308/five9app_8_2_000";
            user = "<db-user>";
            password = "<db-password>";

            // Arguments beyond the third are ignored.
            if(args.length>=3){
                dsn = args[0];
                user = args[1];
                password = args[2];

            }


            Five9AlexSync alexSync = new Five9AlexSync(dsn,user,password);
            alexSync.sync();
            // Closed only when sync returns normally; any exception, including from the
            // constructor, is printed and ends the program.
            alexSync.main_db_conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
