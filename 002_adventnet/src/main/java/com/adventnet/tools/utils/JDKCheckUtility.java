package com.adventnet.tools.utils;

import java.math.BigDecimal;

/**
 * This class is just to check the minimum Java version that must be used to run the Server.
 * This can also be used across the packages.
 * 
 */

public class JDKCheckUtility
{
    public void checkVersion()
    {
        System.getProperty("java.home");
        String javaversion = System.getProperty("java.version");
        System.getProperty("os.name");
        // Only the digits and dots of the first three characters are compared: "1.4.2" gives 1.4 and
        // fails; "1.6.0" gives 1.6, "11.0.2" gives "11." and "21-ea" gives 21, and these pass.
        BigDecimal bd = new BigDecimal(javaversion.substring(0,Math.min(3, javaversion.length())).replaceAll("[^0-9.]", ""));

        if(bd.compareTo(new BigDecimal("1.5")) < 0)
        {
            System.out.println("Java Version is "+javaversion);
            System.out.println("The server can be started only with the Java Version 1.5 and above only");
            System.out.println("Set the PATH to 1.5 above version of java and restart the server.");
            System.exit(1);
        }


    }
    public static void main(String args[])
    {
        JDKCheckUtility jdk = new JDKCheckUtility();
        jdk.checkVersion();
    }
}
