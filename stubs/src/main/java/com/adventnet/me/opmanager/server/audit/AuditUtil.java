// Stand-in for the server's audit trail: rows of the AuditRecord table.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Properties;

public class AuditUtil {
    private static final AuditUtil instance = new AuditUtil();

    public static AuditUtil getInstance() {
        return instance;
    }

    /** OPERATIONID, TIME, USERNAME, CLIENTADDRESS, MOID, DESCRIPTION and LEVEL of the entry. */
    public void auditEntry(Properties entry) {
        insert(entry.getProperty("OPERATIONID"), Long.parseLong(entry.getProperty("TIME")), entry.getProperty("USERNAME"),
                entry.getProperty("CLIENTADDRESS"), entry.getProperty("MOID"), entry.getProperty("DESCRIPTION"), entry.get("LEVEL"));
    }

    public void doAudit(String operationID, String description, int level, String moid) {
        insert(operationID, System.currentTimeMillis(), "System", null, moid, description, level);
    }

    private void insert(String operationID, long time, String user, String client, String moid, String description, Object level) {
        try {
            NmsUtil.relapi.update("INSERT INTO AuditRecord VALUES (?, ?, ?, ?, ?, ?, ?)", operationID, time, user, client,
                    Long.valueOf(moid), description, level);
        } catch (SQLException e) {
            System.err.println("Audit entry not written: " + e);
        }
    }
}
