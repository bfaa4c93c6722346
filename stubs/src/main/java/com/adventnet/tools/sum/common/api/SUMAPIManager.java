// Stand-in for the update manager's patch API: a plain catalogue, <SUM home>/Patch/catalogue.properties.
package com.adventnet.tools.sum.common.api;

import com.adventnet.tools.sum.common.util.SUMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Catalogue lines: "&lt;product&gt;.&lt;version&gt;=&lt;patch file in Patch/&gt;,&lt;display version&gt;", and
 * "currentPatchDisplayVersion=..." for the patch this server has installed itself.
 */
public class SUMAPIManager {
    private final Properties catalogue = new Properties();
    private final boolean readable;
    private String message;

    private SUMAPIManager() {
        boolean read = true;
        try (InputStream in = new FileInputStream(new File(patchDir(), "catalogue.properties"))) {
            catalogue.load(in);
        } catch (IOException e) {
            read = false;
        }
        readable = read;
    }

    public static SUMAPIManager getInstance() {
        return new SUMAPIManager();
    }

    private static File patchDir() {
        return new File(SUMUtil.getSUMHome(), "Patch");
    }

    private String[] entry(String product, String version) {
        String value = catalogue.getProperty(product + "." + version);
        return value == null ? null : value.split("\\s*,\\s*");
    }

    /**
     * 0: the client has the catalogue's patch; 1: a patch is available; 2: none for that version;
     * 3: unknown product; -1: the catalogue can't be read. The fifth argument lists the client's patches.
     */
    public int isCompatible(String product, String version, String latestVersion, String displayVersion, String[] installed,
                            String[] fpVersions, String[] indfpVersions) {
        if (!readable) {
            message = "The patch catalogue can't be read";
            return -1;
        }
        if (catalogue.stringPropertyNames().stream().noneMatch(k -> k.startsWith(product + "."))) {
            message = "Unknown product " + product;
            return 3;
        }
        String[] entry = entry(product, version);
        if (entry == null) {
            message = "No patch for " + product + " " + version;
            return 2;
        }
        if (installed != null && Arrays.asList(installed).contains(entry[1])) {
            message = product + " " + version + " already has " + entry[1];
            return 0;
        }
        message = "Patch " + entry[1] + " is available for " + product + " " + version;
        return 1;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrentPatchDisplayVersion() {
        return catalogue.getProperty("currentPatchDisplayVersion");
    }

    /** The catalogue's patch file; without an entry, a path below the catalogue file, which no file can have, so the download finds none. */
    public String getPatchFilePath(String product, String version) {
        String[] entry = entry(product, version);
        return new File(patchDir(), entry == null ? "catalogue.properties" + File.separator + product + "." + version : entry[0]).getPath();
    }

    /** The patch file and display version for the product and version, empty when there is none. */
    public ArrayList getPPMDetails(String product, String version, String latestVersion, String moduleName, String[] fpVersions,
                                   String[] indfpVersions, int status) {
        String[] entry = entry(product, version);
        return entry == null ? new ArrayList() : new ArrayList(Arrays.asList(entry));
    }

    public String[] getInstallDetails(String product, String version, String moduleName) {
        String[] entry = entry(product, version);
        return entry == null ? new String[0] : entry;
    }
}
