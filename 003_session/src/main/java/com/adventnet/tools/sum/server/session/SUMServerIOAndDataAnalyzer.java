/*
 * Decodes serialized client requests by their leading int code and answers each with a serialized
 * reply that opens with its own code: 2 asks for patch status (reply 2), 3 prepares a patch
 * download (reply 4), 5 fetches one chunk of that patch (reply 6), 7 asks for install details
 * (reply 8), and 9 closes. Request 3 stores the file path and may shrink the chunk size, and
 * request 5 reads both, so a download needs a 3 before its 5s on the same instance. process is
 * synchronized, which keeps that shared state consistent per instance.
 */
package com.adventnet.tools.sum.server.session;

import com.adventnet.tools.sum.common.api.SUMAPIManager;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Analyser that analyses the data sent by the SUM client.
 * Takes response from SUMAPI and sends it to client side. 
 * Basically a message handler at SUMServer to handle the requests sent by SUMClient
 */
public class SUMServerIOAndDataAnalyzer implements SUMIOAndDataAnalyzer
{
	/**
	 * BUFFER_SIZE is the download chunk size: 8192 by default, replaced by init with a configured
	 * positive value capped at MAX_BUFFER_SIZE, and lowered for good by uploadPatch when a client
	 * asks for less.
	 */
	private int BUFFER_SIZE = 8192, MAX_BUFFER_SIZE = 1048576;
	/**
	 * Set by uploadPatch, read by each uploadNextFrame, and cleared by close or when a requested
	 * patch name resolves outside the patch directory.
	 */
	private String filePath = null;
    
	/**
	 * A missing BufferSize makes Integer.parseInt(null) throw NumberFormatException, so it falls
	 * back like a non-numeric value. For example, "2000000" is capped to 1048576, while "0" or
	 * "-5" leave the default in place because only positive values are applied.
	 */
	public void init(Properties props) 
	{
		int bufSize = 0;
		String size = (String) props.get("BufferSize");
		try{
			bufSize = Integer.parseInt(size);
		}
		catch(NumberFormatException ne){
			bufSize = BUFFER_SIZE;
		}
		if(bufSize > MAX_BUFFER_SIZE){
			SUMLogManager.log("The buffer size configured is higher than Maximum buffer size ( "+MAX_BUFFER_SIZE+" bytes ) . Using maximum buffer size is "+MAX_BUFFER_SIZE+" bytes");
			bufSize = MAX_BUFFER_SIZE;
		}
		if(bufSize > 0){
			BUFFER_SIZE = bufSize;
		}
	}

	/**
	 * Any failure while reading or answering, including a rejected class, is logged and answered
	 * with null, and the caller sends nothing back.
	 */
	public synchronized byte[] process(byte[] b)
	{
		ObjectInputStream inputStream = null;
		try
		{
			inputStream = createRequestStream(b);
			int reqId = inputStream.readInt();
			if(reqId== 2)
			{
				String productName = (String) inputStream.readObject();
				String productVersion = (String) inputStream.readObject();
				String latestVersion = (String) inputStream.readObject();
				String[] patchList = (String[]) inputStream.readObject();
				String moduleName = null;
				String displayVersion = null;
				String[] fpVersions = null;
				String[] indfpVersions  = null;
				// These trailing fields are optional: if the stream ends before one of them, the
				// EOFException is swallowed and the field stays null.
				try{moduleName = (String) inputStream.readObject();}catch(EOFException e){};
				try{displayVersion = (String) inputStream.readObject();}catch(EOFException e){};
				try{fpVersions = (String[]) inputStream.readObject();}catch(EOFException e){};
				try{indfpVersions = (String[]) inputStream.readObject();}catch(EOFException e){};
				SUMLogManager.log("productName = "+productName);
				SUMLogManager.log("productVersion = "+productVersion);
				System.out.println(" productVersion in SUMServerIOAndDataAnalyzer ..... "+productVersion);
				// A reported version of "6.0" is checked as "7.0".
				if(productVersion.equals("6.0")){
					productVersion = "7.0";
				}
				return(sendPatchStatusToClient(latestVersion, productName, productVersion, patchList, moduleName, displayVersion, fpVersions,indfpVersions));
			}
			else if(reqId == 3)
			{
				String productName = (String) inputStream.readObject();
				String productVersion = (String) inputStream.readObject();
				// This is the client's wished chunk size, and uploadPatch only uses it to lower
				// BUFFER_SIZE.
				int bufSize = inputStream.readInt();
				String patchName = null;
				try{patchName = (String) inputStream.readObject();}catch(EOFException e){};
				SUMAPIManager.getInstance();
				return(uploadPatch(productName,productVersion,bufSize,patchName));
			}
			else if(reqId == 5)
			{
				// The byte offset in the patch file where the requested chunk starts.
				long index = inputStream.readLong();
				return(uploadNextFrame(index));
			}
			else if(reqId == 7)
			{
				String productName = (String) inputStream.readObject();
				String productVersion = (String) inputStream.readObject();
				String moduleName = (String) inputStream.readObject();
				return(sendInstallDetailsToClient(productName,productVersion,moduleName));
			}
			else if(reqId == 9)
			{
				close();
			}
			// Reached for request 9 and for unknown codes, and both get a null reply.
			if(inputStream != null){
				inputStream.close();
				inputStream = null;
			}
			return null;
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exception while receiving data", e);
			return null;
		}
	}
	public byte[] close()
	{
		filePath = null;
		return null;
	}

