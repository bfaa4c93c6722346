// Stand-in for the update manager's patch XML data: only its custom patch validator.
package com.adventnet.tools.update;

public class XmlData {
    private final CustomPatchValidator customPatchValidator;

    public XmlData(CustomPatchValidator customPatchValidator) {
        this.customPatchValidator = customPatchValidator;
    }

    public CustomPatchValidator getCustomPatchValidator() {
        return customPatchValidator;
    }
}
