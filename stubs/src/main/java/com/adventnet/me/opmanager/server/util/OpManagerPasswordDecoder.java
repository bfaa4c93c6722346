// Stand-in for the server's password decoder: the same cipher as OpmPAMImpl.
package com.adventnet.me.opmanager.server.util;

public class OpManagerPasswordDecoder {
    public String decrypt(String value) throws Exception {
        return new OpmPAMImpl().encryptdecryptPassword(value, "decrypt", "MLITE_ENCRYPT_DECRYPT");
    }
}
