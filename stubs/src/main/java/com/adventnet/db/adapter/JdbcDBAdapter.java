// Stand-in for the persistence framework's database adapters: works on an external database over JDBC.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JdbcDBAdapter implements DBAdapter {
    private SQLGenerator sqlGenerator;

    public void initialize(Properties props) {
        // nothing to prepare for an external database
    }

    public void setUpDB(String url, String userName, String password) {
        // the database server runs on its own: nothing to start
    }

    public void setSQLGenerator(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    public void dropAllTables(Map properties) throws Exception {
        String driver = (String) properties.get("DriverClass");
        if (driver != null) {
            Class.forName(driver);
        }
        List<String> tables = MetaDataUtil.getTableNames();
        try (Connection con = DriverManager.getConnection((String) properties.get("ConnectionURL"),
                (String) properties.get("UserName"), (String) properties.get("Password"));
             Statement stmt = con.createStatement()) {
            // reverse order of the dictionary, so a table goes before those it refers to
            for (int i = tables.size() - 1; i >= 0; i--) {
                stmt.executeUpdate(sqlGenerator.getSQLForDrop(tables.get(i)));
            }
        }
    }

    public void shutDownDB(String url, String userName, String password) {
        // the database server runs on its own: nothing to stop
    }
}
