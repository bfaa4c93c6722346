// Stand-in for the server's rebranding settings: the notification mail id setting.
package com.adventnet.me.opmanager.rebrand;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class RebrandingUtil {
    private static final RebrandingUtil instance = new RebrandingUtil();

    public static RebrandingUtil getInstance() {
        return instance;
    }

    public Properties getRebrandProps() {
        Properties props = new Properties();
        props.setProperty("notificationMailId", NmsUtil.getSetting("notificationMailId", ""));
        return props;
    }
}
