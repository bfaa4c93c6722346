// Stand-in for the security framework's key check: the keys other products call back with, in the AuthKey table.
package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ITOMSecurityUtil {
    private static final ITOMSecurityUtil instance = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return instance;
    }

    public boolean isValidAuthKey(String product, String keyName, String key) {
        try {
            List<Map<String, Object>> rows = NmsUtil.relapi.query("SELECT AUTHKEY FROM AuthKey WHERE PRODUCT=? AND KEYNAME=?", product, keyName);
            return key != null && !rows.isEmpty() && key.equals(rows.get(0).get("AUTHKEY"));
        } catch (SQLException e) {
            System.err.println("Key lookup failed: " + e);
            return false;
        }
    }
}
