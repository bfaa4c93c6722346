// Stand-in for the server's failover manager: the heart-beat scheduler it starts and stops.
package com.adventnet.nms.admin;

import com.adventnet.management.scheduler.Scheduler;

public class BEFailOverManager {
    private static final BEFailOverManager instance = new BEFailOverManager();
    private Scheduler heartBeat;

    public static BEFailOverManager getInstance() {
        return instance;
    }

    public synchronized void startHeartBeating() {
        if (heartBeat == null) {
            heartBeat = new Scheduler("HeartBeatScheduler");
        }
    }

    public synchronized void stopHeartBeatTasks() {
        if (heartBeat != null) {
            heartBeat.stopThis();
            heartBeat.cleanUp();
            heartBeat = null;
        }
    }
}
