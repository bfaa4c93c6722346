// Stand-in for the server's path utility: the server home, ending with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {
    public static String rootDir = NmsUtil.AIM_ROOT + File.separator;
}
