// Stand-in for the server's database access: one JDBC connection to the database in conf/database_params.conf.
package com.adventnet.nms.store.relational;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationalAPI {
    private Connection connection;

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            try {
                DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                if (params.getDriverName() != null) {
                    Class.forName(params.getDriverName());
                }
                connection = DriverManager.getConnection(params.getURL(), params.getUserName(), params.getPassword());
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException("Database settings not usable: " + e, e);
            }
        }
        return connection;
    }

    /** The rows a query gives, each a map of upper-case column label to value. */
    public List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
