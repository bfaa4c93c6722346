// Stand-in for the server's console log.
package com.adventnet.management.log;

import java.io.PrintStream;

public class SystemUtil {
    public static PrintStream cout = System.out;
}
