// Stand-in for the server's settings editor: points conf/database_params.conf at a MySQL (MariaDB) server.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class WordSearchAndReplaceUtil {
    private static final WordSearchAndReplaceUtil instance = new WordSearchAndReplaceUtil();

    public static WordSearchAndReplaceUtil getInstance() {
        return instance;
    }

    public String updateMysqlServerDetails(String host, String instanceNo, String port, String user, String password, String home) {
        File conf = new File(home, "conf" + File.separator + "database_params.conf");
        Properties params = new Properties();
        try {
            try (InputStream in = new FileInputStream(conf)) {
                params.load(in);
            }
            params.setProperty("url", "jdbc:mariadb://" + host + ":" + port + "/serverdb");
            params.setProperty("username", user);
            params.setProperty("password", password == null ? "" : password);
            params.setProperty("drivername", "org.mariadb.jdbc.Driver");
            try (OutputStream out = new FileOutputStream(conf)) {
                params.store(out, "MySQL server " + host + ":" + port);
            }
            return "Updated database_params.conf for the MySQL server " + host + ":" + port;
        } catch (Exception e) {
            return "Error while updating database_params.conf: " + e.getMessage();
        }
    }
}
