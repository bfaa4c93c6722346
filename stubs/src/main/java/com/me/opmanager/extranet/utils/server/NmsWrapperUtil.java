// Stand-in for the server's build information: the build.number setting.
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.NmsUtil;

public class NmsWrapperUtil {
    public static String getBuildNumber() {
        return NmsUtil.getSetting("build.number", "");
    }
}
