/*
 * Drives the forgot-password, multipart upload and TPI action servlets through the WebApiTest
 * harness. The forgot-password tests take the new password out of the captured SMTP mail and prove
 * it by signing in through the failover servlet, whose serverRole operation gives 200 only for
 * valid encrypted credentials. mailFallsBackToTheSecondaryServer restores the mail settings and
 * the admin password in a finally block, since server.properties and AaaLogin are shared with the
 * other tests.
 */
package com.adventnet.me.opmanager.servlet;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.OpmPAMImpl;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.servlet.TPIActionServlet;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class UserServletsTest extends WebApiTest {
    static final String FORGOT = "/servlet/ForgotPasswordServlet", UPLOAD = "/servlet/MultipartRequestServlet";

    /**
     * Reads the localized message under webclient.login.forgotpass., e.g. text("nouser"), so
     * replies are compared with the same text the servlet sends.
     */
    static String text(String key) {
        return NmsUtil.GetString("webclient.login.forgotpass." + key);
    }

    /**
     * Encrypts name and password with MLITE_ENCRYPT_DECRYPT, the way WebApiTest builds admin, and
     * returns only the status: 200 accepted, 401 refused.
     */
    static int signIn(String user, String password) throws Exception {
        OpmPAMImpl cipher = new OpmPAMImpl();
        return post(FO, "operation=serverRole", "userName=" + cipher.encryptdecryptPassword(user, "encrypt", "MLITE_ENCRYPT_DECRYPT"),
                "password=" + cipher.encryptdecryptPassword(password, "encrypt", "MLITE_ENCRYPT_DECRYPT")).status();
    }

    @Test
    void forgotPasswordRefusesOrMailsANewPassword() throws Exception {
        // operator has a hashed password and a mail address. nomail has neither, which leads to
        // the nomailid reply.
        sql("INSERT INTO AaaLogin VALUES (2, 'operator', 'local', '" + AuthUtil.hash("old") + "', 'operator@localhost')",
            "INSERT INTO AaaLogin VALUES (3, 'nomail', 'local', NULL, NULL)");
        // In demo mode the request is refused before any user is looked up.
        setting("onlinedemo", "true");
        assertEquals(NmsUtil.GetString("webclient.api.demoopmanager.notauthmsg"), post(FORGOT, "uname=operator").body());
        setting("onlinedemo", "false");
        // A null value removes the key, so there is no mail server configured.
        setting("mail.primary.mailservername", null);
        assertEquals(text("servernotconfigured"), post(FORGOT, "uname=operator").body());
        setting("mail.primary.mailservername", "localhost");
        assertEquals(text("nouser"), post(FORGOT, "uname=nobody").body());
        // domainName=local matches the domain column of the inserted rows.
        assertEquals(text("nomailid"), post(FORGOT, "uname=nomail", "domainName=local").body());
        mails.clear();
        assertEquals(text("mailsent"), post(FORGOT, "uname=operator", "domainName=local").body());
        // The new password follows "login is :" in the mail body. It must be ten characters long,
        // sign in, and replace the old one.
        Matcher mailed = Pattern.compile("login is :(\\S+)").matcher(mails.get(0));
        assertTrue(mails.get(0).startsWith("operator@localhost") && mailed.find(), mails.toString());
        assertEquals(10, mailed.group(1).length());
        assertEquals(200, signIn("operator", mailed.group(1)));
        assertEquals(401, signIn("operator", "old"));
    }

    @Test
    void mailFallsBackToTheSecondaryServer() throws Exception {
        try {
            // Port 1 on the primary server is expected to refuse the connection, so the servlet
            // falls back to the secondary, which is the test SMTP server; exactly one mail
            // arrives.
            setting("mail.primary.mailserverport", "1");
            setting("mail.secondary.mailservername", "localhost");
            setting("mail.secondary.mailserverport", String.valueOf(smtpPort));
            mails.clear();
            assertEquals(text("mailsent"), post(FORGOT, "uname=admin").body());
            assertEquals(1, mails.size());
            // With both servers unreachable, the reply is mailnotsent formatted with the admin's
            // address.
            setting("mail.secondary.mailserverport", "1");
            assertEquals(MessageFormat.format(text("mailnotsent"), "admin@localhost"), post(FORGOT, "uname=admin").body());
            // mails.get(0) is still the first mail. Its password still signs in, so the second
            // password, which could not be mailed, was not stored.
            Matcher mailed = Pattern.compile("login is :(\\S+)").matcher(mails.get(0));
            assertTrue(mailed.find());
            assertEquals(200, signIn("admin", mailed.group(1)), "a password that could not be mailed is not set");
        } finally {
            setting("mail.primary.mailserverport", String.valueOf(smtpPort));
            setting("mail.secondary.mailservername", null);
            // The admin hash goes back to "admin", since the encrypted admin credentials in
            // WebApiTest depend on it.
            sql("UPDATE AaaLogin SET PASSWORD='" + AuthUtil.hash("admin") + "' WHERE NAME='admin'");
        }
    }

    /**
     * Builds a multipart body by hand with boundary B and one part named file, carrying the given
     * filename and content type. user, as "name:password", becomes Basic authentication.
     */
    static Reply upload(String query, String type, String name, byte[] data, String user) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
        body.write(data);
        body.write("\r\n--B--\r\n".getBytes());
        return send("POST", UPLOAD + query, "multipart/form-data; boundary=B", body.toByteArray(), user);
    }

    @Test
    void adminsUploadAndDeleteImagesOthersAreRefused() throws Exception {
        // viewer has no AaaAuthorizedRole row, unlike admin, so it signs in but is refused the
        // upload.
        sql("INSERT INTO AaaLogin VALUES (4, 'viewer', 'local', '" + AuthUtil.hash("viewer") + "', NULL)");
        // Six bytes that start with the PNG signature bytes 0x89 P N G.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        assertEquals(401, upload("", "image/png", "a.png", png, null).status());
        assertEquals(401, upload("", "image/png", "a.png", png, "viewer:viewer").status());
        // With customIcon=true the image is stored under images/deviceicons; without it, under
        // images/maps.
        Reply saved = upload("?customIcon=true", "image/png", "icon.png", png, "admin:admin");
        assertTrue(saved.body().contains("<status value=\"true\" />"), saved.body());
        // Takes the value of the fileName attribute out of the XML reply.
        String name = saved.body().replaceAll("(?s).*fileName value=\"([^\"]+)\".*", "$1");
        // The saved name is the uploaded base name followed by six number groups and the
        // extension.
        assertTrue(name.matches("icon\\d+_\\d+_\\d+_\\d+_\\d+_\\d+\\.png"), name);
        assertArrayEquals(png, Files.readAllBytes(Path.of("images/deviceicons", name)));
        String map = upload("", "image/png", "map.png", png, "admin:admin").body().replaceAll("(?s).*fileName value=\"([^\"]+)\".*", "$1");
        assertTrue(Files.exists(Path.of("images/maps", map)));
        // A text/plain part, a name with angle brackets and a 3200 KB body are each refused, with
        // 403, 403 and 406.
        assertEquals(403, upload("", "text/plain", "notes.png", png, "admin:admin").status());
        assertEquals(403, upload("", "image/png", "a<b>.png", png, "admin:admin").status());
        assertEquals(406, upload("", "image/png", "big.png", new byte[3200 * 1024], "admin:admin").status());
        // customIcon=delete with the saved name removes the icon file.
        send("POST", UPLOAD + "?customIcon=delete&fileName=" + name, "text/plain", new byte[0], "admin:admin");
        assertFalse(Files.exists(Path.of("images/deviceicons", name)));
        // A raw octet-stream post with a .png name is echoed back byte for byte; with .exe it gets
        // 403.
        assertArrayEquals(png, send("POST", UPLOAD + "?name=x.png", "application/octet-stream", png, "admin:admin").bytes());
        assertEquals(403, send("POST", UPLOAD + "?name=x.exe", "application/octet-stream", png, "admin:admin").status());
    }

    @Test
    void tpiClearsTheAlarmOnlyWithTheCallbackKey() throws Exception {
        // The AuthKey row gives SDPRESTAPI the callback key cb1. The alarm starts as Critical.
        sql("INSERT INTO AuthKey VALUES ('SDPRESTAPI', 'request_callback_key', 'cb1')", "INSERT INTO Alarm VALUES ('router1', 'cpu', 'Critical', NULL)");
        List<String> logged = new ArrayList<>();
        // Collects the messages of the TPILOGERR logger, so the test can see that the wrong key is
        // logged exactly once.
        TPIActionServlet.TPILOGERR.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        String severity = "SELECT SEVERITY FROM Alarm WHERE SOURCE='router1'";
        // With a wrong key the alarm keeps its severity, and with cb1 it is cleared.
        post("/servlet/TPIActionServlet", "productName=SDPRESTAPI", "action=clear", "source=router1", "entity=cpu", "apiKey=wrong");
        assertEquals("Critical", rows(severity).get(0).get("SEVERITY"));
        assertEquals(1, logged.size());
        post("/servlet/TPIActionServlet", "productName=SDPRESTAPI", "action=clear", "source=router1", "entity=cpu", "apiKey=cb1");
        assertEquals("Clear", rows(severity).get(0).get("SEVERITY"));
    }
}
