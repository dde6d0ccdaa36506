/*
 * Keeps the superclass's TLS and HTTP setup but gives each accepted socket 32 KiB send and receive
 * buffers once the superclass has configured it; if a size cannot be set, the error is logged and
 * the socket keeps its prior size.
 */
package com.huawei.communicate.impl.core;

import java.net.Socket;
import java.net.SocketException;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server connector with fixed socket buffer sizes.
 *
 */
public class MrbIRWebConnector extends ServerConnector {
    /**
     * 32 * 1024 = 32768 bytes, used for both directions.
     */
    public static final int BUFFER_SIZE = 32*1024;

    private static final Logger log = LoggerFactory.getLogger(MrbIRWebConnector.class);

	public MrbIRWebConnector(Server server, SslContextFactory sslContextFactory, HttpConfiguration config) {
		super(server, sslContextFactory, new HttpConnectionFactory(config));
	}

	@Override
	protected void configure(Socket socket) {
	    // The superclass runs first, so the buffer sizes below are applied after its own socket
	    // settings.
	    super.configure(socket);

	    try {
            socket.setSendBufferSize(BUFFER_SIZE);
	        socket.setReceiveBufferSize(BUFFER_SIZE);
	    } catch (SocketException e) {
	        log.error("", e);
        }
	}

}
