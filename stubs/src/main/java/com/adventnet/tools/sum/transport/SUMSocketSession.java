// Stand-in for the update manager's socket transport: each message is a 4-byte length, then the bytes.
package com.adventnet.tools.sum.transport;

import com.adventnet.tools.sum.protocol.SUMPDU;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class SUMSocketSession implements SUMSessionInterface {
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public SUMSocketSession(Socket socket) {
        this.socket = socket;
    }

    public void open(String[] args) throws SUMTransportException {
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            throw new SUMTransportException(e);
        }
    }

    public byte[] read() throws SUMTransportException {
        try {
            byte[] message = new byte[in.readInt()];
            in.readFully(message);
            return message;
        } catch (EOFException e) {
            return SUMPDU.CLOSE_SESSION;
        } catch (IOException e) {
            throw new SUMTransportException(e);
        }
    }

    public synchronized void write(byte[] bytes, int length) throws SUMTransportException {
        try {
            out.writeInt(length);
            out.write(bytes, 0, length);
            out.flush();
        } catch (IOException e) {
            throw new SUMTransportException(e);
        }
    }

    public void close() throws SUMTransportException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new SUMTransportException(e);
        }
    }

    public String getHostName() {
        return socket.getInetAddress().getHostName();
    }
}
