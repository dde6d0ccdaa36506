/*
 * Stand-in replacement for the platform's outside code (com.huawei.cloudsop token helper), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

/**
 * A {@link Restful} that hands each call to another client (the one of {@code RestfulFactory}
 * resolves relative paths against the IR base URL). This stand-in adds no authentication headers:
 * the platform's token service does not exist here.
 */
public class RestAdapter implements Restful {
    private final Restful delegate;

    /**
     * Wraps a client.
     *
     * @param delegate the client that makes the calls
     */
    public RestAdapter(Restful delegate) {
        this.delegate = delegate;
    }

    @Override
    public RestfulResponse get(String url, RestfulParametes parametes) throws Exception {
        return delegate.get(url, parametes);
    }

    @Override
    public RestfulResponse post(String url, RestfulParametes parametes) throws Exception {
        return delegate.post(url, parametes);
    }

    @Override
    public RestfulResponse put(String url, RestfulParametes parametes) throws Exception {
        return delegate.put(url, parametes);
    }

    @Override
    public RestfulResponse delete(String url, RestfulParametes parametes) throws Exception {
        return delegate.delete(url, parametes);
    }
}
