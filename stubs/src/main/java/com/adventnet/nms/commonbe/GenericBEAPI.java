// Stand-in for the server's back-end API interface.
package com.adventnet.nms.commonbe;

import java.util.Properties;

public interface GenericBEAPI {
    long checkHeartBeat();

    String registerForStandByServer(Properties standbyProps);

    void unregisterForStandByServer(String standbyID);
}
