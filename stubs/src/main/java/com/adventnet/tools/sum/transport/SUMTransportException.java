// Stand-in for the update manager's transport failure.
package com.adventnet.tools.sum.transport;

public class SUMTransportException extends Exception {
    public SUMTransportException(Throwable cause) {
        super(cause);
    }
}
