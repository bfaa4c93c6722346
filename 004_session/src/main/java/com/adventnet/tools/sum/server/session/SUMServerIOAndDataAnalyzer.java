/*
 * Serves a patch-distribution session by decoding each request byte array, whose first int is a
 * request code, and returning a serialized reply whose first int is the matching reply code. Code
 * 2 asks for compatibility status, 3 starts a file transfer, 5 fetches one frame of that file, 7
 * asks for install details, and 9 ends the session. The instance keeps state between requests:
 * uploadPatch stores filePath and may shrink BUFFER_SIZE, and later code 5 requests read both, so
 * a code 3 request must come before any code 5. Failures are logged and answered with null.
 */
package com.adventnet.tools.sum.server.session;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.tools.sum.common.api.SUMAPIManager;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;

public class SUMServerIOAndDataAnalyzer implements SUMIOAndDataAnalyzer {

	/**
	 * Frame size in bytes used to cut the file into frames; init may set it and uploadPatch may
	 * lower it, and the new value stays for later requests on this instance.
	 */
	private int BUFFER_SIZE = 8192;
	private int MAX_BUFFER_SIZE = 1048576;// 1048576=1mb
	/**
	 * Absolute path of the file being transferred, set by uploadPatch and read by uploadNextFrame;
	 * null means no transfer is open.
	 */
	private String filePath = null;

	@Override
	public void init(final Properties props) {
		// A missing or non-numeric BufferSize makes parseInt throw NumberFormatException, so the
		// current BUFFER_SIZE is kept; for example "2000000" is capped to 1048576, and "0" or "-5"
		// leave BUFFER_SIZE unchanged because of the positive check below.
		final String frameSize = (String) props.get("BufferSize");
		int size = 0;
		try {
			size = Integer.parseInt(frameSize);
		} catch (final NumberFormatException excp) {
			size = BUFFER_SIZE;
		}
		if (size > MAX_BUFFER_SIZE) {
			SUMLogManager
					.log("The buffer size configured is higher than Maximum buffer size ( "
							+ MAX_BUFFER_SIZE
							+ " bytes ) . Using maximum buffer size is 1048576 bytes");
			size = MAX_BUFFER_SIZE;
		}
		if (size > 0) {
			BUFFER_SIZE = size;
		}
	}

	/**
	 * Synchronized because the requests share filePath and BUFFER_SIZE; codes other than 2, 3, 5
	 * and 7 fall through, so they get a null reply.
	 */
	@Override
	public synchronized byte[] process(final byte data[]) {

		ITOMObjectInputStream ois = null;
		try {
			ois = new ITOMObjectInputStream(new ByteArrayInputStream(data));
			ois.setClassName(String[].class.getName());
			final int read = ois.readInt();
			// 2: patch status request
			if (read == 2) {
				final String productName = (String) ois.readObject();
				final String productVersion = (String) ois.readObject();
				final String latestVersion = (String) ois.readObject();
				final String[] productContext = (String[]) ois.readObject();
				String displayVersion = null;
				String moduleName = null;
				String[] fpVersions = null;
				String[] indfpVersions = null;
				// The last four fields are optional: a request that ends early throws
				// EOFException, which is swallowed so the field stays null and the request is
				// still answered.
				try {
					moduleName = (String) ois.readObject();
				} catch (final EOFException eof) {
				}
				try {
					displayVersion = (String) ois.readObject();
				} catch (final EOFException eof) {
				}
				try {
					fpVersions = (String[]) ois.readObject();
				} catch (final EOFException eof) {
				}
				try {
					indfpVersions = (String[]) ois.readObject();
				} catch (final EOFException eof) {
				}
				return sendPatchStatusToClient(latestVersion, productName,
						productVersion, productContext, moduleName,
						displayVersion, fpVersions, indfpVersions);
			} else if (read == 3) { // 3: patch upload request
				final String productName = (String) ois.readObject();
				final String productVersion = (String) ois.readObject();
				// Frame size the client asks for; uploadPatch only uses it when it is positive and
				// smaller than the current BUFFER_SIZE.
				final int frameSize = ois.readInt();
				String fileToDowload = null;
				try {
					fileToDowload = (String) ois.readObject();
				} catch (final EOFException ee) {
				}
				SUMAPIManager.getInstance();
				return uploadPatch(productName, productVersion, frameSize,
						fileToDowload);
			} else if (read == 5) { // 5: next frame request
				// Byte offset to read from, which the client derives from the frame count and size
				// in the code 3 reply.
				final long filePos = ois.readLong();
				return uploadNextFrame(filePos);
			} else if (read == 7) { // 7: install details request
				final String productName = (String) ois.readObject();
				final String productVersion = (String) ois.readObject();
				final String moduleName = (String) ois.readObject();
				return sendInstallDetailsToClient(productName, productVersion,
						moduleName);
			} else if (read == 9) { // 9: close request
				// Code 9 only clears the transfer path; the reply is null like any unknown code.
				close();
			}
			if (ois != null) {
				ois.close();
			}
			ois = null;
		} catch (final Exception e) {
			SUMLogManager.fail("Exception while receiving data", e);
			return null;
		}
		return null;
	}

