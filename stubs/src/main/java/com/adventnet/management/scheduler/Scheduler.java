// Stand-in for the server's scheduler threads: named schedulers in one list until cleaned up.
package com.adventnet.management.scheduler;

import java.util.Vector;

public class Scheduler {
    private static final Vector schedulerList = new Vector();
    private final String name;

    public Scheduler(String name) {
        this.name = name;
        schedulerList.add(this);
    }

    public static Vector getSchedulerList() {
        return schedulerList;
    }

    public String getName() {
        return name;
    }

    public void stopThis() {
        System.out.println("Scheduler " + name + " stopped");
    }

    public void cleanUp() {
        schedulerList.remove(this);
    }
}
