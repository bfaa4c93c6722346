// Stand-in for the server's resource clean-up before it goes to standby: the host program is not rebuilt.
package com.adventnet.me.opmanager.server;

public class OpManagerResourceCleanUp {
    public static void resourceCleanUp() {
        System.out.println("Resources cleaned up (stand-in: the server's caches are not rebuilt here)");
    }
}
