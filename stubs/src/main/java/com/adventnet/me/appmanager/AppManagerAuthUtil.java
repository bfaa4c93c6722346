// Stand-in for the application-monitoring add-on's check: the appmanager.installed setting.
package com.adventnet.me.appmanager;

import com.adventnet.nms.util.NmsUtil;

public class AppManagerAuthUtil {
    public static boolean isAppManagerInstalled() {
        return Boolean.parseBoolean(NmsUtil.getSetting("appmanager.installed", "false"));
    }
}
