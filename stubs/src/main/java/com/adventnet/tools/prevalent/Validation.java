// Stand-in for the licensing library's licence installer: copies a licence file into <dir>/lib.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Validation {
    private static final Validation instance = new Validation();

    public static Validation getInstance() {
        return instance;
    }

    public void copyLicenseFile(String dir, String licenseFile) throws IOException {
        File target = new File(dir, "lib" + File.separator + "AdventNetLicense.xml");
        target.getParentFile().mkdirs();
        Files.copy(new File(licenseFile).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
