/*
 * Runs one SUMServerIOAndDataAnalyzer, set up with a 1024-byte BufferSize, through status,
 * details, download and close requests. It then checks the refusals for paths outside the SUM home
 * or outside Patch/, and for objects of the wrong class. ask() serializes the fields as the
 * session tests do and decodes the reply, or gives null when the analyser sends none.
 */
package com.adventnet.tools.sum.server.session;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SUMServerIOAndDataAnalyzerTest {
    @TempDir Path home;
    SUMServerIOAndDataAnalyzer analyzer = new SUMServerIOAndDataAnalyzer();

    @BeforeEach
    void sumHome() throws IOException {
        for (String f : new String[] {"conf/sum.properties", "Patch/catalogue.properties", "Patch/OpManager_7001.ppm"}) {
            Files.createDirectories(home.resolve(f).getParent());
            Files.copy(Path.of("../003_session/sum-home", f), home.resolve(f));
        }
        // Adds two catalogue entries: InHome points at a file inside the SUM home but outside
        // Patch/, and Outside climbs above the home. The leading newline keeps InHome off the
        // copied file's last line.
        Files.writeString(home.resolve("Patch/catalogue.properties"), "\nInHome.1=../conf/sum.properties,x\nOutside.1=../../x,y\n",
                java.nio.file.StandardOpenOption.APPEND);
        System.setProperty("sum.home", home.toString());
        Properties props = new Properties();
        props.setProperty("BufferSize", "1024");
        analyzer.init(props);
    }

    /**
     * The same field encoding as SUMSessionTest.request, so exact Integer and Long boxing matters
     * here too.
     */
    ObjectInputStream ask(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object f : fields) {
                if (f instanceof Integer) out.writeInt((Integer) f);
                else if (f instanceof Long) out.writeLong((Long) f);
                else out.writeObject(f);
            }
        }
        byte[] reply = analyzer.process(bytes.toByteArray());
        return reply == null ? null : new ObjectInputStream(new ByteArrayInputStream(reply));
    }

    @Test
    void statusInstallDetailsDownloadAndCloseWithItsOwnRules() throws Exception {
        // A status request with extra fields: a module name, its version and two nulls.
        ObjectInputStream status = ask(2, "OpManager", "7.0", "7.0", new String[0], "module", "7.0", null, null);
        assertEquals(2, status.readInt());
        assertEquals(1, status.readInt());
        // On a range version the status is 2. The message names both the module's installed
        // version and the server's patch.
        ObjectInputStream range = ask(2, "Other", "7.0", "7.0_range_7.1", new String[0], "module", "6.9 SP-2");
        assertEquals(2, range.readInt());
        assertEquals(2, range.readInt(), "unknown status on a range");
        assertEquals("6.9 SP-2 is installed in the current application and 7.0 SP-1 is installed in the server", range.readObject());
        ObjectInputStream unknown = ask(2, "Other", "7.0", "7.0", new String[0]);
        unknown.readInt();
        assertEquals(3, unknown.readInt());

        ObjectInputStream details = ask(7, "OpManager", "7.0", "module");
        assertEquals(8, details.readInt());
        assertArrayEquals(new String[] {"OpManager_7001.ppm", "7.0 SP-1"}, (String[]) details.readObject());

        // Accepted with code 11. The size that follows sets the offset of the last 10 bytes.
        ObjectInputStream upload = ask(3, "OpManager", "7.0", 4096);
        assertEquals(4, upload.readInt());
        assertEquals(11, upload.readInt());
        long size = upload.readLong();
        // An offset 10 bytes before the end gets a 10-byte frame, not a full 1024.
        ObjectInputStream last = ask(5, size - 10);
        assertEquals(6, last.readInt());
        assertEquals(10, last.readInt());
        assertNull(ask(9));
        assertNull(ask(5, 0L), "no frames after close");
    }

    @Test
    void pathsOutsideTheHomeAndFramesOutsidePatchAreRefusedAndOnlyStringsAreRead() throws Exception {
        // A catalogue path above the home gets no reply at all, and neither does a file name with
        // ../.
        assertNull(ask(3, "Outside", "1", 1024), "outside the SUM home");
        assertNull(ask(3, "x", "y", 1024, "../conf/sum.properties"), "a name must stay in Patch/");
        // InHome is accepted at the request stage with code 11, yet its frame request at 422 gets
        // null, so frames are only read from Patch/.
        ObjectInputStream inHome = ask(3, "InHome", "1", 1024);
        inHome.readInt();
        assertEquals(11, inHome.readInt());
        assertNull(ask(5, 0L), "frames come only from Patch/");
        // An empty Date array where the String array of installed patches belongs is refused with
        // a null reply.
        assertNull(ask(2, "OpManager", "7.0", "7.0", new java.util.Date[0]), "class filter");
    }
}
