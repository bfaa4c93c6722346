/*
 * Sends one HTTP or HTTPS request and returns the response body as text, or null when the status
 * is 300 or more. secureConnect passes URLs that start with "http:" to nonSecureConnect; otherwise
 * both run the same steps. They open the connection, through an HTTP proxy with Basic credentials
 * when isValidProxy accepts the settings. They then set the method and headers, write the payload,
 * read a rate-limit header and may pause, and finally read the body or error stream through
 * readFromStream. The status and error text are kept in instance fields, so getResponseCode and
 * getErrorMsg reflect the most recent call on this instance.
 */
package com.zoho.me.tools.prevalent.trial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import java.util.Base64;

/**
 * Handles the HTTP connection to the licensing server.
 * Supports both secure (HTTPS) and non-secure (HTTP) connections with basic rate limiting.
 */
public class Connector {

	private static Logger logger = Logger.getLogger(Connector.class.getName());

	/**
	 * Stays -1 until a connect call reaches the point where it stores the status; every such call
	 * overwrites it.
	 */
	private int status = -1;
	private String errorMsg = null;

	/**
	 * Set only by a call that ends with a status of 300 or more, so a later successful call leaves
	 * the earlier error text in place.
	 */
	protected String getErrorMsg() {
		return errorMsg;
	}

	protected int getResponseCode() {
		return status;
	}

	/**
	 * Establishes a non-secure (HTTP) connection.
	 */
	protected String nonSecureConnect(String reqUrl, Properties headers, String method, Object payLoad, Properties proxyDetails) throws IOException {
		// A malformed URL string throws MalformedURLException, which is an IOException and reaches
		// the caller.
		URL url = new URL(reqUrl);
		HttpURLConnection urlConn = null;

		if (isValidProxy(proxyDetails)) {
			// The port cannot fail to parse here, because isValidProxy already parsed it
			// successfully.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, 
                                  new InetSocketAddress(proxyDetails.getProperty("host"), Integer.parseInt(proxyDetails.getProperty("port"))));
			Base64.Encoder encoder = Base64.getEncoder();
			// The Basic value is Base64 of "username:password" in the platform charset; for
			// example, user "a" and password "b" give "YTpi". A missing property is concatenated
			// as the text "null".
			String encodedUserPwd = encoder.encodeToString((proxyDetails.getProperty("username") + ":" + proxyDetails.getProperty("password")).getBytes());

			urlConn = (HttpURLConnection) url.openConnection(proxy);
			urlConn.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
			// Authenticator.setDefault is process-wide, so these credentials also answer proxy
			// challenges for other connections in the same JVM.
			Authenticator.setDefault(new ProxyAuthenticator(proxyDetails.getProperty("username"), proxyDetails.getProperty("password")));
		} else {
			urlConn = (HttpURLConnection) url.openConnection();
		}

		urlConn.setRequestMethod(method);
		urlConn.setAllowUserInteraction(false);
		// Needed so that getOutputStream can be called when a payload is written.
		urlConn.setDoOutput(true);

		if (headers != null) {
			// stringPropertyNames also returns keys from the Properties defaults, and only keys
			// and values that are strings.
			for (String headerName : headers.stringPropertyNames()) {
				urlConn.setRequestProperty(headerName, headers.getProperty(headerName));
			}
		}

