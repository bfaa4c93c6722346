// Stand-in for the server's process runner: a named running process; commandList holds the started names in order.
package com.adventnet.nms.util;

import java.util.Vector;

public class RunProcessSmall implements RunProcessInterface {
    public static Vector commandList = new Vector();
    private final String name;

    public RunProcessSmall(String name) {
        this.name = name;
    }

    public void shutDown() {
        System.out.println("Process " + name + " shut down");
    }
}
