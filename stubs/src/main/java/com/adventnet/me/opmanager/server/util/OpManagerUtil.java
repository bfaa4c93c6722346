// Stand-in for the server's restart. The host program is not rebuilt: the stand-ins' state is reset instead.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class OpManagerUtil {
    private static final OpManagerUtil instance = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return instance;
    }

    public void restartTheProduct() {
        System.out.println("Restart asked for: the stand-in server starts its processes and schedulers again");
        NmsUtil.isShutdownRequestReceived = false;
        NmsUtil.startProcesses();
    }
}
