// Stand-in for the update manager's log: java.util.logging under the name "SUM".
package com.adventnet.tools.sum.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SUMLogManager {
    private static final Logger logger = Logger.getLogger("SUM");

    public static void log(String message) {
        logger.info(message);
    }

    public static void fail(String message) {
        logger.warning(message);
    }

    public static void fail(String message, Throwable cause) {
        logger.log(Level.WARNING, message, cause);
    }
}
