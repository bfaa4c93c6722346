// Stand-in for the update manager's settings parser: reads <SUM home>/conf/sum.properties on each getInstance.
package com.adventnet.tools.sum.common.util;

import com.adventnet.tools.sum.log.SUMLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SUMParser {
    private static final String SESSION = "session.";
    private final Properties settings = new Properties();

    private SUMParser() {
        try (InputStream in = new FileInputStream(new File(SUMUtil.getSUMHome(), "conf/sum.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            SUMLogManager.fail("SUM settings not readable", e);
        }
    }

    public static SUMParser getInstance() {
        return new SUMParser();
    }

    /** A fresh copy of the session.* settings (className, BufferSize, ...), without the prefix; null when none is set. */
    public Properties getSessionServerClassProps() {
        Properties session = select(true);
        return session.isEmpty() ? null : session;
    }

    /** The settings other than the session.* ones: ports, bind host, download switch. */
    public Properties getServerProps() {
        return select(false);
    }

    public boolean isDownLoadEnabled() {
        return Boolean.parseBoolean(settings.getProperty("downloadEnabled"));
    }

    private Properties select(boolean session) {
        Properties selected = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(SESSION) == session) {
                selected.setProperty(session ? key.substring(SESSION.length()) : key, settings.getProperty(key));
            }
        }
        return selected;
    }
}
