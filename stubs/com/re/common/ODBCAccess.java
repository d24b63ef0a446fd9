/*
 * Stand-in for the outside library class com.re.common.ODBCAccess, which no package registry
 * serves. It holds only the members this project calls, over a real JDBC connection.
 */
package com.re.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ODBCAccess {

    private final Connection connection;
    private PreparedStatement statement;

    /**
     * Opens the connection; it stays open until Disconnect().
     */
    public ODBCAccess(String dsn, String user, String password) throws SQLException {
        connection = DriverManager.getConnection(dsn, user, password);
    }

    public void CreatePrepareStatement(String query) throws SQLException {
        statement = connection.prepareStatement(query);
    }

    public ResultSet Select() throws SQLException {
        return statement.executeQuery();
    }

    public void Disconnect() {
        try {
            connection.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
