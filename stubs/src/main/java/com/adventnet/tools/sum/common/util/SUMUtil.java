// Stand-in for the update manager's utilities: the SUM home is the sum.home setting (default: the working folder).
package com.adventnet.tools.sum.common.util;

public class SUMUtil {
    public static String getSUMHome() {
        return System.getProperty("sum.home", ".");
    }

    /** No translations are shipped: the key is the text. */
    public static String getString(String key) {
        return key;
    }
}
