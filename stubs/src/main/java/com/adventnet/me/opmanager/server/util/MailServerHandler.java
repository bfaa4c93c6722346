// Stand-in for the server's mail settings: mail.primary.* and mail.secondary.* of the server settings.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class MailServerHandler {
    private static final MailServerHandler instance = new MailServerHandler();
    private static final String[] KEYS = {"mailservername", "mailserverport", "mailusername", "mailpassword", "timeout",
            "fromemailid", "securemode", "tlsMode"};

    public static MailServerHandler getInstance() {
        return instance;
    }

    private static Properties mailServer(String which) {
        Properties server = new Properties();
        for (String key : KEYS) {
            String value = NmsUtil.getSetting("mail." + which + "." + key, null);
            if (value != null) {
                server.setProperty(key, value);
            }
        }
        return server.getProperty("mailservername", "").isEmpty() ? null : server;
    }

    public static Properties getPrimaryMailServer() {
        return mailServer("primary");
    }

    public static Properties getSecondaryMailServer() {
        return mailServer("secondary");
    }

    /** Whether an SMTP server greets (220) at that address within the timeout (seconds, 5 when not given). */
    public static boolean checkMailServer(String server, String port, String user, String password, boolean secure,
                                          String timeout, boolean tls) {
        int millis = 1000 * (timeout == null || timeout.isEmpty() ? 5 : Integer.parseInt(timeout));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, Integer.parseInt(port == null ? "25" : port)), millis);
            socket.setSoTimeout(millis);
            String greeting = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            return greeting != null && greeting.startsWith("220");
        } catch (Exception e) {
            return false;
        }
    }
}
