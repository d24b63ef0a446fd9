/*
 * Test helpers for a local MySQL-protocol database server. load resets the databases from a SQL
 * script, and rows and execute read and write them. Each call opens and closes its own connection
 * under the fixed root login.
 */
package com.dalvetec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in databases of stubs/platform.sql in the local MariaDB.
 */
public class PlatformDb {

    public static final String DSN = "jdbc:mysql://127.0.0.1:3306/platform_main";
    public static final String USER = "root";
    public static final String PASSWORD = "";

    /** Drops and loads both databases anew. */
    public static void load() throws Exception {
        try (Connection conn = DriverManager.getConnection(DSN.replace("platform_main", "?allowMultiQueries=true"), USER, PASSWORD);
             Statement st = conn.createStatement()) {
            // The path is resolved against the working directory, so tests must run from the
            // project root.
            st.execute(Files.readString(Path.of("stubs/platform.sql")));
        }
    }

    /** The rows of a query, each as its columns joined by commas. */
    public static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(DSN, USER, PASSWORD);
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                // Columns are numbered from 1. A row of two columns "5" and "0" becomes "5,0".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL gives null here, which String.join writes as the text "null".
                    columns.add(rs.getString(i));
                }
                rows.add(String.join(",", columns));
            }
        }
        return rows;
    }

    /** Runs one statement. */
    public static void execute(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(DSN, USER, PASSWORD)) {
            conn.createStatement().execute(sql);
        }
    }
}
