// Stand-in for the application-monitoring add-on's user sync: records which users wait to be synced.
package com.adventnet.me.appmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppManagerRequestUtil {
    private static final Map<Long, String> pendingSync = new ConcurrentHashMap<Long, String>();

    public static void updateAPMUserSyncStatus(Long userId, String userName, String password, String domainName) {
        pendingSync.put(userId, userName);
        System.out.println("User " + userName + " marked for sync with the application-monitoring add-on");
    }
}
