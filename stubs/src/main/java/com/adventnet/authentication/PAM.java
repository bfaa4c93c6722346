// Stand-in for the server's sign-in module: checks a user's password against the stored one.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {
    public static Subject login(String userName, String password, String domainName, HttpServletRequest request) throws Exception {
        Map<String, Object> user = MickeyLiteUtil.getUser(userName, domainName);
        if (user == null || password == null || !AuthUtil.hash(password).equals(user.get("PASSWORD"))) {
            throw new FailedLoginException("Wrong user name or password for " + userName);
        }
        Subject subject = new Subject();
        subject.getPrincipals().add((Principal) () -> userName);
        return subject;
    }
}
