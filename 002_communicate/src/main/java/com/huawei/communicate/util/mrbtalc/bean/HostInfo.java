package com.huawei.communicate.util.mrbtalc.bean;

/**
 * The host of a span end point: IP and port.
 */
public class HostInfo {

    private String ip;

    private String port;

    /**
     * Returns the IP address.
     *
     * @return the IP
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the IP address.
     *
     * @param ip the IP
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the port.
     *
     * @return the port as text
     */
    public String getPort() {
        return port;
    }

    /**
     * Sets the port.
     *
     * @param port the port as text
     */
    public void setPort(String port) {
        this.port = port;
    }
}
