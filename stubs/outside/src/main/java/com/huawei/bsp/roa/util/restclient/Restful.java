/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp ROA REST client), written from the project's
 * call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.roa.util.restclient;

/**
 * A REST client: one HTTP call per method. A relative URL (a path) is resolved against the IR
 * base URL ({@code WrapUtil.getIRBaseURL()}); an absolute http(s) URL is used as it is.
 */
public interface Restful {
    /**
     * Sends a GET request.
     *
     * @param url path or absolute URL
     * @param parametes headers, query parameters
     * @return the response
     * @throws Exception on a transport failure
     */
    RestfulResponse get(String url, RestfulParametes parametes) throws Exception;

    /**
     * Sends a POST request.
     *
     * @param url path or absolute URL
     * @param parametes headers, parameters and raw body
     * @return the response
     * @throws Exception on a transport failure
     */
    RestfulResponse post(String url, RestfulParametes parametes) throws Exception;

    /**
     * Sends a PUT request.
     *
     * @param url path or absolute URL
     * @param parametes headers, parameters and raw body
     * @return the response
     * @throws Exception on a transport failure
     */
    RestfulResponse put(String url, RestfulParametes parametes) throws Exception;

    /**
     * Sends a DELETE request.
     *
     * @param url path or absolute URL
     * @param parametes headers, query parameters
     * @return the response
     * @throws Exception on a transport failure
     */
    RestfulResponse delete(String url, RestfulParametes parametes) throws Exception;
}
