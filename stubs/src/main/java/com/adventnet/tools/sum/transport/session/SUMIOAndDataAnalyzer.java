// Stand-in for the update manager's session analyser interface: answers the request bytes of one client session.
package com.adventnet.tools.sum.transport.session;

import java.util.Properties;

public interface SUMIOAndDataAnalyzer {
    void init(Properties props);

    byte[] process(byte[] data);

    byte[] close();
}
