// Stand-in for the update manager's state holder: the caller sets the loaded patch XML data and the state number.
package com.adventnet.tools.update;

public class UpdateManagerUtil {
    private static volatile XmlData xmlData;
    private static volatile int state;

    public static XmlData getXmlData() {
        return xmlData;
    }

    public static void setXmlData(XmlData data) {
        xmlData = data;
    }

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
    }
}
