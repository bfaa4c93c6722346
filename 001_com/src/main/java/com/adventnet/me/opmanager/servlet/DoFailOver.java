package com.adventnet.me.opmanager.servlet;

import com.adventnet.nms.admin.BEServerData;

import java.util.Properties;

/**
 * Holds the address of the server this one takes over from: built from the HOSTNAME,
 * WEBSERVER_PORT and WEBPROTOCOL of the failover request's server data.
 */
public class DoFailOver
{
    private BEServerData beServerData;

    public void setBEServerData(Properties serverProps)
    {
        beServerData = new BEServerData();
        beServerData.setHostAddress(serverProps.getProperty("HOSTNAME"));
        beServerData.setWebServerPort(Integer.parseInt(serverProps.getProperty("WEBSERVER_PORT")));
        beServerData.setWebProtocol(serverProps.getProperty("WEBPROTOCOL"));
    }

    public BEServerData getBEServerData()
    {
        return beServerData;
    }
}
