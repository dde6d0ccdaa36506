/*
 * Holds the address, port and optional SSL port of one MDP endpoint. A null address or negative
 * port is rejected at construction; the two-argument constructor leaves sslPort at 0.
 */
package com.huawei.communicate.core.info;

/**
 * 此类的每个实例存储mdp的信息.
 */
public class MDPInfo {
    private String ip;

    private int port;
    
    private int sslPort;

    public MDPInfo(String ip, int port) {
        if (null == ip) {
            throw new java.lang.IllegalArgumentException("ip is null");
        }
        if (port < 0) {
            throw new java.lang.IllegalArgumentException("port invalid");
        }
        this.ip = ip;
        this.port = port;
    }
    
    public MDPInfo(String ip, int port, int sslPort) {
    	// Delegating here applies the same address and port checks; sslPort itself is not
    	// range-checked.
    	this(ip, port);
    	this.sslPort = sslPort;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
    
    public int getSSLPort() {
    	return this.sslPort;
    }
}
