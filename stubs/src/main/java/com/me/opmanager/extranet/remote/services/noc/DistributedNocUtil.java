// Stand-in for the central server's probe cache: each probe's state, status and server mode, in memory.
package com.me.opmanager.extranet.remote.services.noc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedNocUtil {
    private static final DistributedNocUtil instance = new DistributedNocUtil();
    private final Map<String, String> probes = new ConcurrentHashMap<String, String>();

    public static DistributedNocUtil getInstance() {
        return instance;
    }

    public void updateCache(int state, String customerName, String status, String serverMode) {
        probes.put(customerName + "/" + serverMode, state + " " + status);
        System.out.println("Probe " + customerName + " (" + serverMode + "): state " + state + ", " + status);
    }
}
