/*
 * Serves one client session over a SUMSessionInterface transport, typically on its own thread. The
 * constructor opens the transport, and run then reads a PDU roughly every 120 ms and hands it to
 * processSumPDU. An OPEN_SESSION carrying request 0 creates the analyser and replies with a
 * session id. After that, every PDU other than CLOSE_SESSION goes to the analyser, and its reply
 * is sent back under the same id and uniqueID. cleanUp closes the transport and analyser and
 * clears connected, which ends the loop.
 */
package com.adventnet.tools.sum.server.session;

import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.transport.SUMSessionInterface;
import com.adventnet.tools.sum.transport.SUMTransportException;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Properties;
import java.util.Random;

/**
 * Reads PDUs from a client session transport, opens a session analyser for the client
 * and sends the analyser's responses back over the transport.
 */
public class SUMTcpRequestHandler implements Runnable
{

	/**
	 * Only stored here and returned by getSessionId.
	 */
	private String sessionId = null;
	
	private SUMSessionInterface transport = null;
	private SUMIOAndDataAnalyzer sockClient = null;
	/**
	 * Cleared only by cleanUp, and run stops looping once it is false.
	 */
	private boolean connected = true;
	private Random rand = null;
		
	/**
	 * A failure to open the transport is only logged, so run still starts reading from it.
	 */
	public SUMTcpRequestHandler(SUMSessionInterface sessionInterface, String id) 
	{
		transport = sessionInterface;
		sessionId = id;
		rand = new Random();
		try {
			if(transport!=null)
				transport.open(new String[0]);
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exeption while connecting with Server");
		}
	}
	
	public void run() 
	{
		if(transport == null)
		{
			return;
		}
		// Any exception from reading, processing or the sleep cleans up the session and ends the
		// loop.
		while(this.connected) 
		{
			try 
			{
				byte[] received = transport.read();
				processSumPDU(received);
				Thread.sleep(120);
			}
			catch(Exception e) 
			{
				cleanUp();
				break;
			}
		}
	}

	private void processSumPDU(byte[] pduData) 
	{
		if(pduData == null)
		{
			return;
		}
		// This compares references, so only the very array object SUMPDU.CLOSE_SESSION takes this
		// path, and an array with equal content goes on to deserialization.
		if(pduData == SUMPDU.CLOSE_SESSION)
		{
			cleanUp();
			return;
		}
		try
		{
			SUMPDU sumpdu = SUMPDU.deSerializePDU(pduData);
			if(sumpdu==null)
			{
				return;
			}
			String req = sumpdu.id;
			String uniqueReq = sumpdu.uniqueID;
			byte[] data = sumpdu.data;
			
			// Once an analyser exists, a second OPEN_SESSION is forwarded to it too instead of
			// opening a new session.
			if(sockClient != null && !req.equals("CLOSE_SESSION")) 
			{
				byte[] sendData = sockClient.process(data);
				if(sendData != null)
				{
					this.send(req,uniqueReq,sendData);
				}
				return;
			}
			if(req.equals("OPEN_SESSION")) 
			{
				// The OPEN_SESSION payload is a serialized int. Only 0 opens a session, and any
				// other value gets no reply.
				ObjectInputStream inp
					= new ObjectInputStream(new ByteArrayInputStream(data));
				int reqId = inp.readInt();
				if(reqId== 0) 
				{
					createSessionForClient(uniqueReq);
				}
			}
			else if(req.equals("CLOSE_SESSION")) 
			{
				cleanUp();
			}
		}
		catch(StreamCorruptedException sce)
		{
			SUMLogManager.fail("Exception occured", sce);
			sendCloseSession();
			cleanUp();
		}
		catch(Exception ge)
		{
			SUMLogManager.fail("Exception occured", ge);
		}
	}

	public String getSessionId() 
	{
		return sessionId;
	}

