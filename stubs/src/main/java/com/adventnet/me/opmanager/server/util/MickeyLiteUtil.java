// Stand-in for the server's user store: users of the AaaLogin table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MickeyLiteUtil {
    /** The user's AaaLogin row (in any domain when none is given), or null. */
    public static Map<String, Object> getUser(String userName, String domainName) {
        try {
            List<Map<String, Object>> rows = domainName == null || domainName.isEmpty()
                    ? NmsUtil.relapi.query("SELECT * FROM AaaLogin WHERE NAME=?", userName)
                    : NmsUtil.relapi.query("SELECT * FROM AaaLogin WHERE NAME=? AND DOMAINNAME=?", userName, domainName);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            System.err.println("User lookup failed: " + e);
            return null;
        }
    }

    public static Long getUserId(String userName, String domainName) {
        Map<String, Object> user = getUser(userName, domainName);
        return user == null ? null : ((Number) user.get("USER_ID")).longValue();
    }
}
