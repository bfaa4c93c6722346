// Stand-in for the server's authentication utility: passwords in AaaLogin, stored as "MD5:" + hex MD5.
package com.adventnet.authentication.util;

import com.adventnet.nms.util.NmsUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AuthUtil {
    /** The stored form of a password, which the container's JDBC login service checks too. */
    public static String hash(String password) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        return "MD5:" + String.format("%032x", new BigInteger(1, md5));
    }

    public static void changePassword(String userName, String changedBy, String password) throws Exception {
        if (NmsUtil.relapi.update("UPDATE AaaLogin SET PASSWORD=? WHERE NAME=?", hash(password), userName) == 0) {
            throw new Exception("No user " + userName);
        }
        System.out.println("Password of " + userName + " changed by " + changedBy);
    }
}
