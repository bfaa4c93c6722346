// Stand-in for the server's back-end API: heart-beat interval setting and the registered standby servers.
package com.adventnet.nms.commonbe;

import com.adventnet.nms.util.NmsUtil;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GenericBEAPIImpl implements GenericBEAPI {
    private static final GenericBEAPIImpl instance = new GenericBEAPIImpl();
    private final AtomicInteger lastID = new AtomicInteger();
    private final Map<String, Properties> standbys = new ConcurrentHashMap<String, Properties>();

    public static GenericBEAPI getInstance() {
        return instance;
    }

    public long checkHeartBeat() {
        return Long.parseLong(NmsUtil.getSetting("heartbeat.interval", "30"));
    }

    /** The new standby's id, or "-1" when the properties name no HOSTNAME. */
    public String registerForStandByServer(Properties standbyProps) {
        if (standbyProps.getProperty("HOSTNAME", "").isEmpty()) {
            return "-1";
        }
        String id = String.valueOf(lastID.incrementAndGet());
        standbys.put(id, standbyProps);
        return id;
    }

    public void unregisterForStandByServer(String standbyID) {
        if (standbyID != null) {
            standbys.remove(standbyID);
        }
    }
}
