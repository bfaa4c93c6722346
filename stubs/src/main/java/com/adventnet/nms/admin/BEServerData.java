// Stand-in for the server's back-end server address: host, web port and protocol.
package com.adventnet.nms.admin;

public class BEServerData {
    private String hostAddress;
    private int webServerPort;
    private String webProtocol;

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public int getWebServerPort() {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }

    public String getWebProtocol() {
        return webProtocol;
    }

    public void setWebProtocol(String webProtocol) {
        this.webProtocol = webProtocol;
    }
}
