// Stand-in for the licensing library's validator. No licence validates here: doValidation is always false
// and no module details are given; the evaluation figures are read from ../lib/AdventNetLicense.xml.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class Wield {
    private static final Logger logger = Logger.getLogger(Wield.class.getName());
    private static final Wield instance = new Wield();
    private DataClass licence;

    private Wield() {
        reloadXmlFile();
    }

    public static Wield getInstance() {
        return instance;
    }

    /** Null: without a validated licence there are no licence details. */
    public Properties getModuleProperties(String module) {
        return null;
    }

    public String getEvaluationExpiryDate() {
        return licence == null ? null : licence.getEvaluationExpiryDate();
    }

    public int getEvaluationDays() {
        return licence == null ? 0 : licence.getEvaluationDays();
    }

    public boolean doValidation(String dir, String user, String licenseFile, boolean a, boolean b) {
        logger.info("Licence " + licenseFile + " for " + user + " refused: no licence validates in this stand-in");
        return false;
    }

    public void validateInvoke(String module) {
        reloadXmlFile();
    }

    public void validateInvoke(String module, String dir, boolean a, String libDir, boolean b) {
        load(dir + File.separator + libDir + File.separator + "AdventNetLicense.xml");
    }

    public void reloadXmlFile() {
        load(".." + File.separator + "lib" + File.separator + "AdventNetLicense.xml");
    }

    private synchronized void load(String licenseFile) {
        try {
            licence = new InputFileParser(licenseFile).getDataClass();
        } catch (Exception e) {
            licence = null;
            logger.fine("No licence read from " + licenseFile + ": " + e);
        }
    }
}