	/**
	 * Creates the stream for a client request; requests carry only strings and string arrays.
	 */
	private ObjectInputStream createRequestStream(byte[] b) throws IOException
	{
		// Deserialization resolves only String and String[]. Any other class in the request raises
		// InvalidClassException, which process turns into a null reply.
		return new ObjectInputStream(new ByteArrayInputStream(b))
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if(!String.class.getName().equals(name) && !String[].class.getName().equals(name))
				{
					throw new InvalidClassException(name, "Unexpected class in client request");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * The reply holds code 2, the status, a message, the download-enabled flag, the PPM detail
	 * list and the status again. A status outside 0..3, such as 5, is sent as 3.
	 */
	private byte[ ] sendPatchStatusToClient(String latestVersion,String name,String version,String[] patches,String moduleName,String displayVersion,String[] fpVersions, String[] indfpVersions)
	{
		ByteArrayOutputStream baos=null;
		ObjectOutputStream out = null;
		try
		{
			SUMAPIManager api = SUMAPIManager.getInstance();
			int status = api.isCompatible(name,version,latestVersion,displayVersion,patches,fpVersions,indfpVersions);
			String message = api.getMessage();
			// The PPM details get the status as SUMAPI returned it, before it is clamped.
			ArrayList compatStatus=getPPMDetails(name,version,latestVersion,moduleName,fpVersions,indfpVersions,status);
			if(message == null){
				message = "No message from server";
			}
			if (status > 3 || status < 0)
			{
				SUMLogManager.log("Invalid status returned from SUMAPI, sending UNKNOWN status to client");
				status = 3;
			}
			baos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(baos);
			out.writeInt(2);
			out.writeInt(status);
			out.writeObject(message);
			out.writeBoolean(SUMParser.getInstance().isDownLoadEnabled());
			out.writeObject(compatStatus);
			out.writeInt(status);
			out.flush();
			byte[ ] temp = baos.toByteArray();
			baos.close();
			if(out != null){
				out.close();
			}
			return(temp);
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exception in sending the data from UMS to client");
			return null;
		}
	}

	/**
	 * The reply is code 4 followed by 10 when the file is missing or outside the patch directory,
	 * 12 when downloads are disabled, or 11 with the total size, chunk count, chunk size and file
	 * name. With no name from the client, the path comes from SUMAPI.
	 */
	private byte[ ] uploadPatch(String productName,String productVersion,int bufSize,String patchPath)
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream out = null;
		byte[ ] temp;
		try
		{
			SUMAPIManager api = SUMAPIManager.getInstance(); 
			boolean insidePatchDir = true;
			if(patchPath == null)
			{
				filePath = api.getPatchFilePath(productName,productVersion);
			}
			else
			{
				filePath = patchPath;
				String sumHome = SUMUtil.getSUMHome();
				String patchDirPath = sumHome+File.separator+"Patch";
				filePath = patchDirPath+File.separator+filePath;
				// a patch name sent by the client must not lead out of the patch directory
				String patchDir = new File(patchDirPath).getCanonicalPath()+File.separator;
				// Canonical paths resolve ".." and links, so a name like "../x" ends outside the
				// patch directory and is refused.
				insidePatchDir = new File(filePath).getCanonicalPath().startsWith(patchDir);
			}
			File patchFile = new File(filePath);
			SUMLogManager.log("Patch filePath is"+ patchFile);
			if(!insidePatchDir)
			{
				// With no path stored, a following request 5 cannot open a file and gets a null
				// reply.
				filePath = null;
			}
			baos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(baos);
			out.writeInt(4);
			if(!insidePatchDir || !patchFile.exists())
			{
				out.writeInt(10);
			}
			else if(!SUMParser.getInstance().isDownLoadEnabled())
			{
				out.writeInt(12);
			}
			else
			{
				long totalSize = patchFile.length();
				// For example, a request for 4096 while BUFFER_SIZE is 8192 sets it to 4096 for
				// this instance, but a request for 16384 or 0 is ignored.
				if(bufSize > 0 && bufSize < BUFFER_SIZE){ 
					BUFFER_SIZE = bufSize;
				}
				// Integer division already truncates, and the check below adds one chunk for a
				// remainder. For example, 20000 bytes in 8192-byte chunks gives 2, then 16384 <
				// 20000 makes it 3, while an empty file gives 0.
				long chunkNo = Math.round((double) (totalSize / BUFFER_SIZE));
				String name= patchFile.getName();
				if(totalSize > (chunkNo * BUFFER_SIZE))
				{
					chunkNo = chunkNo+1;
				}
				out.writeInt(11);
				out.writeLong(totalSize); 
				out.writeLong(chunkNo);
				out.writeInt(BUFFER_SIZE);
				out.writeObject(name);
			}

			out.flush();
			temp = baos.toByteArray();
			baos.close();
			if(out != null){
				out.close();
			}
			return(temp);
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exception in sending the patch file details from UMS to client", e);
			return null;
		}
	}

	/**
	 * Opens the stored file on each call and replies with code 6, the byte count and up to
	 * BUFFER_SIZE bytes from index. For example, at index 16384 of a 20000-byte file it sends the
	 * last 3616 bytes.
	 */
	private byte[ ] uploadNextFrame(long index)
	{
		byte[ ] temp;
		ObjectOutputStream out = null;
		ByteArrayOutputStream baos = null;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(filePath,"r");
		}
		catch(Exception ee)
		{
			SUMLogManager.fail("Exception while writing file");
			return null;
		}
		if(raf == null)
		{
			SUMLogManager.fail("FileNotFound" );
			return null;
		}
		baos = new ByteArrayOutputStream();
		out = null;
		int byteRead =0;
		try
		{
			// An index past the end makes availBytes negative, the array allocation throws, and
			// the catch answers null.
			raf.seek(index);
			long availBytes = (raf.length() - index);
			byte[ ] data = null;
			if(availBytes > BUFFER_SIZE)
			{
				data =new byte[BUFFER_SIZE];
				byteRead = BUFFER_SIZE;
			}
			else{
				byteRead = (int)availBytes;
				data =new byte[byteRead];
			}
			raf.read(data);
			out = new ObjectOutputStream(baos);
			out.writeInt(6);
			out.writeInt(byteRead);
			out.write(data);
			out.flush();
			temp = baos.toByteArray();
			baos.close();
			raf.close();
			raf = null;
			if(out != null){
				out.close();
			}
			return(temp);
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exception in sending the patch file contents from UMS to client");
			try{
				raf.close();
			}catch(Exception ce){
			}
			return null;

		}
	}

