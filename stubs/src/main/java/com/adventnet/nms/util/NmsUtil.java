// Stand-in for the server's core utility: server home (the working folder), settings, texts, database, processes.
package com.adventnet.nms.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.store.relational.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class NmsUtil {
    public static String AIM_ROOT = new File("").getAbsolutePath();
    public static RelationalAPI relapi = new RelationalAPI();
    public static boolean isShutdownRequestReceived = false;
    public static Hashtable runProcessModules = new Hashtable();
    private static final ResourceBundle texts = ResourceBundle.getBundle("com.adventnet.nms.util.NmsStrings");

    static {
        startProcesses();
    }

    /** Starts the processes and schedulers the settings list (the server's start). */
    public static synchronized void startProcesses() {
        for (String name : getSetting("processes", "").split("\\s*,\\s*")) {
            if (!name.isEmpty() && !runProcessModules.containsKey(name)) {
                runProcessModules.put(name, new RunProcessSmall(name));
                RunProcessSmall.commandList.add(name);
            }
        }
        for (String name : getSetting("schedulers", "").split("\\s*,\\s*")) {
            if (!name.isEmpty() && Scheduler.getSchedulerList().stream().noneMatch(s -> ((Scheduler) s).getName().equals(name))) {
                new Scheduler(name);
            }
        }
    }

    public static String GetString(String key) {
        try {
            return texts.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** A setting of conf/server.properties under the server home, read at each call. */
    public static String getSetting(String key, String defaultValue) {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(AIM_ROOT, "conf" + File.separator + "server.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            System.err.println("Server settings not readable: " + e);
        }
        String value = settings.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public static int getServerRole() {
        return Integer.parseInt(getSetting("server.role", "0"));
    }

    public static String getProtocolName() {
        return getSetting("web.protocol", "http");
    }
}
