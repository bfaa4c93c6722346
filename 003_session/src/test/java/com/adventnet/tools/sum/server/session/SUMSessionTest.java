/*
 * Drives the update-manager session code end to end. The tests build requests the same way:
 * analyser fields serialized by request(), optionally wrapped by framed() in a PDU with a 4-byte
 * length. They go to a SUMTcpRequestHandler over a loopback socket, to SUMServer over HTTP, or
 * straight into a SUMServerIOAndDataAnalyzer. Each test first copies the sum-home settings,
 * catalogue and patch file into a temporary SUM home and points sum.home at it, so a test can
 * rewrite or delete those files without touching the others.
 */
package com.adventnet.tools.sum.server.session;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.server.SUMServer;
import com.adventnet.tools.sum.transport.SUMSocketSession;

import java.io.*;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SUMSessionTest {
    /**
     * A fresh directory per test, so edits to sum.properties or the catalogue do not carry over.
     */
    @TempDir Path home;

    @BeforeEach
    void copySumHome() throws IOException {
        for (String f : new String[] {"conf/sum.properties", "Patch/catalogue.properties", "Patch/OpManager_7001.ppm"}) {
            Files.createDirectories(home.resolve(f).getParent());
            Files.copy(Path.of("sum-home", f), home.resolve(f));
        }
        System.setProperty("sum.home", home.toString());
    }

    /**
     * Writes each Integer as a raw int and each Long as a raw long, so callers must box the exact
     * type, as in (long) got.size(). Anything else, null included, goes through writeObject. All
     * fields share one stream, in the order the analyser reads them.
     */
    static byte[] request(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object f : fields) {
                if (f instanceof Integer) out.writeInt((Integer) f);
                else if (f instanceof Long) out.writeLong((Long) f);
                else out.writeObject(f);
            }
        }
        return bytes.toByteArray();
    }

    static ObjectInputStream reply(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * The uniqueID is always "req1", which the TCP test expects back. DataOutputStream writes the
     * length big-endian: a 300-byte PDU gets the prefix 0, 0, 1, 44. That prefix is the 4 bytes
     * SUMServer.opensSession skips.
     */
    static byte[] framed(String id, byte[] data) throws IOException {
        byte[] pdu = SUMPDU.serializePDU(new SUMPDU(id, "req1", data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(pdu.length);
        bytes.write(pdu);
        return bytes.toByteArray();
    }

    /**
     * A new analyser per call starts with no open download. Only BufferSize is set, so the
     * frame-size rules below depend on that one value.
     */
    static SUMServerIOAndDataAnalyzer analyzer(String bufferSize) {
        SUMServerIOAndDataAnalyzer a = new SUMServerIOAndDataAnalyzer();
        Properties props = new Properties();
        props.setProperty("BufferSize", bufferSize);
        a.init(props);
        return a;
    }

    /** With no session.* settings: the default analyser, over TCP and HTTP. */
    @Test
    void tcpSessionOpensAnswersAndEndsWhenTheClientGoes() throws Exception {
        // Overwrites the settings with just the download switch, leaving no session.* keys, so the
        // handlers fall back to the default analyser.
        Files.writeString(home.resolve("conf/sum.properties"), "downloadEnabled=true\n");
        assertEquals("OPEN_SESSION", SUMPDU.deSerializePDU(new SUMHttpRequestHandler("h").process(new ByteArrayInputStream(framed("OPEN_SESSION", request(0))))).id);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Thread handler;
        // The client connects before accept is called. The backlog of 1 holds that connection
        // until server.accept() hands it to the handler. Closing the client when the try block
        // ends is what lets the handler's session end.
        try (ServerSocket server = new ServerSocket(0, 1, loopback); Socket client = new Socket(loopback, server.getLocalPort())) {
            handler = new Thread(new SUMTcpRequestHandler(new SUMSocketSession(server.accept()), "1"));
            handler.start();
            // A 5 s read timeout makes a missing reply fail the test instead of blocking it.
            client.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            client.getOutputStream().write(framed("OPEN_SESSION", request(0)));
            // Replies use the same framing as requests, so readInt gives the PDU length and
            // readNBytes reads exactly that many bytes.
            SUMPDU opened = SUMPDU.deSerializePDU(in.readNBytes(in.readInt()));
            assertEquals("req1", opened.uniqueID);
            ObjectInputStream session = reply(opened.data);
            assertEquals(1, session.readInt());
            // The session name is the client's host name followed by one or more digits.
            assertTrue(((String) session.readObject()).matches(loopback.getHostName() + "\\d+"));
            // Status request: code 2, product, version, install dir and an empty list of installed
            // patches. The reply's code 2 and status 1 match status("OpManager", "7.0") below.
            client.getOutputStream().write(framed("STATUS", request(2, "OpManager", "7.0", "dir", new String[0])));
            ObjectInputStream status = reply(SUMPDU.deSerializePDU(in.readNBytes(in.readInt())).data);
            assertEquals(2, status.readInt());
            assertEquals(1, status.readInt());
        }
        // The socket is closed by now, so a live handler after 5 s means the session did not
        // notice the client leaving.
        handler.join(5000);
        assertFalse(handler.isAlive());
    }

    static SUMPDU post(URL server, byte[] body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) server.openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body);
        return SUMPDU.deSerializePDU(http.getInputStream().readAllBytes());
    }

    static String open(URL server) throws Exception {
        SUMPDU opened = post(server, framed("OPEN_SESSION", request(0)));
        assertEquals("OPEN_SESSION", opened.id);
        ObjectInputStream session = reply(opened.data);
        assertEquals(1, session.readInt());
        return (String) session.readObject();
    }

    @Test
    void httpBodiesGoToTheHostsLatestSessionAndJunkClosesIt() throws Exception {
        int tcpPort, httpPort;
        // Binding port 0 makes the OS pick two free ports. Both sockets close before SUMServer
        // starts, so it can bind them itself.
        try (ServerSocket tcp = new ServerSocket(0); ServerSocket http = new ServerSocket(0)) {
            tcpPort = tcp.getLocalPort();
            httpPort = http.getLocalPort();
        }
        Files.writeString(home.resolve("conf/sum.properties"), "tcpPort=" + tcpPort + "\nhttpPort=" + httpPort + "\n", StandardOpenOption.APPEND);
        // SUMServer.main never returns from its accept loop, so it runs on a daemon thread that
        // does not keep the JVM alive.
        Thread server = new Thread(() -> assertDoesNotThrow(() -> SUMServer.main(new String[0])));
        server.setDaemon(true);
        server.start();
        URL url = new URL("http://127.0.0.1:" + httpPort + "/");
        String first = null;
        // A ConnectException means the HTTP server is not listening yet. The loop retries every
        // 100 ms and gives up after 100 tries, about 10 s.
        for (int i = 0; first == null; i++) {
            try {
                first = open(url);
            } catch (ConnectException notYet) {
                assertTrue(i < 100, "server started");
                Thread.sleep(100);
            }
        }
        // Details request, code 7, is answered with code 8 and the patch file name with its
        // version.
        ObjectInputStream details = reply(post(url, framed("DETAILS", request(7, "OpManager", "7.0", "web"))).data);
        assertEquals(8, details.readInt());
        assertArrayEquals(new String[] {"OpManager_7001.ppm", "7.0 SP-1"}, (String[]) details.readObject());
        // Posts each request as a DOWNLOAD PDU and returns the reply data, so download() can drive
        // the HTTP server just like an analyser.
        Session http = r -> post(url, framed("DOWNLOAD", r)).data;
        assertEquals(512, download(http, 512, null));
        open(url);
        // open() replaces this host's handler. Asking for 5000 now yields 1024, so the 512 agreed
        // in the previous session is not carried over.
        assertEquals(1024, download(http, 5000, null), "the new session's own frame size");
        // Two bytes cannot hold a length and a PDU. opensSession's copyOfRange(body, 4, 2) throws
        // and gives false, and the session's reply is CLOSE_SESSION.
        assertEquals("CLOSE_SESSION", post(url, new byte[] {0, 0}).id);
    }

    /**
     * Reads the whole status reply: code 2, the status, a non-null object, true, another object,
     * then the status once more, which must equal the first.
     */
    int status(String product, String version, String... installed) throws Exception {
        ObjectInputStream r = reply(analyzer("1024").process(request(2, product, version, "dir", installed)));
        assertEquals(2, r.readInt());
        int status = r.readInt();
        assertNotNull(r.readObject());
        assertTrue(r.readBoolean());
        r.readObject();
        assertEquals(status, r.readInt());
        return status;
    }

    @Test
    void patchStatusComesFromTheCatalogueAndIsClamped() throws Exception {
        // Expected statuses: 1 with nothing installed, 0 once "7.0 SP-1" is installed, 2 for a
        // version beyond the catalogue, 3 for an unknown product.
        assertEquals(1, status("OpManager", "7.0"));
        assertEquals(0, status("OpManager", "7.0", "7.0 SP-1"));
        assertEquals(1, status("OpManager", "6.0"), "6.0 is asked as 7.0");
        assertEquals(2, status("OpManager", "8.0"));
        assertEquals(3, status("Other", "7.0"));
        Files.delete(home.resolve("Patch/catalogue.properties"));
        // With no catalogue the status lookup yields -1, and the reply carries 3 instead.
        assertEquals(3, status("OpManager", "7.0"), "-1 from the API is sent as 3");
        // A Date where the product name belongs makes process return null.
        assertNull(analyzer("1024").process(request(2, new java.util.Date(), "7.0", "dir", new String[0])), "class filter");
    }

    @Test
    void downloadSendsTheFileInFramesUntilClosed() throws Exception {
        SUMServerIOAndDataAnalyzer a = analyzer("1024");
        // Version 6.5 has no catalogue entry, so the download reply stops after code 4 and refusal
        // code 10.
        ObjectInputStream none = reply(analyzer("1024").process(request(3, "OpManager", "6.5", 5000)));
        assertArrayEquals(new int[] {4, 10}, new int[] {none.readInt(), none.readInt()}, "no catalogue entry, no file");
        ObjectInputStream r = reply(a.process(request(3, "OpManager", "7.0", 5000)));
        assertEquals(4, r.readInt());
        assertEquals(11, r.readInt());
        // After code 11 come the file size and frame count as longs, then the frame size as an int
        // and the file name.
        long size = r.readLong(), frames = r.readLong();
        assertEquals(1024, r.readInt());
        assertEquals("OpManager_7001.ppm", r.readObject());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        List<Integer> lengths = new ArrayList<>();
        for (long i = 0; i < frames; i++) {
            // Each frame request, code 5, carries its offset: here the bytes received so far. The
            // reply is code 6, the frame length, then that many bytes.
            ObjectInputStream frame = reply(a.process(request(5, (long) got.size())));
            assertEquals(6, frame.readInt());
            lengths.add(frame.readInt());
            got.write(frame.readNBytes(lengths.get(lengths.size() - 1)));
        }
        assertArrayEquals(Files.readAllBytes(home.resolve("Patch/OpManager_7001.ppm")), got.toByteArray());
        // The last frame holds the remainder. For example, a 2500-byte file comes as 1024, 1024
        // and 452, and 2500 % 1024 = 452.
        assertEquals(size % 1024, (long) lengths.get(lengths.size() - 1));
        // Code 9 closes the download and gets no reply.
        assertNull(a.process(request(9)));
        assertNull(a.process(request(5, 0L)), "no frames after close");
    }

    /** A session's transport: the analyser itself, or the server over HTTP. */
    interface Session {
        byte[] process(byte[] request) throws Exception;
    }

    /** The frame size a download request is answered with, or the reply code when it is refused. */
    static int download(Session session, int frameSize, String name) throws Exception {
        // The name is written even when null. The reply starts with code 4 whatever the outcome.
        ObjectInputStream r = reply(session.process(request(3, "OpManager", "7.0", frameSize, name)));
        assertEquals(4, r.readInt());
        int code = r.readInt();
        // 11 means accepted: the size and frame count longs are skipped and the frame size is
        // returned. Any other code is returned as it is.
        if (code == 11) {
            r.readLong();
            r.readLong();
            return r.readInt();
        }
        return code;
    }

    @Test
    void downloadRefusalsAndFrameSizeRules() throws Exception {
        // A name leaving Patch/ and a missing file both get 10. A 5000000 buffer caps a 2000000
        // request at 1048576 bytes, and an unparseable BufferSize falls back to 8192. A client
        // size below the buffer, 512, is kept, and downloadEnabled=false gives 12.
        assertEquals(10, download(analyzer("1024")::process, 1024, "../conf/sum.properties"));
        assertEquals(10, download(analyzer("1024")::process, 1024, "missing.ppm"));
        assertEquals(1048576, download(analyzer("5000000")::process, 2000000, "OpManager_7001.ppm"), "capped at 1 MB");
        assertEquals(8192, download(analyzer("none")::process, 10000, "OpManager_7001.ppm"), "default size");
        assertEquals(512, download(analyzer("1024")::process, 512, "OpManager_7001.ppm"), "client's smaller size");
        Files.writeString(home.resolve("conf/sum.properties"), "downloadEnabled=false\n");
        assertEquals(12, download(analyzer("1024")::process, 1024, "OpManager_7001.ppm"));
    }
}
