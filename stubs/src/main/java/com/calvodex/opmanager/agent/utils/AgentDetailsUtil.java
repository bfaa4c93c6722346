// Stand-in for the server's agent details: the standby's host and port in conf/standbyserver.properties.
package com.calvodex.opmanager.agent.utils;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class AgentDetailsUtil {
    /** From hostName/webServerPort, or from the HOSTNAME/WEBSERVER_PORT of standbyprops ({K=V, ...}). */
    public static void updateStandByServerDetails(HttpServletRequest request) {
        String host = request.getParameter("hostName"), port = request.getParameter("webServerPort");
        try {
            if (host == null && request.getParameter("standbyprops") != null) {
                Properties props = new Properties();
                props.load(new StringReader(request.getParameter("standbyprops").replaceAll("[{}]", "").replace(',', '\n')));
                host = props.getProperty("HOSTNAME");
                port = props.getProperty("WEBSERVER_PORT");
            }
            if (host == null) {
                return;
            }
            Properties standby = new Properties();
            standby.setProperty("STANDBY_HOST", host);
            standby.setProperty("STANDBY_PORT", String.valueOf(port));
            try (OutputStream out = new FileOutputStream(new File(NmsUtil.AIM_ROOT, "conf" + File.separator + "standbyserver.properties"))) {
                standby.store(out, "standby server");
            }
        } catch (IOException e) {
            System.err.println("Standby details not written: " + e);
        }
    }
}
