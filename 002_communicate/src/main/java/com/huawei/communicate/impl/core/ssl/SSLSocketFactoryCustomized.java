/*
 * Wraps another SSLSocketFactory so that each socket it creates is adjusted before it is returned.
 * Every createSocket overload delegates to the superclass and then passes the result to decorate.
 * decorate applies the protocol and cipher suite lists given to the two setters and forces client
 * mode. Setters affect only sockets created afterwards; sockets already returned are not changed.
 */
package com.huawei.communicate.impl.core.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Socket工厂的实现类，创建客户端的ssl连接，并且支持对设置Secure Socket进行custom过程
 * 
 */
public class SSLSocketFactoryCustomized extends SSLSocketFactoryWrapper
{
    
    /**
     * 协议组,用于设置SSLSocket的enabled protocols
     */
    private String[] enabledProtocols = null;
    
    /**
     * 加密套件组,用于设置SSLSocket的enabled cipher suites
     */
    private String[] enabledCipherSuites = null;
    
    /**
     * 
     * 构造方法
     * 
     * @param sslfactory SSL Socket工厂
     */
    public SSLSocketFactoryCustomized(SSLSocketFactory sslfactory)
    {
        super(sslfactory);
    }
    
    /**
     * 
     * 设置加密套件列表，用于控制SSLSocket的enabled cipher suites<br>
     * 
     * @param cipherSuite 加密套件列表
     */
    public void setEnabledCipherSuite(String[] cipherSuite)
    {
        // Stores a copy, so later edits to the caller's array do not alter new sockets; null keeps
        // each socket's own default suites.
        enabledCipherSuites = null == cipherSuite ? null : cipherSuite.clone();
    }
    
    /**
     * 控制SSLSocket的enabled protocols
     * 
     * @param protocols 协议组
     */
    public void setEnabledProtocols(String[] protocols)
    {
        // Same copy rule as for cipher suites; null keeps each socket's default protocols.
        enabledProtocols = null == protocols ? null : protocols.clone();
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        Socket s = super.createSocket(host, port);
        decorate(s);
        return s;
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over an already connected socket; decoration still applies, and autoClose is
        // passed through unchanged.
        Socket s = super.createSocket(socket, host, port, autoClose);
        decorate(s);
        return s;
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        Socket s = super.createSocket(address, port);
        decorate(s);
        return s;
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localhost, int localport) throws IOException
    {
        Socket s = super.createSocket(host, port, localhost, localport);
        decorate(s);
        return s;
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localaddress, int localport)
        throws IOException
    {
        Socket s = super.createSocket(address, port, localaddress, localport);
        decorate(s);
        return s;
    }
    
    /**
     * 对SSL Socket进行修饰<br>
     * 
     * @param s Socket
     */
    private void decorate(Socket s)
    {
        // Sockets that are not SSLSocket instances are returned untouched.
        if (s instanceof SSLSocket)
        {
            SSLSocket ssls = (SSLSocket)s;
            if (null != enabledCipherSuites)
            {
                // Names the socket does not support make setEnabledCipherSuites throw
                // IllegalArgumentException, which propagates out of createSocket.
                ssls.setEnabledCipherSuites(enabledCipherSuites);
            }
            if (null != enabledProtocols)
            {
                ssls.setEnabledProtocols(enabledProtocols);
            }
            // Set on every SSL socket regardless of the lists, so the socket performs the
            // handshake as a client.
            ssls.setUseClientMode(true); // 客户端
        }
    }
}
