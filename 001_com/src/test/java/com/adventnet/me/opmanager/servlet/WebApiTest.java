/*
 * A static block runs once before the first subclass test. It deletes the H2 database file and
 * failover.properties, starts an SMTP capture server and Jetty on free ports, points
 * server.properties at them, and seeds an admin user with API key key1 and the probe Probe1. The
 * helpers then let tests rewrite settings, run SQL through NmsUtil.relapi and send HTTP requests
 * that return a Reply.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.OpmPAMImpl;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.security.JDBCLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.subethamail.smtp.server.SMTPServer;

/** The web API as web.xml maps it, in Jetty, run from a copy of the server home (the working folder). */
abstract class WebApiTest {
    static final String FO = "/servlet/com.adventnet.me.opmanager.servlet.FailOverHelperServlet";
    /**
     * The SMTP handler adds to this list on its own thread while tests read it, hence
     * CopyOnWriteArrayList.
     */
    static final List<String> mails = new CopyOnWriteArrayList<>();
    /**
     * Assigned once in the static block, after the servers have started.
     */
    static final int port, smtpPort;
    /**
     * The encrypted form of "admin", sent as both userName and password.
     */
    static final String admin;

    /**
     * Holds the status, the trimmed body text and the untrimmed bytes; the bytes are needed for
     * serialized replies.
     */
    record Reply(int status, String body, byte[] bytes) {
    }

    static {
        try {
            // Deleted before Jetty starts, so a run begins with no database file and no failover
            // records from an earlier run.
            for (String f : new String[] {"db/server.mv.db", "conf/failover.properties"}) {
                Files.deleteIfExists(Path.of(f));
            }
            // Port 0 lets the SMTP server pick a free port. Each message is stored as the
            // recipient, a space, then the body.
            SMTPServer smtp = SMTPServer.port(0).messageHandler((context, from, to, data) -> mails.add(to + " " + new String(data))).build();
            smtp.start();
            smtpPort = smtp.getPortAllocated();
            Server server = new Server(0);
            // Supplies the Basic authentication users of the protected servlets, as configured in
            // jdbcrealm.properties.
            server.addBean(new JDBCLoginService("server", "conf/jdbcrealm.properties"));
            WebAppContext webapp = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
            // Parent-first loading lets the webapp use the test class path's classes, so servlets
            // and tests share the same static NmsUtil state.
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            // The port actually bound after start. It is published as jetty.http.port and
            // central.port, so central-server calls from the servlet come back to this Jetty.
            port = server.getURI().getPort();
            System.setProperty("jetty.http.port", String.valueOf(port));
            setting("mail.primary.mailserverport", String.valueOf(smtpPort));
            setting("central.port", String.valueOf(port));
            setting("central.apikey", "key1");
            sql("INSERT INTO AaaLogin VALUES (1, 'admin', 'local', '" + AuthUtil.hash("admin") + "', 'admin@localhost')",
                "INSERT INTO AaaRole VALUES (1, 'Admin')", "INSERT INTO AaaAuthorizedRole VALUES (1, 1)",
                "INSERT INTO ApiKey VALUES (1, 'key1')", "INSERT INTO ApiKeyToUserMap VALUES (1, 1)",
                "INSERT INTO ManagedObject VALUES (100, 'Probe1')", "INSERT INTO RegionalServerInfo VALUES ('Probe1')",
                "INSERT INTO CustomerInfo VALUES ('Probe1')");
            admin = new OpmPAMImpl().encryptdecryptPassword("admin", "encrypt", "MLITE_ENCRYPT_DECRYPT");
        } catch (Exception e) {
            // Wrapping the cause makes the class fail to initialise with that exception attached.
            throw new ExceptionInInitializerError(e);
        }
    }

    static void setting(String key, String value) throws Exception {
        Path file = Path.of("conf/server.properties");
        // The key's dots are escaped for the regex and (?m) anchors ^ at each line, so every
        // key=value line ending in a newline is removed. setting("web.protocol", "https") then
        // appends web.protocol=https unless the value is null.
        String settings = Files.readString(file).replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*\n", "");
        Files.writeString(file, value == null ? settings : settings + key + "=" + value + "\n");
    }

    static void sql(String... statements) throws Exception {
        for (String s : statements) {
            NmsUtil.relapi.update(s);
        }
    }

    static List<Map<String, Object>> rows(String query, Object... params) throws Exception {
        return NmsUtil.relapi.query(query, params);
    }

    /** A form POST of name=value pairs (values URL-encoded here). */
    static Reply post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (String p : params) {
            // Splits each pair at its first '=': the name is kept as is and only the value is
            // URL-encoded, so "password=a+b" becomes password=a%2Bb.
            int eq = p.indexOf('=');
            form.append(form.length() == 0 ? "" : "&").append(p, 0, eq + 1).append(URLEncoder.encode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return send("POST", path, "application/x-www-form-urlencoded", form.toString().getBytes(), null);
    }

    static Reply send(String method, String path, String contentType, byte[] body, String user) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (user != null) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // At status 400 or above the error stream is read, so the bodies of 401 and 403 replies
        // stay readable. It can be null, hence the check below.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        // The body text is trimmed and the bytes are not.
        return new Reply(conn.getResponseCode(), bytes.toString(StandardCharsets.UTF_8).trim(), bytes.toByteArray());
    }
}
