// Stand-in for the server's common utility: whether a web server answers at an address.
package com.adventnet.me.opmanager.server.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpmCommonUtil {
    public static boolean checkServerIsRunning(String host, String port, boolean isHttps) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL((isHttps ? "https" : "http") + "://" + host + ":" + port + "/").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.getResponseCode();
            conn.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
