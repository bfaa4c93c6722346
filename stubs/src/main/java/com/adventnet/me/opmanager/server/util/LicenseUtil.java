// Stand-in for the server's licence utility: an add-on is enabled only by a licence the licensing library validates.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.tools.prevalent.Wield;

public class LicenseUtil {
    public boolean isAddonEnabled(String addon) {
        return Wield.getInstance().getModuleProperties(addon) != null;
    }
}
