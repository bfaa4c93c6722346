package com.adventnet.tools.sum.server.session;

import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * Just like SUMTcpRequestHandler but handles only raw inputstream reads, returns byte[].
 */
public class SUMHttpRequestHandler
{
	private SUMIOAndDataAnalyzer sockClient = null;
	private boolean connected = true;
	private Random rand = null;
	private String hostName = null;
	
	/**
	 * Constructor for HTTP request handler
	 * @param hostName
	 */
	public SUMHttpRequestHandler(String hostName){
		this.hostName = hostName;
		rand = new Random();
	}

	/**
	 * Process the input and gives an output as response
	 * @param input InputStream
	 * @return byte[] serialized response for the request read from the input stream
	 */
	public byte[] process(InputStream input) 
	{
		BufferedInputStream bis = new BufferedInputStream(input);
		byte[] processedData=null;
		try
		{
			int length;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byte[] buffer=new byte[4096];
			int bytesRead = 0;
			while((bytesRead = bis.read(buffer,0,buffer.length))>0){
				byteOut.write(buffer,0,bytesRead);
			}
			DataInputStream dataIn  = new DataInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
			length                  = dataIn.readInt();
			byte[] data        = new byte[length];
			dataIn.readFully(data, 0, length);
			processedData = processSumPDU(data);
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception while processing data ", excp);
			try{
				processedData = sendCloseSession();				
			}catch(Exception e){
				SUMLogManager.fail(e.getMessage(), e);
			}
		}
		return processedData;
	}
	
	/**
	 * Process the type of data according to the PDU header
	 * @param pduData byte[] header type
	 * @return byte[] data
	 * @throws Exception 
	 */
	private byte[] processSumPDU(byte[] pduData) throws Exception 
	{
		if(pduData == null)
		{
			return null;
		}
		if(Arrays.equals(pduData, SUMPDU.CLOSE_SESSION))
		{
			cleanUp();
			return null;
		}
		SUMPDU sumpdu = SUMPDU.deSerializePDU(pduData);
		if(sumpdu==null)
		{
			return null;
		}
		String req = sumpdu.id;
		String uniqueReq = sumpdu.uniqueID;
		byte[] data = sumpdu.data;
		
		if(sockClient != null && !req.equals("CLOSE_SESSION")) 
		{
			byte[] sendData = sockClient.process(data);
			if(sendData != null)
			{
				return(getSerializedData(req,uniqueReq,sendData));
			}
			return null;
		}
		if(req.equals("OPEN_SESSION")) 
		{
			ObjectInputStream inp
				= new ObjectInputStream(new ByteArrayInputStream(data));
			int reqId = inp.readInt();
			if(reqId== 0) 
			{
				return(createSessionForClient(uniqueReq));
			}
		}
		else if(req.equals("CLOSE_SESSION")) 
		{
			cleanUp();
			return null;
		}
		return null;
	}
	
	/**
	 * Method to create a session for client
	 * @param uniqueReq String
	 * @return byte[] to send the serialized data to client
	 * @throws Exception
	 */
	private byte[] createSessionForClient(String uniqueReq) throws Exception 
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
		SUMLogManager.log("UniqueId for the client Session is "+uniqueID);

		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		ObjectOutputStream out 	 = null;
		byte[] b=null;
		try
		{
			out = new ObjectOutputStream(baos);
			out.writeInt(1);
			out.writeObject(uniqueID);
			out.flush();
			b = baos.toByteArray();
		}
		catch (Exception excp)
		{
			SUMLogManager.fail(excp.getMessage(), excp);
			b = null;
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
				SUMLogManager.fail(e.getMessage(), e);
			}
		}
		if(b==null)
		{
			return null;
		}
		
		return(getSerializedData("OPEN_SESSION",uniqueReq,baos.toByteArray()));
	}
	
	/**
	 * Method to generateUniqueID for each session established
	 * @return unique ID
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
		String uniqueID = hostName+Integer.toString(ReqID);
		return uniqueID;
	}
	
	
	private byte[] getSerializedData(String id, String uniqueID, byte[] data) throws Exception 
	{
		SUMPDU pdu = new SUMPDU(id,uniqueID,data);
		return(SUMPDU.serializePDU(pdu));
	}

	/**
	 * Clean the resources exist while serving the requests 
	 */
	private void cleanUp() 
	{
		if(sockClient != null) 
		{
			try
			{
				sockClient.close();
			}
			catch(Exception anye) 
			{
				SUMLogManager.fail("Exception in while cleaning resources occupied by Sessions "+anye, anye);
			}
		}
	}

	/**
	 * Method to request the client to close the connection.
	 * @return A byte[] for the serialized data to send
	 * @throws Exception
	 */
	private byte[] sendCloseSession() throws Exception
	{
		return(getSerializedData("CLOSE_SESSION","0",new byte[0]));
		
	}

}
