// Stand-in for the server's start: the shutdown hook it registers.
package com.adventnet.nms.startnms;

import com.adventnet.nms.admin.ShutDownHook;

public class PrintMessage {
    public static ShutDownHook shutdown = new ShutDownHook();

    static {
        Runtime.getRuntime().addShutdownHook(shutdown);
    }
}
