// Stand-in for the server's logger: prints with the log level.
package com.adventnet.me.opmanager.utils;

public class OpManagerLogger {
    public static void printLog(int level, String message) {
        System.out.println("[" + level + "] " + message);
    }

    public static void printErr(int level, String message, Throwable error) {
        System.err.println("[" + level + "] " + message + ": " + error);
    }
}
