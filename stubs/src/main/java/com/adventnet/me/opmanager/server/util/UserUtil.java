// Stand-in for the server's user utility: the Admin role from the role tables, and signing out changed users.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserUtil {
    private static final UserUtil instance = new UserUtil();

    public static UserUtil getInstance() {
        return instance;
    }

    public boolean isAdminUser(String userName, String domainName) {
        Map<String, Object> user = MickeyLiteUtil.getUser(userName, domainName);
        try {
            return user != null && !NmsUtil.relapi.query("SELECT r.NAME FROM AaaAuthorizedRole a, AaaRole r "
                    + "WHERE a.ROLE_ID=r.ROLE_ID AND a.USER_ID=? AND r.NAME='Admin'", user.get("USER_ID")).isEmpty();
        } catch (SQLException e) {
            System.err.println("Role lookup failed: " + e);
            return false;
        }
    }

    /** Ends the session of this request; sign-in (BASIC) asks every later request for the new password. */
    public void logoutPassChangedUser(HttpServletRequest request, String[] userIds) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        System.out.println("Signed out users " + Arrays.toString(userIds));
    }
}
