// Stand-in for the licensing library's command helper: the users a licence file lists.
package com.adventnet.tools.prevalent;

import java.io.IOException;
import java.util.Vector;

public class CMDClass {
    public Vector getUserList(String licenseFile) throws IOException {
        return new InputFileParser(licenseFile).getDataClass().getUsers();
    }
}
