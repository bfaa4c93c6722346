/*
 * Runs ReinitializeDB.main against a named in-memory H2 database while capturing System.out, then
 * checks which tables survived. The connection comes either from a database_params.conf in a
 * temporary CONFDIR or from a datasource XML file, and TOOLS appends the adapter and SQL generator
 * arguments. ServerStatus is also called directly: it reports running only while the Application
 * table marks ServerContainer as DEPLOYED and the port in ports.conf accepts connections.
 */
package com.adventnet.db.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReinitializeDBTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so tables made in
     * setup are still seen by main and by exists.
     */
    static final String URL = "jdbc:h2:mem:reinit;DB_CLOSE_DELAY=-1";
    static final String[] TOOLS = {"DBADAPTER", "com.adventnet.db.adapter.JdbcDBAdapter", "SQLGENERATOR", "com.adventnet.db.adapter.AnsiSQLGenerator"};
    @TempDir Path dir;

    @BeforeEach
    void createTables() throws Exception {
        // The tables are created again before each test because an earlier test may have dropped
        // them. Mine is not a server table and should survive. Application is emptied so that no
        // deployment row carries over.
        sql("CREATE TABLE IF NOT EXISTS ApiKey(APIKEY VARCHAR(50))", "CREATE TABLE IF NOT EXISTS Alarm(SOURCE VARCHAR(50))", "CREATE TABLE IF NOT EXISTS Mine(X INT)",
            "CREATE TABLE IF NOT EXISTS Application(APPLICATIONNAME VARCHAR(50), STATUS VARCHAR(20))", "DELETE FROM Application");
        // The same key=value form that main reads from CONFDIR.
        Files.writeString(dir.resolve("database_params.conf"), "url=" + URL + "\nusername=sa\ndrivername=org.h2.Driver\n");
    }

    @Test
    void dropsTheServerTablesAndLeavesOthers() throws Exception {
        run(args("CONFDIR", dir.toString()));
        assertFalse(exists("APIKEY"));
        assertFalse(exists("ALARM"));
        assertTrue(exists("MINE"));
    }

    @Test
    void readsTheConnectionFromADatasourceFile() throws Exception {
        Path ds = dir.resolve("server-ds.xml");
        Files.writeString(ds, "<datasources><local-tx-datasource><connection-url>" + URL + "</connection-url>"
                + "<driver-class>org.h2.Driver</driver-class><user-name>sa</user-name></local-tx-datasource></datasources>");
        run(args("DSFILE", ds.toString()));
        assertFalse(exists("APIKEY"));
    }

    @Test
    void refusesWhileTheServerRuns() throws Exception {
        // A listening socket on a free port answers as the web server would.
        try (ServerSocket web = new ServerSocket(0)) {
            serverDeployedOn(web.getLocalPort());
            // SERVERSTATUS names the ServerStatusInterface class to ask. While it reports running,
            // main prints a refusal and the tables stay.
            String out = run(args("CONFDIR", dir.toString(), "SERVERSTATUS", "com.adventnet.db.tools.ServerStatus"));
            assertTrue(out.contains("Server is still running"), out);
            assertTrue(exists("APIKEY"));
        }
    }

    @Test
    void oddArgumentsPrintUsageAndMissingToolsAskForConfiguration() throws Exception {
        // An odd number of arguments prints the usage text. Without DBADAPTER and SQLGENERATOR,
        // main asks for them to be configured, and nothing is dropped.
        assertTrue(run("CONFDIR").startsWith("Usage:"));
        assertTrue(run("CONFDIR", dir.toString()).startsWith("Configure DBAdapter"));
        assertTrue(exists("APIKEY"));
    }

    @Test
    void serverRunsOnlyWhenDeployedAndTheWebPortAnswers() throws Exception {
        // The keys that ServerStatusInterface expects in the connection map.
        Map<String, String> db = new HashMap<>(Map.of("ConnectionURL", URL, "UserName", "sa", "Password", "", "DriverClass", "org.h2.Driver"));
        int port;
        try (ServerSocket web = new ServerSocket(0)) {
            port = web.getLocalPort();
            assertFalse(new ServerStatus().isServerRunning(db), "not deployed");
            serverDeployedOn(port);
            assertTrue(new ServerStatus().isServerRunning(db));
        }
        // Once the socket is closed the port no longer answers, so the server counts as stopped.
        // The main call below only has to return without throwing.
        assertFalse(new ServerStatus().isServerRunning(db), "web port closed");
        ServerStatus.main(new String[0]);
    }

    private void serverDeployedOn(int port) throws Exception {
        sql("INSERT INTO Application VALUES('ServerContainer', 'DEPLOYED')");
        // A ports.conf line giving the web server port, found through jboss.server.home.dir set to
        // the temporary folder.
        Files.writeString(dir.resolve("ports.conf"), "jboss.web:service=WebServer=" + port + "\n");
        System.setProperty("jboss.server.home.dir", dir.toString());
    }

    /**
     * Appends TOOLS after the given arguments, so args("CONFDIR", dir) yields six elements.
     */
    private static String[] args(String... first) {
        String[] all = new String[first.length + TOOLS.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(TOOLS, 0, all, first.length, TOOLS.length);
        return all;
    }

    /**
     * System.out is restored in finally, so a throwing main does not leave output redirected for
     * later tests.
     */
    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ReinitializeDB.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Names are passed in upper case because H2 stores unquoted identifiers that way.
     */
    private static boolean exists(String table) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "sa", "")) {
            return con.getMetaData().getTables(null, null, table, null).next();
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
