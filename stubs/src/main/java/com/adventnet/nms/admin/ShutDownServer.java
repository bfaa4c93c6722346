// Stand-in for the server's shutdown: the names of the running processes in start order.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.RunProcessSmall;

import java.util.Vector;

public class ShutDownServer {
    public Vector getRunProcessInterface() {
        return new Vector(RunProcessSmall.commandList);
    }
}
