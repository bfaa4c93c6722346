// Stand-in for the server's database utility: a probe's NAT address from FailOverDetails.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpManagerDBUtil {
    private static final OpManagerDBUtil instance = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return instance;
    }

    /** natName, natProtocol and natPort of the probe in that server mode; empty when none is recorded. */
    public Map<String, String> getProbeNATDetails(String probeName, String serverMode) {
        Map<String, String> nat = new HashMap<String, String>();
        try {
            List<Map<String, Object>> rows = NmsUtil.relapi.query("SELECT f.NATNAME, f.NATPROTOCOL, f.NATPORT FROM FailOverDetails f, "
                    + "ManagedObject m WHERE f.ID=m.MOID AND m.NAME=? AND f.SERVERMODE=?", probeName, serverMode);
            if (!rows.isEmpty()) {
                nat.put("natName", String.valueOf(rows.get(0).get("NATNAME")));
                nat.put("natProtocol", String.valueOf(rows.get(0).get("NATPROTOCOL")));
                nat.put("natPort", String.valueOf(rows.get(0).get("NATPORT")));
            }
        } catch (SQLException e) {
            System.err.println("Probe NAT lookup failed: " + e);
        }
        return nat;
    }
}
