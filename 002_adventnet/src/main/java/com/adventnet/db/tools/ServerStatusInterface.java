package com.adventnet.db.tools;

import java.util.Map;

/**
 * Tells ReinitializeDB whether the server still runs on the database that the connection map
 * (ConnectionURL, UserName, Password, DriverClass) names.
 */
public interface ServerStatusInterface
{
    boolean isServerRunning(Map properties);
}
