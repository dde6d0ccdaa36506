/*
 * Holds an immutable IP and port pair for an MDP endpoint, with an optional SSL port; the IP and
 * plain port are checked when constructed.
 */
package com.huawei.communicate.core.info;

public class MDPInfo {

    private String ip;

    private int port;

    private int sslPort;

    /**
     * Port 0 is accepted; only negative ports are rejected.
     */
    public MDPInfo(String ip, int port) {
        if (null == ip) {
            throw new IllegalArgumentException("ip is null");
        }

        if (port < 0) {
            throw new IllegalArgumentException("port invalid");
        }

        this.ip = ip;
        this.port = port;
    }

    /**
     * sslPort gets no range check, and the two-argument constructor leaves it at 0.
     */
    public MDPInfo(String ip, int port, int sslPort) {
        this(ip, port);
        this.sslPort = sslPort;
    }

    public int getSslPort() {
        return sslPort;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
