// Stand-in for the update manager's custom patch validator entry of a patch XML.
package com.adventnet.tools.update;

public class CustomPatchValidator {
    private final String validatorClass;

    public CustomPatchValidator(String validatorClass) {
        this.validatorClass = validatorClass;
    }

    public String getValidatorClass() {
        return validatorClass;
    }
}