	/**
	 * The reply is code 8 followed by the patch names SUMAPI reports as installed for the product,
	 * version and module.
	 */
	private byte[ ] sendInstallDetailsToClient(String productName,String productVersion,String moduleName)
	{
		ObjectOutputStream out = null;
		ByteArrayOutputStream baos=null;
		byte[ ] temp;
		try
		{			
			SUMAPIManager api = SUMAPIManager.getInstance(); 
			String[] patches = api.getInstallDetails(productName, productVersion,moduleName);
			baos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(baos);
			out.writeInt(8);
			out.writeObject(patches);
			temp = baos.toByteArray();
			baos.close();
			if(out!= null)
			{
				out.close();
			}
			return temp;
		}
		catch(Exception e)
		{
			SUMLogManager.fail("Exception in sending the patch file contents from UMS to client");
			return null;
		}
	}
	/**
	 * Errors are printed and yield a null list, which sendPatchStatusToClient then serializes as
	 * null.
	 */
	private ArrayList getPPMDetails(String name,String version,String latestVersion,String moduleName,String[]fpVersions ,String[]indfpVersions,int status) {
    	ArrayList list=null;
    	try
    	{
    		SUMAPIManager api = SUMAPIManager.getInstance();
    		list=api.getPPMDetails(name,version,latestVersion,moduleName,fpVersions,indfpVersions,status);
		}
	   catch(Exception e)
	   {
		    e.printStackTrace();
	   }
	   return list;
}
}
