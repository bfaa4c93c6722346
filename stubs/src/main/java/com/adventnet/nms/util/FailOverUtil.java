// Stand-in for the server's failover utility: failover details and state in conf/failover.properties, mail to the admin.
package com.adventnet.nms.util;

import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.nms.smtp.SmtpMailer;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FailOverUtil {
    private static final String PRIMARY = "Primary Server", STANDBY = "Standby Server";

    private static File detailsFile() {
        return new File(NmsUtil.AIM_ROOT, "conf" + File.separator + "failover.properties");
    }

    private static synchronized Properties details() {
        Properties details = new Properties();
        try (InputStream in = new FileInputStream(detailsFile())) {
            details.load(in);
        } catch (IOException e) {
            // nothing recorded yet
        }
        return details;
    }

    private static synchronized void record(String... keysAndValues) {
        Properties details = details();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            details.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(detailsFile())) {
            details.store(out, "failover details and state");
        } catch (IOException e) {
            System.err.println("Failover details not recorded: " + e);
        }
    }

    /** Records the other server of the pair: the primary when isPrimary, else the standby. */
    public static void checkFailoverSettings(String host, int port, String protocol, boolean isPrimary) {
        String server = isPrimary ? PRIMARY : STANDBY;
        record(server + ".Host", host, server + ".Port", String.valueOf(port), server + ".Protocol", protocol);
    }

    public static void checkFailoverSettings(String host, int port, String protocol, boolean isPrimary, boolean notify) {
        checkFailoverSettings(host, port, protocol, isPrimary);
    }

    public static void updateFailoverStatus(int role, int status) {
        record("status." + role, String.valueOf(status));
    }

    public static void setServerMode(String mode) {
        record("mode", mode);
    }

    /** "Primary Server" (this server unless another was recorded) and the recorded "Standby Server": Host, Port, Protocol. */
    public static Map getFailoverDetails() {
        Properties details = details();
        Map<String, Properties> servers = new HashMap<String, Properties>();
        for (String server : new String[] {PRIMARY, STANDBY}) {
            if (details.getProperty(server + ".Host") != null) {
                Properties p = new Properties();
                for (String key : new String[] {"Host", "Port", "Protocol"}) {
                    p.setProperty(key, details.getProperty(server + "." + key));
                }
                servers.put(server, p);
            }
        }
        if (!servers.containsKey(PRIMARY)) {
            Properties self = new Properties();
            self.setProperty("Host", getLocalHostName());
            self.setProperty("Port", System.getProperty("jetty.http.port", "8080"));
            self.setProperty("Protocol", NmsUtil.getProtocolName());
            servers.put(PRIMARY, self);
        }
        return servers;
    }

    /** Mails the subject and message to the admin user's mail id through the primary mail server. */
    public static void sendMailToAdministrator(Map message) {
        try {
            List<Map<String, Object>> admin = NmsUtil.relapi.query("SELECT EMAILID FROM AaaLogin WHERE NAME=?", "admin");
            Properties mail = MailServerHandler.getPrimaryMailServer();
            if (admin.isEmpty() || admin.get(0).get("EMAILID") == null || mail == null) {
                System.err.println("No admin mail id or mail server: mail not sent");
                return;
            }
            new SmtpMailer(mail.getProperty("mailservername"), mail.getProperty("fromemailid"),
                    new String[] {(String) admin.get(0).get("EMAILID")}, (String) message.get("subject"), null,
                    mail.getProperty("mailusername"), mail.getProperty("mailpassword"), mail.getProperty("mailserverport"),
                    Boolean.parseBoolean(mail.getProperty("securemode")), Boolean.parseBoolean(mail.getProperty("tlsMode")))
                    .sendMessage((String) message.get("message"));
        } catch (Exception e) {
            System.err.println("Mail to the administrator not sent: " + e);
        }
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** Validates a licence file through the licensing library, which accepts none. */
    public static boolean doValidateLicense(String rootDir, String licenseFile) {
        try {
            Vector users = new CMDClass().getUserList(licenseFile);
            boolean valid = !users.isEmpty() && Wield.getInstance().doValidation(rootDir, (String) users.get(0), licenseFile, false, true);
            System.out.println("Licence file " + licenseFile + (valid ? " applied" : " refused"));
            return valid;
        } catch (IOException e) {
            System.out.println("Licence file " + licenseFile + " refused: " + e.getMessage());
            return false;
        }
    }
}
