/*
 * Stand-in replacement for the platform's outside code (com.huawei.cloudsop token helper), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.wrap.WrapUtil;

import java.util.Locale;

/**
 * A {@link Restful} that resolves relative paths against the IR base URL
 * ({@code WrapUtil.getIRBaseURL()}) and hands the call to another client. This stand-in adds no
 * authentication headers: the platform's token service does not exist here.
 */
public class RestAdapter implements Restful {
    private final Restful delegate;

    /**
     * Wraps a client.
     *
     * @param delegate the client that makes the calls
     */
    public RestAdapter(Restful delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    @Override
    public RestfulResponse get(String url, RestfulParametes parametes) throws Exception {
        return delegate.get(resolve(url), parametes);
    }

    @Override
    public RestfulResponse post(String url, RestfulParametes parametes) throws Exception {
        return delegate.post(resolve(url), parametes);
    }

    @Override
    public RestfulResponse put(String url, RestfulParametes parametes) throws Exception {
        return delegate.put(resolve(url), parametes);
    }

    @Override
    public RestfulResponse delete(String url, RestfulParametes parametes) throws Exception {
        return delegate.delete(resolve(url), parametes);
    }

    private static String resolve(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }
        return WrapUtil.getIRBaseURL() + (url.startsWith("/") ? "" : "/") + url;
    }
}