	/**
	 * The "className" key is removed so it does not reach the analyser's init, and the default
	 * analyser is used without it. Server properties are added after it and overwrite keys of the
	 * same name. The reply is code 1 plus the new id, sent as OPEN_SESSION under the client's
	 * uniqueReq.
	 */
	private void createSessionForClient(String uniqueReq) throws Exception 
	{
		Properties props= SUMParser.getInstance().getSessionServerClassProps(); 
		String sessionClassName =null;
		if(props != null)
		{
			sessionClassName= (String)props.remove("className");
		}
		else
		{
			props = new Properties();
		}
		if(sessionClassName == null)
		{
			sessionClassName= "com.adventnet.tools.sum.server.session.SUMServerIOAndDataAnalyzer"; 
		}
		
		Class sessClass = Class.forName(sessionClassName);
		if(!SUMIOAndDataAnalyzer.class.isAssignableFrom(sessClass)) 
		{
			throw new Exception("Class "+sessionClassName+" does not implement SUMIOAndDataAnalyzer");
		}
		sockClient = (SUMIOAndDataAnalyzer)sessClass.newInstance();
		Properties clientProps = SUMParser.getInstance().getServerProps();
		props.putAll(clientProps);
		sockClient.init(props);
		String uniqueID = generateUniqueID();
		SUMLogManager.log(SUMUtil.getString("UniqueId for the client Session is")+" "+uniqueID);
		
		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		ObjectOutputStream out 	 = null;
		try 
		{
			out = new ObjectOutputStream(baos);
			out.writeInt(1);
			out.writeObject(uniqueID);
			out.flush();
			send("OPEN_SESSION",uniqueReq,baos.toByteArray());
		}
		catch(Exception excp) 
		{
			SUMLogManager.fail("Exception while sending data", excp);
		}
		finally
		{
			try 
			{
				baos.close();
				if(out != null)
					out.close();
			}
			catch (Exception e)
			{
				SUMLogManager.fail("Exception while closing Connection", e);
			}
		}
	}
	
	/**
	 * The id is the transport's host name plus a folded random number. For example, -2000000000
	 * becomes 2000000000, and then 2000000000 - 1073741823 = 926258177.
	 */
	private String generateUniqueID() 
	{
		int ReqID = rand.nextInt();
		if(ReqID<0)
		{
			ReqID = -ReqID;
		}
		if(ReqID>1073741823)
		{
			ReqID = ReqID-1073741823;
		}
		String uniqueID = transport.getHostName()+Integer.toString(ReqID);
		return uniqueID;
	}

	public synchronized boolean send(String id, String uniqueID, byte[] data) 
	{
		SUMPDU pdu = new SUMPDU(id,uniqueID,data);
		return(this.send(pdu));
	}
	
	/**
	 * Transport and IO failures end the session through cleanUp. Other errors, such as a failed
	 * serialization, are only logged, and all failures return false.
	 */
	private synchronized boolean send(SUMPDU pdu) 
	{
		try
		{
			byte[ ] bytes = SUMPDU.serializePDU(pdu);
			int length = bytes.length;
			if(transport == null)
			{
				return false;
			}
			transport.write(bytes, length);
		}
		catch(SUMTransportException e) 
		{
			SUMLogManager.fail("TransportException in sending data to the client .. Cleaning Up.");
			cleanUp();
			return false;
		}
		catch(IOException e) 
		{
			SUMLogManager.fail("Exception in sending data to the client .. Cleaning Up");
			cleanUp();
			return false;
		}
		catch(Exception ee) 
		{
			SUMLogManager.fail("Exception in sending data", ee);
			return false;
		}
		return true;
	}
	
	/**
	 * The transport is closed before the analyser, and a transport close error is logged without
	 * skipping the analyser's close.
	 */
	private void cleanUp() 
	{
		if(transport == null)
		{
			return;
		}
		try
		{
			transport.close();
		}
		catch(SUMTransportException sumte) 
		{
			SUMLogManager.fail("Transport Exception in while cleaning resources occupied by Sessions");
		}
		if(sockClient != null) 
		{
			try
			{
				sockClient.close();
			}
			catch(Exception anye) 
			{
				SUMLogManager.fail("Exception in while cleaning resources occupied by Sessions", anye);
			}
		}
		this.connected = false;
	}

	/**
	 * Asks the client to close, using id "0" and an empty payload. Whether the send succeeded is
	 * ignored.
	 */
	private void sendCloseSession()
	{
		SUMPDU shutDownPDU = new SUMPDU("CLOSE_SESSION","0",new byte[0]);
		this.send(shutDownPDU);
	}

}
