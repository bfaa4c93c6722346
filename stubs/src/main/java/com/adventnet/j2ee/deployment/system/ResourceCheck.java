// Stand-in for the application server's resource check: service ports come from <serverDir>/ports.conf.
package com.adventnet.j2ee.deployment.system;

import java.io.File;
import java.nio.file.Files;

public class ResourceCheck {
    /** The port of a "service=port" line (the last '=' splits), or null when the service is not listed. */
    public static String getPort(String serverDir, String service) throws Exception {
        for (String line : Files.readAllLines(new File(serverDir, "ports.conf").toPath())) {
            int eq = line.lastIndexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(service)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
