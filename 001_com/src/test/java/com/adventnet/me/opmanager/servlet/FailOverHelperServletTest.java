/*
 * Drives the failover helper servlet over HTTP through the Jetty harness in WebApiTest. Each test
 * checks the servlet's replies, the conf files it writes, its FailOverDetails and AuditRecord
 * rows, and side effects such as restarted processes and sent mails. A request is accepted with
 * foAuth equal to central.apikey (key1), or with the encrypted admin name and password; ask and
 * check add these fields. The database, the conf files and the mail list persist from one test to
 * the next, so the checks look up rows by probe ID and mode.
 */
package com.adventnet.me.opmanager.servlet;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FailOverHelperServletTest extends WebApiTest {
    /**
     * Relative to the working folder, which is the server home. Tests read it to see what the
     * servlet recorded about standby servers and the server mode.
     */
    final Path failover = Path.of("conf/failover.properties");

    /**
     * Runs before every test so that a test which switched server.role to 2 does not pass that
     * role on to the next one; accessRules expects role 0 back.
     */
    @BeforeEach
    void standAlone() throws Exception {
        setting("server.role", "0");
    }

    /**
     * Authenticates with the API key. It builds an array one longer than params, copies params
     * from index 1 and puts foAuth=key1 at index 0, so ask("operation=getfailover") posts
     * foAuth=key1&operation=getfailover. It returns only the trimmed body.
     */
    static String ask(String... params) throws Exception {
        String[] all = new String[params.length + 1];
        System.arraycopy(params, 0, all, 1, params.length);
        all[0] = "foAuth=key1";
        return post(FO, all).body();
    }

    /**
     * Puts operation=checkDBandAddUser and the encrypted admin name and password in slots 0 to 2,
     * then copies the caller's fields from index 3. For example, check("build=1") posts four
     * fields.
     */
    static String check(String... params) throws Exception {
        String[] all = new String[params.length + 3];
        System.arraycopy(params, 0, all, 3, params.length);
        all[0] = "operation=checkDBandAddUser";
        all[1] = "userName=" + admin;
        all[2] = "password=" + admin;
        return post(FO, all).body();
    }

    /**
     * Gives null when no row matches the ID and mode, otherwise the row count and the first row's
     * status, e.g. "1 STANDBY". The count lets a test tell an update apart from a second insert.
     */
    static String status(long probe, String mode) throws Exception {
        List<Map<String, Object>> r = rows("SELECT STATUS FROM FailOverDetails WHERE ID=? AND SERVERMODE=?", probe, mode);
        return r.isEmpty() ? null : r.size() + " " + r.get(0).get("STATUS");
    }

    @Test
    void accessRules() throws Exception {
        // A GET is refused with a text body rather than an error page, so the body is what gets
        // compared.
        assertEquals("This request method is not supported; use POST.", send("GET", FO, null, null, null).body());
        assertEquals("0", post(FO, "operation=serverRole", "foAuth=key1").body());
        assertEquals(401, post(FO, "operation=serverRole", "foAuth=wrong").status());
        assertEquals("0", post(FO, "operation=serverRole", "userName=" + admin, "password=" + admin).body());
        // Dropping the first character of the encrypted password makes it no longer match, so the
        // sign-in is refused.
        assertEquals(401, post(FO, "operation=serverRole", "userName=" + admin, "password=" + admin.substring(1)).status());
        assertEquals(401, post(FO, "operation=serverRole").status());
        assertEquals(401, post(FO, "operation=nosuch").status());
        // These central-server operations also get 401 without credentials.
        assertEquals(401, post(FO, "operation=getprobenetworkshare", "customerName=Probe1").status());
        assertEquals(401, post(FO, "operation=standbyUpdateInCentral", "customerName=Probe1", "serverRole=STANDBY", "status=ACTIVE").status());
        // With a valid key, an unknown operation gives an empty body instead of a 401.
        assertEquals("", ask("operation=nosuch"));
    }

    @Test
    void simpleQueries() throws Exception {
        // checkheartbeat is the only operation here sent without any credentials.
        assertEquals("30", post(FO, "operation=checkheartbeat").body());
        assertEquals("false", ask("operation=getfailover"));
        assertEquals("false", ask("operation=licenseupdatecheck"));
        assertEquals("notenabled.", ask("operation=checksslenabled"));
        // The reply follows web.protocol in server.properties without a restart. The setting is
        // put back to http so that later requests keep plain HTTP.
        setting("web.protocol", "https");
        assertEquals("sslenabled", ask("operation=checksslenabled"));
        setting("web.protocol", "http");
        assertEquals("true", ask("operation=webnmsStarted"));
        assertEquals("127100", ask("operation=primaryBuildNumber"));
    }

    @Test
    void copyFileAndListDirectoryStayUnderTheServerHome() throws Exception {
        // The servlet sends the file content, and send trims the body, so the expected file text
        // is trimmed as well.
        assertEquals(Files.readString(Path.of("conf/database_params.conf")).trim(), ask("operation=copyfile", "fileName=conf/database_params.conf"));
        // A fileName that climbs out of the server home with ".." gets 403 instead of the file.
        assertEquals(403, post(FO, "operation=copyfile", "foAuth=key1", "fileName=conf/../../pom.xml").status());
        String listing = ask("operation=listdirectory", "rootDirectory=conf");
        // The listing starts with the absolute path of the listed folder and names the files under
        // it.
        assertTrue(listing.startsWith(Path.of("conf").toAbsolutePath().toString()), listing);
        assertTrue(listing.contains(Path.of("conf/schema.sql").toAbsolutePath().toString()), listing);
        assertEquals(403, post(FO, "operation=listdirectory", "foAuth=key1", "rootDirectory=conf/../..").status());
    }

    @Test
    void registerAndUnregisterStandbyTellTheCentralServer() throws Exception {
        // Registering a standby is tested with server.role 2.
        setting("server.role", "2");
        // standbyprops uses the Properties.toString form {KEY=value, ...} with the keys DoFailOver
        // reads. The reply is the numeric ID of the registration.
        String id = ask("operation=registerstandy", "standbyprops={HOSTNAME=localhost, WEBSERVER_PORT=" + port + ", WEBPROTOCOL=http}");
        assertTrue(id.matches("\\d+"), id);
        String details = Files.readString(failover);
        // The Java literal holds one backslash, matching the escaped space in the key as
        // Properties.store writes it.
        assertTrue(details.contains("Standby\\ Server.Port=" + port) && details.contains("status.2=0"), details);
        assertTrue(Files.readString(Path.of("conf/standbyserver.properties")).contains("STANDBY_PORT=" + port));
        assertFalse(rows("SELECT * FROM AuditRecord WHERE OPERATIONID='701'").isEmpty());
        // ID 100 is Probe1, which WebApiTest inserts.
        assertEquals("1 STANDBY", status(100, "STANDBY"));
        // A map without HOSTNAME and WEBPROTOCOL is answered with -1 in the body, not with an
        // error status.
        assertEquals("-1", ask("operation=registerstandy", "standbyprops={WEBSERVER_PORT=1}"));
        // Unregistering passes back the ID from registration, together with the same host, port
        // and protocol.
        ask("operation=unregisterstandby", "standbyProps=" + id, "standByHost=localhost", "standByPort=" + port, "standByProtocol=http");
        assertTrue(Files.readString(failover).contains("status.2=-1"));
        assertEquals("1 SHUTDOWN", status(100, "STANDBY"), "updated, not inserted again");
        assertFalse(rows("SELECT * FROM AuditRecord WHERE OPERATIONID='702'").isEmpty());
    }

    @Test
    void centralInsertsThenUpdatesAProbesStandby() throws Exception {
        // Probe2 needs rows in all three tables before the central server accepts a standby status
        // for it; 200 is the ID that status() looks up.
        sql("INSERT INTO ManagedObject VALUES (200, 'Probe2')", "INSERT INTO RegionalServerInfo VALUES ('Probe2')", "INSERT INTO CustomerInfo VALUES ('Probe2')");
        // The first post (STANDBY) inserts the row and the second (ACTIVE) updates it, so one
        // ACTIVE row and one 704 audit record are expected.
        for (String state : new String[] {"STANDBY", "ACTIVE"}) {
            assertEquals("Successfully standby status updated.", post(FO, "operation=standbyUpdateInCentral", "foAuth=key1", "customerName=Probe2",
                    "serverRole=STANDBY", "status=" + state, "probeNATName=localhost", "probeNATProtocol=http", "probeNATPort=1").body());
        }
        assertEquals("1 ACTIVE", status(200, "STANDBY"));
        assertEquals(1, rows("SELECT * FROM AuditRecord WHERE OPERATIONID='704' AND DESCRIPTION=?", "Standby server added for probe Probe2").size());
        // For an unknown customer the reply is not checked, only that no row with a null NAT name
        // was written.
        post(FO, "operation=standbyUpdateInCentral", "foAuth=key1", "customerName=Unknown", "serverRole=STANDBY", "status=ACTIVE");
        assertTrue(rows("SELECT * FROM FailOverDetails WHERE NATNAME IS NULL").isEmpty());
    }

    @Test
    void probeStatusAsksTheProbesNatAddress() throws Exception {
        // A PROBE row for ID 100 points at this test's own Jetty port, so the status request
        // reaches a live server and the servlet answers running.
        sql("INSERT INTO FailOverDetails VALUES ('localhost', 'http', " + port + ", 'ACTIVE', 'PROBE', 100)");
        assertEquals("running", post(FO, "operation=standbyprobestatus", "probeName=Probe1", "serverRole=PROBE").body());
        // Port 1 is expected to have nothing listening, so the probe reads as down.
        sql("UPDATE FailOverDetails SET NATPORT=1 WHERE SERVERMODE='PROBE'");
        assertEquals("down", post(FO, "operation=standbyprobestatus", "probeName=Probe1", "serverRole=PROBE").body());
        // An unknown probe name also gives down rather than an error.
        assertEquals("down", post(FO, "operation=standbyprobestatus", "probeName=Nobody", "serverRole=PROBE").body());
    }

    @Test
    void confBackupFetchesTheStandbysFileWithTheApiKey() throws Exception {
        Path copy = Path.of("conf/secondary/database_params.conf");
        // The old copy is deleted first, so an equal file afterwards proves that this request
        // wrote it.
        Files.deleteIfExists(copy);
        // The servlet fetches fileName from serverhost:serverport, here this same Jetty, and
        // stores it under conf/secondary.
        assertEquals(200, post(FO, "operation=requestToConfBackup", "foAuth=key1", "serverhost=localhost", "serverport=" + port,
                "fileName=conf/database_params.conf").status());
        assertEquals(Files.readString(Path.of("conf/database_params.conf")), Files.readString(copy));
    }

    @Test
    void confBackupRefusesAStandbyCertificateForAnotherHost() throws Exception {
        Path store = Path.of("standby.p12").toAbsolutePath();
        Files.deleteIfExists(store);
        // keytool writes an RSA key pair to a PKCS12 store, with a certificate for
        // CN=standby.invalid. The test expects exit code 0 before it goes on.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
                store.toString(), "-storepass", "secret", "-alias", "standby", "-keyalg", "RSA", "-dname", "CN=standby.invalid").start().waitFor());
        // The same store becomes the default trust store, so the certificate is trusted while its
        // name still differs from localhost.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port. The handler answers the 4 bytes "conf" to any path.
        HttpsServer standby = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        standby.setHttpsConfigurator(new HttpsConfigurator(tls));
        standby.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("conf".getBytes());
            exchange.close();
        });
        standby.start();
        try {
            // The HTTPS fetch from localhost meets a certificate for another name, and the servlet
            // is expected to answer 500.
            assertEquals(500, post(FO, "operation=requestToConfBackup", "foAuth=key1", "serverhost=localhost", "serverport=" + standby.getAddress().getPort(),
                    "webprotocol=https", "fileName=conf/database_params.conf").status());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the HTTPS server bound.
            standby.stop(0);
        }
    }

    @Test
    void shutdownStopsAllButTheFailoverSchedulerAndMailsTheAdmin() throws Exception {
        // Filling runProcessModules first gives the shutdown something to stop. Clearing mails
        // makes mails.get(0) this test's own mail.
        NmsUtil.startProcesses();
        mails.clear();
        assertEquals("shutdownProcess Completed.", ask("operation=shutdownprocess"));
        assertTrue(NmsUtil.runProcessModules.isEmpty());
        List<String> schedulers = new ArrayList<>();
        Scheduler.getSchedulerList().forEach(s -> schedulers.add(((Scheduler) s).getName()));
        // Only the failover scheduler is left registered after the shutdown.
        assertEquals(List.of("SchedulerForFailOver"), schedulers);
        assertTrue(Files.readString(failover).contains("mode=STANDBY"));
        assertFalse(rows("SELECT * FROM AuditRecord WHERE OPERATIONID='703'").isEmpty());
        // The mail may arrive after the reply, so the loop polls up to 50 times 100 ms, about 5
        // seconds, until the SMTP handler records one.
        for (int i = 0; i < 50 && mails.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Each entry starts with the recipient, because the WebApiTest handler puts "to" first.
        assertTrue(mails.get(0).startsWith("admin@localhost") && mails.get(0).contains("Primary server started"), mails.toString());
    }

    @Test
    void doFailoverRecordsTheServerAndRestarts() throws Exception {
        setting("server.role", "2");
        // Clearing the list first means the last assertion shows that dofailover started the
        // processes again.
        NmsUtil.runProcessModules.clear();
        // beserverdata is the map that DoFailOver turns into a BEServerData.
        assertEquals("success", ask("operation=dofailover", "beserverdata={HOSTNAME=localhost, WEBSERVER_PORT=" + port + ", WEBPROTOCOL=http}"));
        assertEquals("1 STANDBY", status(100, "PRIMARY"));
        assertFalse(NmsUtil.runProcessModules.isEmpty(), "processes started again");
    }

    @Test
    void checkDBandAddUserBranches() throws Exception {
        // Without credentials the operation answers in the body, not with a 401.
        assertEquals("AUTHENTICATION_FAILED", ask("operation=checkDBandAddUser"));
        // A mismatching build or server role is reported (BUILD, PRODUCT) before any user is
        // added.
        assertEquals("BUILD", check("build=1"));
        assertEquals("PRODUCT", check("serverRole=2"));
        // The add fails until mysql.user holds a row for the caller's host.
        assertEquals("Error while adding User", check("hostName=standby1", "webServerPort=8090"));
        // Creates an H2 mysql.user table with a row for the canonical host name of 127.0.0.1.
        // NON_KEYWORDS USER lets USER be used as a table name.
        sql("SET NON_KEYWORDS USER", "CREATE SCHEMA IF NOT EXISTS mysql", "CREATE TABLE IF NOT EXISTS mysql.user (Host VARCHAR(255))",
            "INSERT INTO mysql.user VALUES ('" + InetAddress.getByName("127.0.0.1").getCanonicalHostName() + "')");
        assertEquals("User Added Sucessfully", check("hostName=standby1", "webServerPort=8090"));
        assertTrue(Files.readString(Path.of("conf/standbyserver.properties")).contains("STANDBY_HOST=standby1"));
        Path conf = Path.of("conf/database_params.conf");
        // The conf file is saved here and restored in finally, because other tests read it.
        String original = Files.readString(conf);
        try {
            // A PostgreSQL URL is answered with POSTGRESQL and a SQL Server URL with MSSQL. Both
            // still record the standby host.
            Files.writeString(conf, "url=jdbc:postgresql://db.invalid/server\n");
            assertEquals("POSTGRESQL", check("hostName=standby2", "webServerPort=8090"));
            Files.writeString(conf, "url=jdbc:sqlserver://db.invalid\n");
            assertEquals("MSSQL", check("hostName=standby2", "webServerPort=8090"));
            assertTrue(Files.readString(Path.of("conf/standbyserver.properties")).contains("STANDBY_HOST=standby2"));
            // updateinifile refuses the API key with 500 and accepts the admin credentials.
            assertEquals(500, post(FO, "operation=updateinifile", "foAuth=key1", "dbaddress=db.example").status());
            assertEquals("Updated database_params.conf for the MySQL server db.example:13306",
                    post(FO, "operation=updateinifile", "userName=" + admin, "password=" + admin, "dbaddress=db.example").body());
            // Properties.store escapes the colon, so the file holds "db.example\:13306".
            assertTrue(Files.readString(conf).contains("db.example\\:13306"));
        } finally {
            Files.writeString(conf, original);
        }
    }

    @Test
    void licenceFileIsStoredAndRefused() throws Exception {
        byte[] licence = "<License><User name=\"admin\"/></License>".getBytes();
        // The licence goes in as the raw XML body, with operation and key in the query string. It
        // must be stored byte for byte under temp_lic.
        assertEquals(200, send("POST", FO + "?operation=licensefile&foAuth=key1", "application/xml", licence, null).status());
        assertArrayEquals(licence, Files.readAllBytes(Path.of("temp_lic/AdventNetLicense.xml")));
        // Storing the file does not change licenseupdatecheck.
        assertEquals("false", ask("operation=licenseupdatecheck"));
    }

    /**
     * Serializes any object with Java serialization and posts it as the raw body, returning the
     * trimmed reply.
     */
    static String shareCheck(Object details) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(details);
        return send("POST", FO + "?operation=networkshareConnectionCheck&foAuth=key1", "application/octet-stream", bytes.toByteArray(), null).body();
    }

    @Test
    void networkShareDetailsTravelAsAMapAndAreChecked() throws Exception {
        // The stored share URL is the absolute conf folder, which exists, so the first connection
        // check succeeds.
        sql("INSERT INTO ProbeNetworkShare VALUES ('Probe1', 1, '" + Path.of("conf").toAbsolutePath() + "', NULL, 'share', 'pw')");
        // The reply body is a serialized Map of share details.
        Map<String, String> share = (Map<String, String>) new ObjectInputStream(new ByteArrayInputStream(
                post(FO, "operation=getprobenetworkshare", "foAuth=key1", "customerName=Probe1").bytes())).readObject();
        assertNull(share.get("domainName"), "no domain stored");
        assertEquals("success", shareCheck(share));
        // A relative folder that does not exist makes the check fail.
        share.put("sharedUrl", "no-such-folder");
        assertEquals("failed", shareCheck(share));
        // Share type 2 with a UNC-style URL also gives failed here.
        share.put("sharedType", "2");
        share.put("sharedUrl", "//localhost/share");
        assertEquals("failed", shareCheck(share));
        // A body that is not a Map is answered with an empty reply.
        assertEquals("", shareCheck(new ArrayList<>(List.of("not a map"))));
    }
}
