// Stand-in for the update manager's session PDU: an id, a unique request id and the request bytes.
package com.adventnet.tools.sum.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

public class SUMPDU {
    /** What a transport's read() returns once the peer has gone. */
    public static final byte[] CLOSE_SESSION = new byte[0];

    public String id;
    public String uniqueID;
    public byte[] data;

    public SUMPDU(String id, String uniqueID, byte[] data) {
        this.id = id;
        this.uniqueID = uniqueID;
        this.data = data;
    }

    public static byte[] serializePDU(SUMPDU pdu) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(pdu.id);
        out.writeUTF(pdu.uniqueID);
        out.writeInt(pdu.data.length);
        out.write(pdu.data);
        return bytes.toByteArray();
    }

    public static SUMPDU deSerializePDU(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            String id = in.readUTF();
            String uniqueID = in.readUTF();
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                throw new StreamCorruptedException("SUM PDU data length " + length + " does not fit");
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return new SUMPDU(id, uniqueID, data);
        } catch (IOException e) {
            throw e instanceof StreamCorruptedException ? e : new StreamCorruptedException("not a SUM PDU: " + e);
        }
    }
}
