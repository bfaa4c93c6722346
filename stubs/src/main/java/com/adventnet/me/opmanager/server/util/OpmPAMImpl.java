// Stand-in for the server's credential cipher: AES with a key derived from the key name, hex text.
package com.adventnet.me.opmanager.server.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OpmPAMImpl {
    /** mode "encrypt" gives hex cipher text, "decrypt" the plain text of such hex. */
    public String encryptdecryptPassword(String value, String mode, String keyName) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        boolean encrypt = "encrypt".equals(mode);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        if (encrypt) {
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + sealed.length * 2 + "x", new BigInteger(1, sealed));
        }
        byte[] sealed = new byte[value.length() / 2];
        for (int i = 0; i < sealed.length; i++) {
            sealed[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
    }
}
