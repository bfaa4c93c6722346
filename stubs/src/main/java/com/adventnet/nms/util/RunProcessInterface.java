// Stand-in for the server's process interface.
package com.adventnet.nms.util;

public interface RunProcessInterface {
    void shutDown();
}
