// Stand-in for the probe's failover notices to the central server (central.* settings), and the stored network shares.
package com.calvodex.opmanager.server.util;

import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.util.NmsUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OpManagerFailoverUtil {
    private static final OpManagerFailoverUtil instance = new OpManagerFailoverUtil();

    public static OpManagerFailoverUtil getInstance() {
        return instance;
    }

    private static String enc(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** Posts standbyUpdateInCentral with the central server's API key, this probe's name, the server mode (PRIMARY when null) and the server's address. */
    public static void sendStandbyStatusToCentral(String status, BEServerData server, String mode) {
        String body = "operation=standbyUpdateInCentral&foAuth=" + enc(NmsUtil.getSetting("central.apikey", ""))
                + "&customerName=" + enc(NmsUtil.getSetting("probe.name", ""))
                + "&serverRole=" + enc(mode == null ? "PRIMARY" : mode) + "&status=" + enc(status)
                + "&probeNATName=" + enc(server.getHostAddress()) + "&probeNATProtocol=" + enc(server.getWebProtocol())
                + "&probeNATPort=" + server.getWebServerPort();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(NmsUtil.getSetting("central.protocol", "http") + "://"
                    + NmsUtil.getSetting("central.host", "localhost") + ":" + NmsUtil.getSetting("central.port", "8080")
                    + "/servlet/com.adventnet.me.opmanager.servlet.FailOverHelperServlet").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Central server: " + new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            System.err.println("Standby status not sent to the central server: " + e);
        }
    }

    public void sendStandbyDetails(String host, String port, String action) {
        BEServerData standby = new BEServerData();
        standby.setHostAddress(host);
        standby.setWebServerPort(Integer.parseInt(port));
        standby.setWebProtocol("http");
        sendStandbyStatusToCentral(action, standby, "STANDBY");
    }

    /** sharedType, sharedUrl, domainName, userName and password of the probe's share (null where not stored); empty when none is stored. */
    public Map<String, String> getNetworkShareForThisProbe(String customerName) {
        Map<String, String> share = new HashMap<String, String>();
        try {
            List<Map<String, Object>> rows = NmsUtil.relapi.query("SELECT * FROM ProbeNetworkShare WHERE CUSTOMERNAME=?", customerName);
            if (!rows.isEmpty()) {
                String[][] names = {{"sharedType", "SHAREDTYPE"}, {"sharedUrl", "SHAREDURL"}, {"domainName", "DOMAINNAME"},
                        {"userName", "USERNAME"}, {"password", "PASSWORD"}};
                for (String[] name : names) {
                    share.put(name[0], Objects.toString(rows.get(0).get(name[1]), null));
                }
            }
        } catch (SQLException e) {
            System.err.println("Network share lookup failed: " + e);
        }
        return share;
    }
}
