// Stand-in for the server's user contact details: the mail id (eId) kept with the user.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.Properties;

public class UserContactInfoUtil {
    private static final UserContactInfoUtil instance = new UserContactInfoUtil();

    public static UserContactInfoUtil getInstance() {
        return instance;
    }

    /** eId when the user has a mail id; empty for an unknown user. */
    public Properties getLoginContactDetails(String userName, String domainName) {
        Properties contact = new Properties();
        Map<String, Object> user = MickeyLiteUtil.getUser(userName, domainName);
        if (user != null && user.get("EMAILID") != null) {
            contact.setProperty("eId", (String) user.get("EMAILID"));
        }
        return contact;
    }
}
