/*
 * Checks that LogViewerI18NUtil gives a key's bundle text only for a logger under the bundle's
 * package and otherwise returns the key itself, and that JDKCheckUtility.main prints nothing on
 * the Java running the tests.
 */
package com.adventnet.logging.logviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.tools.utils.JDKCheckUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogViewerAndJDKCheckTest {

    @Test
    void loggersUnderABundlePackageGetItsTextsAndOthersTheKey() {
        System.setProperty("i18n.properties.dir", "target/test-classes");
        LogViewerI18NUtil.initResourceBundles();
        assertEquals("Log Viewer", LogViewerI18NUtil.getString("logviewer.title", "a.b.c.SomeLogger"));
        assertEquals("no.such.key", LogViewerI18NUtil.getString("no.such.key", "a.b.c.SomeLogger"));
        assertEquals("logviewer.title", LogViewerI18NUtil.getString("logviewer.title", "x.y.OtherLogger"));
    }

    @Test
    void jdkCheckPassesSilentlyOnThisJava() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is caught by swapping System.out, and the finally puts the old stream back even
        // if main throws, so later tests still print.
        System.setOut(new PrintStream(out, true));
        try {
            JDKCheckUtility.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("", out.toString());
    }
}
