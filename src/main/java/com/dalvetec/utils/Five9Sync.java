package com.dalvetec.utils;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.data.Tenant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.BasicConfigurator;

/**
 * The sync service: one pass over the qualifying tenants, sending each tenant's tracked changes
 * to the SCC server.
 */
public class Five9Sync {
    LoggerI log = Log5jImp.getInstance();

    private static final Five9Sync instance = new Five9Sync();

    // The main database; tenant databases are opened with the same user and password.
    public String main_db_dsn;
    public String main_db_user;
    public String main_db_password;

    public static Five9Sync getInstance() {
        return instance;
    }

    /**
     * Builds a tenant from a row of Five9AlexSync.TENANTS_QUERY. A tenant with no db_server row
     * uses the main database, as in Five9AlexSync.
     */
    private Tenant toTenant(ResultSet rs) throws Exception {
        Tenant tenant = new Tenant();
        tenant.setName(rs.getString("domain_name"));
        tenant.setPartition_id(rs.getLong("partition_fk"));
        tenant.setDomain_id(rs.getLong("domain_fk"));
        String db_server_host = rs.getString("db_server_host");
        int db_server_port = rs.getInt("db_server_port");
        String db_name = rs.getString("db_name");
        if (db_server_host != null && db_server_port != 0 && db_name != null) {
            tenant.setDsn("jdbc:mysql://" + db_server_host + ":" + db_server_port + "/" + db_name);
        } else {
            tenant.setDsn(main_db_dsn);
        }
        return tenant;
    }

    /**
     * Reads the tenant of that name from the main database; null when there is none.
     */
    public Tenant loadTenantInfo(Tenant tenant) {
        try (Connection conn = DriverManager.getConnection(main_db_dsn, main_db_user, main_db_password);
             PreparedStatement st = conn.prepareStatement(Five9AlexSync.TENANTS_QUERY + " AND domain.name = ?")) {
            st.setString(1, tenant.getName());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                return toTenant(rs);
            }
        } catch (Exception e) {
            log.exception(e, "Exception loading tenant %s", tenant.getName());
        }
        return null;
    }

    /**
     * One pass over the qualifying tenants.
     */
    public void sync() throws Exception {
        try (Connection conn = DriverManager.getConnection(main_db_dsn, main_db_user, main_db_password);
             PreparedStatement st = conn.prepareStatement(Five9AlexSync.TENANTS_QUERY)) {
            Keys.MAIN_DB_NAME = conn.getCatalog();
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                toTenant(rs).syncChanges();
            }
        }
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("usage: Five9Sync dsn user password sccServerPath [fileSystemRoot]");
            return;
        }
        try {
            BasicConfigurator.configure();

            Class.forName("com.mysql.jdbc.Driver");

            Five9Sync sync = getInstance();
            sync.main_db_dsn = args[0];
            sync.main_db_user = args[1];
            sync.main_db_password = args[2];
            Keys.SCC_SERVER_PATH = args[3];
            if (args.length > 4) {
                Keys.MAIN_FILE_SYS = args[4];
            }
            sync.sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
