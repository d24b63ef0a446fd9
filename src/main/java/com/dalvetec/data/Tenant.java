package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.utils.Five9Sync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One tenant (a domain of a partition) and its database. syncChanges sends the tenant's tracked
 * changes to the SCC server through the handler classes of this package.
 */
public class Tenant {

    private LoggerI log = Log5jImp.getInstance();

    private String name = "";
    private long partition_id = 0;
    private long domain_id = 0;
    private boolean freedom = false;

    /**
     * JDBC URL of the tenant's database; opened with the main database's user and password.
     */
    private String dsn = null;

    /**
     * Set by User when a synced user has a profile: the user_profile changes run once more at
     * the end of the pass.
     */
    private boolean reloadUserProfiles = false;

    /**
     * The tenant id is the domain id.
     */
    public final long getId() {
        return domain_id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final long getPartition_id() {
        return partition_id;
    }

    public final void setPartition_id(long partition_id) {
        this.partition_id = partition_id;
    }

    public final long getDomain_id() {
        return domain_id;
    }

    public final void setDomain_id(long domain_id) {
        this.domain_id = domain_id;
    }

    public final boolean isFreedom() {
        return freedom;
    }

    public final void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public final void reloadUserProfiles(boolean reload) {
        this.reloadUserProfiles = reload;
    }

    private Connection getConnection() throws SQLException {
        Five9Sync main = Five9Sync.getInstance();
        return DriverManager.getConnection(dsn, main.main_db_user, main.main_db_password);
    }

    /**
     * A new connection to the tenant's database on every call; the caller disconnects it. Null
     * when it cannot connect.
     */
    public ODBCAccess getVccOdbcAccess() {
        try {
            Five9Sync main = Five9Sync.getInstance();
            return new ODBCAccess(dsn, main.main_db_user, main.main_db_password);
        } catch (Exception e) {
            log.exception(e, "Exception connecting to the database of tenant %s", name);
            return null;
        }
    }

    /**
     * Tracks a change of tableName's row objectId, unless one is already waiting.
     */
    public void addItemToTrackingTable(String tableName, long objectId, int deleted) {
        try (Connection conn = getConnection();
             PreparedStatement st = conn.prepareStatement("INSERT INTO scc_tracking (table_fk, object_fk, deleted, ts)"
                     + " SELECT tt.id, ?, ?, ? FROM scc_tracking_tables tt WHERE tt.table_name = ?"
                     + " AND NOT EXISTS (SELECT 1 FROM scc_tracking t WHERE t.table_fk = tt.id AND t.object_fk = ?)")) {
            st.setLong(1, objectId);
            st.setInt(2, deleted);
            st.setLong(3, System.currentTimeMillis());
            st.setString(4, tableName);
            st.setLong(5, objectId);
            st.executeUpdate();
        } catch (Exception e) {
            log.exception(e, "Exception tracking %s %s for tenant %s", tableName, objectId, name);
        }
    }

    /**
     * One pass over the tenant's tracked changes. Each row's ts is set to 0 before its change is
     * sent, and the row is removed only when the change is done and ts is still 0, so a row that
     * changed again meanwhile stays for the next run, and so does one whose post failed.
     */
    public void syncChanges() {
        log.info("Syncing changes of tenant %s", name);
        reloadUserProfiles = false;
        try (Connection conn = getConnection()) {
            if (!conn.createStatement().executeQuery("SHOW TABLES LIKE 'scc_tracking_tables'").next()) {
                log.info("Tenant %s has no scc_tracking_tables: skipped", name);
                return;
            }
            String tracked = "SELECT t.table_fk, t.object_fk, t.deleted, t.ts, tt.table_name FROM scc_tracking t"
                    + " JOIN scc_tracking_tables tt ON t.table_fk = tt.id";
            syncRows(conn, tracked + " ORDER BY t.ts", "scc_tracking", "table_fk", "object_fk");
            syncRows(conn, "SELECT * FROM user_group_users_scc_tracking ORDER BY ts",
                    "user_group_users_scc_tracking", "user_group_fk", "user_fk");
            syncRows(conn, "SELECT * FROM user_profile_user_groups_scc_tracking ORDER BY ts",
                    "user_profile_user_groups_scc_tracking", "user_profile_fk", "user_group_fk");
            if (reloadUserProfiles) {
                log.info("Reloading the user profiles of tenant %s", name);
                syncRows(conn, tracked + " WHERE tt.table_name = ? ORDER BY t.ts", "scc_tracking", "table_fk", "object_fk",
                        "user_profile");
            }
        } catch (Exception e) {
            log.exception(e, "Exception syncing changes of tenant %s", name);
        }
    }

    /**
     * Runs the change of each row that query (with params) reads from table, whose rows keyA and
     * keyB name.
     */
    private void syncRows(Connection conn, String query, String table, String keyA, String keyB, String... params)
            throws SQLException {
        PreparedStatement select = conn.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            select.setString(i + 1, params[i]);
        }
        String where = " WHERE " + keyA + " = ? AND " + keyB + " = ?";
        ResultSet rs = select.executeQuery();
        while (rs.next()) {
            long a = rs.getLong(keyA);
            long b = rs.getLong(keyB);
            update(conn, "UPDATE " + table + " SET ts = 0" + where, a, b);
            if (executeChange(table, rs)) {
                update(conn, "DELETE FROM " + table + where + " AND ts = 0", a, b);
            }
        }
        select.close();
    }

