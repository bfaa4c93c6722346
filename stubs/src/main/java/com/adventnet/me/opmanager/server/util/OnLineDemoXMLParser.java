// Stand-in for the server's online-demo switch: the onlinedemo setting.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class OnLineDemoXMLParser {
    private static final OnLineDemoXMLParser instance = new OnLineDemoXMLParser();

    public static OnLineDemoXMLParser getInstance() {
        return instance;
    }

    public boolean isOnLineDemo() {
        return Boolean.parseBoolean(NmsUtil.getSetting("onlinedemo", "false"));
    }
}
