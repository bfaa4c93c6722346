/*
 * Checks Connector against a local HttpServer that records each request's method, URI, X-Test and
 * Proxy-Authorization headers and body in seen. The server answers /ok with 200 and two
 * CRLF-separated lines, and any other path with 500. The tests cover the body returned for success
 * and the error text for failure. They also check that a valid proxy setting routes the request
 * through the local server with Basic credentials, and that each invalid proxy setting sends the
 * request direct.
 */
package com.zoho.me.tools.prevalent.trial;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectorTest {
    HttpServer server;
    String seen;
    Connector connector = new Connector();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Missing headers show as "null", so seen tells whether Proxy-Authorization was sent.
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " " + new String(exchange.getRequestBody().readAllBytes());
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (ok ? "fine\r\nsecond" : "broken").getBytes();
            exchange.getResponseHeaders().add("X-Rate-Limit-Remaining", "50");
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    @Test
    void bodyUnder300AndErrorBodyFrom300() throws Exception {
        // The CRLF lines come back joined with \n, with a trailing \n after the last line.
        assertEquals("fine\nsecond\n", connector.secureConnect(url("/ok"), props("X-Test", "yes"), "POST", "payload", null));
        assertEquals(200, connector.getResponseCode());
        assertEquals("POST /ok yes null payload", seen);
        // A 500 reply makes the call return null. The body is kept as the error message, again
        // ending in \n.
        assertNull(connector.nonSecureConnect(url("/fail"), null, "GET", null, null));
        assertEquals(500, connector.getResponseCode());
        assertEquals("broken\n", connector.getErrorMsg());
    }

    @Test
    void aValidProxyGetsTheRequestWithItsBasicCredentials() throws Exception {
        // The proxy is this same test server, so seeing the request proves the proxy was used.
        Properties proxy = props("host", "localhost", "port", "" + server.getAddress().getPort(), "username", "user", "password", "secret");
        // The .invalid host cannot resolve, so the reply can only have come through the proxy.
        // That is why seen shows the absolute URI.
        assertEquals("fine\nsecond\n", connector.nonSecureConnect("http://licensing.invalid/ok", null, "GET", null, proxy));
        String basic = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        // The server never answers 407, so the credentials must come with the first request.
        assertEquals("GET http://licensing.invalid/ok null " + basic + " ", seen);
        // Asks the default Authenticator directly: it holds the proxy user for PROXY requests and
        // gives null for SERVER ones, as ProxyAuthenticator does.
        assertEquals("user", Authenticator.requestPasswordAuthentication("localhost", null, 1, "http", "", "basic", null,
                Authenticator.RequestorType.PROXY).getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 1, "http", "", "basic", null,
                Authenticator.RequestorType.SERVER));
    }

    @Test
    void invalidProxiesAreNotUsed() throws Exception {
        // Proxy settings rejected: empty host, blank host, non-numeric port, negative port, no
        // host. Each request goes direct, with a relative URI and no Proxy-Authorization.
        for (Properties proxy : new Properties[] {props("host", "", "port", "1"), props("host", " ", "port", "1"),
                props("host", "localhost", "port", "x"), props("host", "localhost", "port", "-1"), props("port", "1")}) {
            assertEquals("fine\nsecond\n", connector.nonSecureConnect(url("/ok"), null, "GET", null, proxy));
            assertEquals("GET /ok null null ", seen);
        }
    }
}