    private void update(Connection conn, String sql, long a, long b) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            st.setLong(1, a);
            st.setLong(2, b);
            st.executeUpdate();
        }
    }

    /**
     * Sends one tracked change; true when it is done and its row may leave.
     */
    private boolean executeChange(String table, ResultSet rs) throws SQLException {
        int deleted = rs.getInt("deleted");
        if (table.equals("user_group_users_scc_tracking")) {
            UserGroups userGroups = new UserGroups();
            userGroups.setTenant(this);
            userGroups.setGroupId(rs.getLong("user_group_fk"));
            userGroups.setUserId(rs.getLong("user_fk"));
            userGroups.setTime(rs.getLong("ts"));
            userGroups.executeAction();
            return userGroups.isDelete();
        }
        if (table.equals("user_profile_user_groups_scc_tracking")) {
            UserProfilesGroup profileGroup = new UserProfilesGroup();
            profileGroup.setTenant(this);
            profileGroup.setUserProfile(rs.getLong("user_profile_fk"));
            profileGroup.setUserGroup(rs.getLong("user_group_fk"));
            profileGroup.setAction(deleted);
            profileGroup.setTime(rs.getLong("ts"));
            profileGroup.executeAction();
            return true;
        }
        long id = rs.getLong("object_fk");
        String trackedTable = rs.getString("table_name");
        log.debug("  change of %s %s (deleted=%s)", trackedTable, id, deleted);
        User user = new User();
        user.setTenant(this);
        user.setId(id);
        switch (trackedTable) {
            case "user_cust":
                return user.executeAction(deleted == 1 ? 1 : 0);
            case "custom_resource":
                // The id is the resource's; loadUserAvatar turns it into its user's.
                return user.executeAction(2);
            case "scc_user_settings":
                user.setScc_settings_id(id);
                user.setSettings(true);
                return user.executeAction(0);
            case "user_group":
                Group group = new Group();
                group.setTenant(this);
                group.setId(id);
                group.executeAction(deleted);
                return group.delete();
            case "pd_campaign":
                Profile profile = new Profile();
                profile.setTenant(this);
                profile.setId(id);
                profile.executeAction(deleted);
                return profile.delete();
            case "pd_disposition":
                Disposition disposition = new Disposition();
                disposition.setTenant(this);
                disposition.setId(id);
                disposition.setAction(deleted);
                disposition.executeAction();
                return disposition.delete();
            case "user_profile":
                UserProfiles userProfiles = new UserProfiles();
                userProfiles.setTenant(this);
                userProfiles.setId(id);
                userProfiles.executeAction();
                return true;
            default:
                log.info("  no handler for tracked table %s", trackedTable);
                return false;
        }
    }
}
