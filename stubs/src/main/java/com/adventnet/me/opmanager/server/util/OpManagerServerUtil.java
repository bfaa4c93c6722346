// Stand-in for the server's utility: audit operation ids, and clearing or deleting alarms in the Alarm table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Map;

public class OpManagerServerUtil {
    public static Map auditOperations = Map.of("webclient.audit.failover.standbyMonitoring", 701,
            "webclient.audit.failover.standbyManualShutdown", 702, "webclient.audit.failover.standbyPrimaryShutdown", 703,
            "opm.audit.probe.add", 704);

    /** "Clear" sets the alarm's severity to Clear; any other action deletes it. */
    public void actionForClearOrDeleteAlarm(String source, String entity, String action, String userName) {
        try {
            if ("Clear".equals(action)) {
                NmsUtil.relapi.update("UPDATE Alarm SET SEVERITY='Clear', MODIFIEDBY=? WHERE SOURCE=? AND ENTITY=?", userName, source, entity);
            } else {
                NmsUtil.relapi.update("DELETE FROM Alarm WHERE SOURCE=? AND ENTITY=?", source, entity);
            }
        } catch (SQLException e) {
            System.err.println("Alarm " + action + " failed: " + e);
        }
    }
}
