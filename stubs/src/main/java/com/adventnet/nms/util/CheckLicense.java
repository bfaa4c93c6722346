// Stand-in for the server's licence check: a registered licence counts only when the licensing library validates one.
package com.adventnet.nms.util;

import com.adventnet.tools.prevalent.Wield;

public class CheckLicense {
    private static final CheckLicense instance = new CheckLicense();

    public static CheckLicense getInstance() {
        return instance;
    }

    public boolean isLicenseUpdate() {
        return Wield.getInstance().getModuleProperties("LicenseDetails") != null;
    }
}
