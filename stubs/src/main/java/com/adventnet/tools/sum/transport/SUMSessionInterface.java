// Stand-in for the update manager's session transport interface.
package com.adventnet.tools.sum.transport;

public interface SUMSessionInterface {
    void open(String[] args) throws SUMTransportException;

    /** The next message, or SUMPDU.CLOSE_SESSION once the peer has gone. */
    byte[] read() throws SUMTransportException;

    void write(byte[] bytes, int length) throws SUMTransportException;

    void close() throws SUMTransportException;

    String getHostName();
}
