// Stand-in for the server's database settings parser: url, username, password, drivername of a database_params.conf.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {
    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    /** MSSQL, POSTGRESQL, MYSQL (MySQL or MariaDB), else the url's product in capitals (H2, ...). */
    public String getDatabaseName() {
        String product = getURL().split(":")[1].toUpperCase();
        switch (product) {
            case "SQLSERVER": return "MSSQL";
            case "MARIADB": return "MYSQL";
            default: return product;
        }
    }

    public String getURL() {
        return params.getProperty("url");
    }

    public String getUserName() {
        return params.getProperty("username");
    }

    public String getPassword() {
        return params.getProperty("password", "");
    }

    public String getDriverName() {
        return params.getProperty("drivername");
    }
}
