// Stand-in for the server's password policy: the password.* settings.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;

public class PasswordPolicyUtil {
    private static final PasswordPolicyUtil instance = new PasswordPolicyUtil();

    public static PasswordPolicyUtil getInstance() {
        return instance;
    }

    public Map getPasswordPolicy() {
        Map<String, Object> policy = new HashMap<String, Object>();
        policy.put("minLength", Integer.valueOf(NmsUtil.getSetting("password.minLength", "8")));
        policy.put("loginName_indepndt", Boolean.valueOf(NmsUtil.getSetting("password.loginNameIndependent", "true")));
        return policy;
    }
}
