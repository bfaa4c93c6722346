// Stand-in for the licensing library's parsed licence data.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class DataClass {
    private final String licenseFileKey;
    private final Vector<String> users;
    private final int evaluationDays;
    private final String evaluationExpiryDate;

    DataClass(String licenseFileKey, Vector<String> users, int evaluationDays, String evaluationExpiryDate) {
        this.licenseFileKey = licenseFileKey;
        this.users = users;
        this.evaluationDays = evaluationDays;
        this.evaluationExpiryDate = evaluationExpiryDate;
    }

    public String getLicenseFileKey() {
        return licenseFileKey;
    }

    Vector<String> getUsers() {
        return users;
    }

    int getEvaluationDays() {
        return evaluationDays;
    }

    String getEvaluationExpiryDate() {
        return evaluationExpiryDate;
    }
}
