package com.adventnet.tools.sum.server;

import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.server.session.SUMHttpRequestHandler;
import com.adventnet.tools.sum.server.session.SUMTcpRequestHandler;
import com.adventnet.tools.sum.transport.SUMSocketSession;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the update-manager session server on the host, tcpPort and httpPort of the SUM settings:
 * a SUMTcpRequestHandler on its own thread per TCP connection, and HTTP POST bodies answered by the
 * SUMHttpRequestHandler kept for the client's host name, a new one from each OPEN_SESSION on.
 */
public class SUMServer
{
	public static void main(String[] args) throws Exception
	{
		Properties settings = SUMParser.getInstance().getServerProps();
		InetAddress host = InetAddress.getByName(settings.getProperty("host"));
		Map<String, SUMHttpRequestHandler> httpClients = new ConcurrentHashMap<String, SUMHttpRequestHandler>();
		HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("httpPort"))), 0);
		http.createContext("/", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String client = exchange.getRemoteAddress().getHostName();
			byte[] request = exchange.getRequestBody().readAllBytes();
			if (opensSession(request))
			{
				httpClients.put(client, new SUMHttpRequestHandler(client));
			}
			byte[] reply = httpClients.computeIfAbsent(client, SUMHttpRequestHandler::new).process(new ByteArrayInputStream(request));
			exchange.sendResponseHeaders(200, reply == null ? -1 : reply.length);
			if (reply != null)
			{
				try (OutputStream body = exchange.getResponseBody())
				{
					body.write(reply);
				}
			}
			exchange.close();
		});
		http.start();
		try (ServerSocket tcp = new ServerSocket(Integer.parseInt(settings.getProperty("tcpPort")), 50, host))
		{
			SUMLogManager.log("SUM session server on " + host + " TCP " + tcp.getLocalPort() + ", HTTP " + http.getAddress().getPort());
			for (int session = 1; ; session++)
			{
				Socket client = tcp.accept();
				new Thread(new SUMTcpRequestHandler(new SUMSocketSession(client), "session" + session)).start();
			}
		}
	}

	/** Whether an HTTP body (a 4-byte length, then a PDU) asks to open a session. */
	private static boolean opensSession(byte[] body)
	{
		try
		{
			return "OPEN_SESSION".equals(SUMPDU.deSerializePDU(Arrays.copyOfRange(body, 4, body.length)).id);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
