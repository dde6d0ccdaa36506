/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp ROA client SDK), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.roa.util.clientsdk;

import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.util.Locale;

/**
 * Calls a REST method by name on a {@link Restful} client.
 */
public final class RestClientUtil {
    private RestClientUtil() {
    }

    /**
     * Sends one request.
     *
     * @param method "get", "post", "put" or "delete" (any case)
     * @param url path (resolved against the IR base URL) or absolute URL
     * @param parametes headers, parameters and raw body
     * @param restful the client that makes the call
     * @return the response
     * @throws Exception on an unknown method, a null client or a transport failure
     */
    public static RestfulResponse invokeMethod(String method, String url, RestfulParametes parametes,
            Restful restful) throws Exception {
        if (method == null || restful == null) {
            throw new IllegalArgumentException("method and restful must not be null");
        }
        switch (method.toLowerCase(Locale.ROOT)) {
            case "get":
                return restful.get(url, parametes);
            case "post":
                return restful.post(url, parametes);
            case "put":
                return restful.put(url, parametes);
            case "delete":
                return restful.delete(url, parametes);
            default:
                throw new IllegalArgumentException("unsupported method: " + method);
        }
    }
}
