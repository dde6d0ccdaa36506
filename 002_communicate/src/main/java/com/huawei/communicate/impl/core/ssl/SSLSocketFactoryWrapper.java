/*
 * Wraps an existing SSLSocketFactory and passes the two cipher-suite queries and the five
 * createSocket overloads it overrides straight to that factory, so callers get the delegate's
 * sockets and settings through a factory of this type. The delegate, set once in the constructor,
 * is its only state.
 */
package com.huawei.communicate.impl.core.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Socket工厂的包装类，将所有创建Socket的操作委托给被包装的SSL Socket工厂
 * 
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory
{
    /**
     * 被包装的SSL Socket工厂
     */
    private final SSLSocketFactory delegate;

    /**
     * 构造方法
     * 
     * @param delegate 被包装的SSL Socket工厂
     */
    public SSLSocketFactoryWrapper(SSLSocketFactory delegate)
    {
        // No null check is made here; a null delegate fails only at the first forwarded call.
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    /**
     * Layers TLS over a socket that is already connected; autoClose tells the delegate whether
     * closing the TLS socket also closes the given one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return delegate.createSocket(address, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localhost, int localport) throws IOException
    {
        return delegate.createSocket(host, port, localhost, localport);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localaddress, int localport)
        throws IOException
    {
        return delegate.createSocket(address, port, localaddress, localport);
    }
}
