// Stand-in for the server's device details: checks an encrypted user name and password against the stored user.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.PAM;

import java.net.URLDecoder;

public class OpManagerDeviceDetails {
    public boolean checkUserNameAndPassword(String userName, String domainName, String password, String remoteHost) {
        try {
            OpManagerPasswordDecoder decoder = new OpManagerPasswordDecoder();
            PAM.login(decoder.decrypt(URLDecoder.decode(userName, "UTF-8")), decoder.decrypt(URLDecoder.decode(password, "UTF-8")),
                    "NULL".equals(domainName) ? null : domainName, null);
            return true;
        } catch (Exception e) {
            System.out.println("Sign-in from " + remoteHost + " refused: " + e.getMessage());
            return false;
        }
    }
}
