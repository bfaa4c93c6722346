// Stand-in for the standby server's shutdown hook.
package com.adventnet.nms.admin;

public class StandbyShutDownHook extends Thread {
    private static final StandbyShutDownHook instance = new StandbyShutDownHook();

    public static StandbyShutDownHook getInstance() {
        return instance;
    }

    @Override
    public void run() {
        System.out.println("Standby server shutting down");
    }
}