	@Override
	public byte[] close() {
		// After this, a code 5 request is refused until a new code 3 request sets the path again.
		filePath = null;
		return null;
	}

	private byte[] sendPatchStatusToClient(final String latestVersion,
			final String productName, final String productVersion,
			final String[] productContext, final String moduleName,
			final String displayVersion, final String[] fpVersions,
			final String[] indfpVersions) {
		byte[] patchStatus = null;
		try {
			final SUMAPIManager apimgr = SUMAPIManager.getInstance();
			int compStatus = apimgr.isCompatible(productName, productVersion,
					latestVersion, displayVersion, productContext, fpVersions,
					indfpVersions);
			String message = apimgr.getMessage();
			// A status of 3 for a version string containing "_range_" is reported as 2, with a
			// message naming the installed display version and the server's current patch version.
			if (compStatus == 3
					&& latestVersion != null
					&& latestVersion.contains("_range_")) {
				compStatus = 2;
				final String centralCurrentPatchVersion = apimgr
						.getCurrentPatchDisplayVersion();
				message = displayVersion + " is "
						+ "installed in the current application and "
						+ centralCurrentPatchVersion
						+ " is installed in the server";
			}
			// Receives the status after the range adjustment but before the clamp below, so the
			// PPM lookup can see values outside 0 to 3.
			final ArrayList ppmInfo = getPPMDetails(productName, productVersion,
					latestVersion, moduleName, fpVersions, indfpVersions,
					compStatus);
			if (message == null) {
				message = "No message from server";
			}
			// Any status outside 0 to 3 is sent as 3.
			if (compStatus > 3 || compStatus < 0) {
				SUMLogManager
						.log("Invalid status returned from SUMAPI, sending UNKNOWN status to client");
				compStatus = 3;
			}
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reply layout: code 2, status, message, download flag, PPM list (null if the lookup
			// failed), then the status a second time; the client must read the fields in this
			// order.
			ObjectOutputStream oop = new ObjectOutputStream(baos);
			// response type
			oop.writeInt(2);
			// The compatibility status
			oop.writeInt(compStatus);
			// The status message
			oop.writeObject(message);
			oop.writeBoolean(SUMParser.getInstance().isDownLoadEnabled());
			oop.writeObject(ppmInfo);
			oop.writeInt(compStatus);
			oop.flush();
			patchStatus = baos.toByteArray();
			baos.close();
			if (oop != null) {
				oop.close();
			}
			oop = null;
			return patchStatus;
		} catch (final Exception excp) {
			SUMLogManager
					.fail("Exception in sending the data from UMS to client");
			return null;
		}
	}

	private byte[] uploadPatch(final String productName,
			final String productVersion, final int frameSize,
			final String fileToDowload) {
		byte[] patchData = null;
		try {
			final SUMAPIManager apimgr = SUMAPIManager.getInstance();
			String rootDir = SUMUtil.getSUMHome();

			// Without a requested name the path comes from the API manager and is checked against
			// the SUM home; a requested name is resolved under SUM home's Patch folder and checked
			// against that folder.
			if (fileToDowload == null) {
				filePath = apimgr.getPatchFilePath(productName, productVersion);
			} else {
				filePath = fileToDowload;
				rootDir = rootDir + File.separator + "Patch";
				filePath = rootDir + File.separator + filePath;
			}

			File rootDirFile = new File(rootDir);
			File file = new File(filePath);

			// Canonical paths resolve ".." segments and links, so a name such as "../x" that ends
			// up outside the root fails this prefix check and clears filePath.
			if (!file.getCanonicalPath().startsWith(
					rootDirFile.getCanonicalPath() + File.separator)) {
				filePath = null;
				throw new Exception("Request denied due to an invalid file path.");
			}

			SUMLogManager.log("Patch filePath is" + file);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oop = new ObjectOutputStream(baos);
			// Reply code 4 is followed by 10 if the file does not exist, 12 if downloads are
			// disabled, or 11 with size, frame count, frame size and file name.
			oop.writeInt(4);
			if (!file.exists()) {
				oop.writeInt(10);
			} else if (!SUMParser.getInstance().isDownLoadEnabled()) {
				oop.writeInt(12);
			} else {
				final long fileSize = file.length();

				// A smaller positive client frame size lowers BUFFER_SIZE on this instance, so
				// uploadNextFrame and later requests also use it.
				if (frameSize > 0 && frameSize < BUFFER_SIZE){
					BUFFER_SIZE = frameSize;
				}

				// Numbers of frames that has to be sent to client
				final long tempLong = Math.round((double) (fileSize / BUFFER_SIZE));
				long numOfFrames = tempLong;
				final String fileName = file.getName();
				if (fileSize > (tempLong * BUFFER_SIZE)) {
					numOfFrames++;
				}
				oop.writeInt(11);
				oop.writeLong(fileSize);
				oop.writeLong(numOfFrames);
				oop.writeInt(BUFFER_SIZE);
				oop.writeObject(fileName);
			}
			oop.flush();
			patchData = baos.toByteArray();
			baos.close();
			if (oop != null) {
				oop.close();
			}
			oop = null;
			return patchData;
		} catch (final Exception excp) {
			SUMLogManager
					.fail(
							"Exception in sending the patch file details from UMS to client",
							excp);
			return null;
		}
	}

	private byte[] uploadNextFrame(final long filePos) {
		byte[] nextFrameData = null;
		RandomAccessFile raf = null;
		try {
			// Set only by a successful code 3 request; without one the frame request is refused.
			if (filePath == null) {
				SUMLogManager.fail("SUMServerIOAndDataAnalyzer.uploadNextFrame() :: File path to perform transfer is null");
				return null;
			}
			// The path must lie under SUM home's Patch folder, so a path approved earlier against
			// the SUM home alone is refused here if it lies outside Patch.
			File rootDirFile = new File(SUMUtil.getSUMHome() + File.separator + "Patch");
			File file = new File(filePath);
			if (!file.getCanonicalPath().startsWith(
					rootDirFile.getCanonicalPath() + File.separator)) {
				SUMLogManager.fail("SUMServerIOAndDataAnalyzer.uploadNextFrame() :: Request denied due to an invalid file path.");
				filePath = null;
				return null;
			}
			raf = new RandomAccessFile(filePath, "r");
		} catch (java.io.FileNotFoundException fnfe) {
			SUMLogManager.fail("Exception while writing file");
			return null;
		} catch (Exception e) {
			SUMLogManager.fail("Exception while writing file");
			return null;
		}
		if (raf == null) {
			SUMLogManager.fail("FileNotFound");
			return null;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oop = null;
		try {
			raf.seek(filePos);
			// Sends at most BUFFER_SIZE bytes; for a 20000-byte file, 8192-byte frames and offset
			// 16384, the remaining 3616 bytes become the last frame.
			final long remLength = raf.length() - filePos;
			byte[] datas = null;
			int length = 0;
			if (remLength > BUFFER_SIZE) {
				length = BUFFER_SIZE;
				datas = new byte[length];
			} else {
				length = (int) remLength;
				datas = new byte[length];
			}
			raf.read(datas);
			oop = new ObjectOutputStream(baos);
			// Reply layout: code 6, payload length, then the raw bytes written directly, not as a
			// serialized object.
			oop.writeInt(6);
			oop.writeInt(length);
			oop.write(datas);
			oop.flush();
			nextFrameData = baos.toByteArray();
			baos.close();
			raf.close();
			datas = null;
			if (oop != null) {
				oop.close();
			}
			oop = null;
			return nextFrameData;
		} catch (final Exception excp) {
			SUMLogManager
					.fail("Exception in sending the patch file contents from UMS to client");
			try {
				// The file is closed here as well so that a failed read does not leave it open.
				raf.close();
			} catch (final Exception e) {
			}
		}
		return null;
	}

	private byte[] sendInstallDetailsToClient(final String productName,
			final String productVersion, final String moduleName) {
		byte[] installDetailsData = null;
		try {
			final SUMAPIManager apimgr = SUMAPIManager.getInstance();
			final String[] details = apimgr.getInstallDetails(productName,
					productVersion, moduleName);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oop = new ObjectOutputStream(baos);
			// Reply code 8 followed by the details array exactly as the API manager returned it,
			// which may be null.
			oop.writeInt(8);
			oop.writeObject(details);
			oop.flush();
			installDetailsData = baos.toByteArray();
			baos.close();
			if (oop != null) {
				oop.close();
			}
			oop = null;
			return installDetailsData;
		} catch (final Exception excp) {
			SUMLogManager
					.fail("Exception in sending the patch file contents from UMS to client");
			return null;
		}

	}

	private ArrayList getPPMDetails(final String productName,
			final String productVersion, final String patchVersion, final String moduleName,
			final String[] fpVersions, final String[] indfpVersions, final int status) {
		// An exception is printed and turned into null, so the status reply still goes out with a
		// null PPM list.
		try {
			final SUMAPIManager apimgr = SUMAPIManager.getInstance();
			final ArrayList details = apimgr.getPPMDetails(productName,
					productVersion, patchVersion, moduleName, fpVersions, 
					indfpVersions, status);
			return details;
		} catch (final Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}
}
