// Stand-in for the server's shutdown hook.
package com.adventnet.nms.admin;

public class ShutDownHook extends Thread {
    @Override
    public void run() {
        System.out.println("Server shutting down");
    }
}
