// Stand-in for the server's file names: the database settings under the server home.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
    public static final String DBPARAMS_CONF = NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "database_params.conf";
}