		if (payLoad != null) {
			// The payload is sent as its toString() text in the platform charset. The flush in
			// finally pushes the buffered text to the connection before the response is requested.
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
			try {
				wr.write(payLoad.toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wr.flush();
			}
		}

		// Rate Limiting Logic
		Map<String, List<String>> resHeader = urlConn.getHeaderFields();
		// Defaults to 100 so that no pause happens when neither header is present. The
		// getHeaderFields call above is the point where the request is sent and the response
		// headers are read. The first spelling wins when both are present, and a non-numeric value
		// throws NumberFormatException out of the method.
		int remainingCalls = 100;
		if (resHeader != null && (resHeader.get("X-Rate-Limit-Remaining") != null || resHeader.get("X-RATELIMIT-REMAINING") != null)) {
			if (resHeader.get("X-Rate-Limit-Remaining") != null) {
				remainingCalls = Integer.parseInt(resHeader.get("X-Rate-Limit-Remaining").get(0));
			} else if (resHeader.get("X-RATELIMIT-REMAINING") != null) {
				remainingCalls = Integer.parseInt(resHeader.get("X-RATELIMIT-REMAINING").get(0));
			}
		}

		// The pause comes after the response has arrived, so it delays the return of this call.
		// For example, a header value of "3", or a status of 429 or 403, sleeps for 60 000 ms. An
		// interrupt is printed and the method carries on.
		if (urlConn.getResponseCode() == 429 || urlConn.getResponseCode() == 403 || remainingCalls <= 5) {
			try {
				Thread.sleep(60000); // Wait 1 minute
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Statuses below 300 read the input stream. For instance, 200 returns the body, while 404
		// stores the error stream text and returns null.
		status = urlConn.getResponseCode();
		if (urlConn.getResponseCode() < 300) {
			// readFromStream ends each line with "\n", so a non-empty result always ends with a
			// newline and CRLF endings come back as LF.
			return readFromStream(urlConn.getInputStream()).toString();
		} else {
			this.errorMsg = readFromStream(urlConn.getErrorStream()).toString();
			return null;
		}
	}

	/**
	 * Establishes a secure (HTTPS) connection.
	 * Plain http URLs are delegated to nonSecureConnect.
	 */
	protected String secureConnect(String reqUrl, Properties headers, String method, Object payLoad, Properties proxyDetails) throws IOException {
		// Only the lowercase "http:" prefix is matched. Any other scheme continues here, and the
		// HttpsURLConnection cast below needs an https URL.
		if (reqUrl.startsWith("http:")) {
			return nonSecureConnect(reqUrl, headers, method, payLoad, proxyDetails);
		}

		URL url = new URL(reqUrl);
		HttpsURLConnection urlConn = null;

		if (isValidProxy(proxyDetails)) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, 
                                  new InetSocketAddress(proxyDetails.getProperty("host"), Integer.parseInt(proxyDetails.getProperty("port"))));
			Base64.Encoder encoder = Base64.getEncoder();
			String encodedUserPwd = encoder.encodeToString((proxyDetails.getProperty("username") + ":" + proxyDetails.getProperty("password")).getBytes());

			// The proxy handling is the same as in nonSecureConnect, including the process-wide
			// default Authenticator.
			urlConn = (HttpsURLConnection) url.openConnection(proxy);
			urlConn.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
			Authenticator.setDefault(new ProxyAuthenticator(proxyDetails.getProperty("username"), proxyDetails.getProperty("password")));
		} else {
			urlConn = (HttpsURLConnection) url.openConnection();
		}

		urlConn.setRequestMethod(method);
		urlConn.setAllowUserInteraction(false);
		urlConn.setDoOutput(true);

		if (headers != null) {
			for (String headerName : headers.stringPropertyNames()) {
				urlConn.setRequestProperty(headerName, headers.getProperty(headerName));
			}
		}

		if (payLoad != null) {
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
			try {
				wr.write(payLoad.toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wr.flush();
			}
		}

		// Rate Limiting Logic
		Map<String, List<String>> resHeader = urlConn.getHeaderFields();
		int remainingCalls = 100;
		if (resHeader != null && (resHeader.get("X-Rate-Limit-Remaining") != null || resHeader.get("X-RATELIMIT-REMAINING") != null)) {
			if (resHeader.get("X-Rate-Limit-Remaining") != null) {
				remainingCalls = Integer.parseInt(resHeader.get("X-Rate-Limit-Remaining").get(0));
			} else if (resHeader.get("X-RATELIMIT-REMAINING") != null) {
				remainingCalls = Integer.parseInt(resHeader.get("X-RATELIMIT-REMAINING").get(0));
			}
		}

		if (urlConn.getResponseCode() == 429 || urlConn.getResponseCode() == 403 || remainingCalls <= 5) {
			try {
				Thread.sleep(60000); // Wait 1 minute
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The status and body handling is the same as in nonSecureConnect: below 300 returns the
		// body, otherwise errorMsg is stored and null is returned.
		status = urlConn.getResponseCode();
		if (urlConn.getResponseCode() < 300) {
			return readFromStream(urlConn.getInputStream()).toString();
		} else {
			this.errorMsg = readFromStream(urlConn.getErrorStream()).toString();
			return null;
		}
	}

	/**
	 * Returns null for a null stream, otherwise every line read, each followed by "\n" and decoded
	 * in the platform charset. A read error is printed and the text gathered so far is returned.
	 * Closing the reader in finally also closes the underlying stream.
	 */
	private StringBuffer readFromStream(InputStream ins) {
		BufferedReader in = null;
		StringBuffer sb = null;
		try {
			if (ins != null) {
				sb = new StringBuffer();
				in = new BufferedReader(new InputStreamReader(ins));
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception fe) {
				// Ignored
			}
		}
		return sb;
	}

	/**
	 * True only when host is non-null, not "" and not a single space, and port parses to an int of
	 * zero or more. For example, port "8080" gives true, while "-1", "abc" or a missing port give
	 * false; the parse exception is caught and turned into false.
	 */
	private boolean isValidProxy(Properties proxyProp) {
		try {
			if (proxyProp == null) {
				return false;
			} else if (proxyProp.getProperty("host") == null || proxyProp.get("host").equals("") || proxyProp.get("host").equals(" ")) {
				return false;
			} else if (Integer.parseInt(proxyProp.getProperty("port")) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
