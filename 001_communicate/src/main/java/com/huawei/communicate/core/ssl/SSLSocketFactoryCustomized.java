package com.huawei.communicate.core.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryCustomized extends SSLSocketFactoryWrapper {
    private String[] enabledCipherSuites = null;
    private String[] enabledProtocols = null;
		
    public SSLSocketFactoryCustomized(SSLSocketFactory factory) {
      super(factory);
    }

    /**
     * Set the enabled cipher suites for the
     * sockets which are created by this socket factory.
     *
     * @param cipherSuites the names of all the cipher suites to enable
     */
    public void setEnabledCipherSuite(String[] cipherSuites) {
        enabledCipherSuites = cipherSuites;
    }

    /**
     * Set the enabled protocols for the
     * sockets which are created by this socket factory.
     *
     * @param protocols the names of all the protocols to enable
     */
    public void setEnabledProtocols(String[] protocols) {
      enabledProtocols = protocols;
    }

    @Override
    public Socket createSocket(String host, int port)
        throws IOException {
        Socket s=super.createSocket(host, port);	
        decorate(s);
        return s;
	  }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException {
        Socket s = super.createSocket(socket, host, port, autoClose);
	      decorate(s);
        return s;
	  }

    @Override
    public Socket createSocket(InetAddress address, int port)
        throws IOException {
        Socket s =super.createSocket(address, port);
        decorate(s);
        return s;
	  }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException {
        Socket s =super.createSocket(host, port, localAddress, localPort);
        decorate(s);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
        Socket s = super.createSocket(address, port, localAddress, localPort);
        decorate(s);
		    return s; 
    }

    private void decorate(Socket s) {
	    if (s instanceof SSLSocket) {
	        SSLSocket ssls = (SSLSocket)s;
	        if (enabledCipherSuites != null) {
	            ssls.setEnabledCipherSuites(enabledCipherSuites);
	        }

	        if (enabledProtocols != null) {
	            ssls.setEnabledProtocols(enabledProtocols);
	        }

	        ssls.setUseClientMode(true);
        }
	}

}
