/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp ROA REST client), written from the project's
 * call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.roa.util.restclient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parts of a REST request besides method and URL: headers (names case-insensitive), request
 * parameters and a raw body.
 */
public class RestfulParametes {
    private final Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final Map<String, String> paramMap = new LinkedHashMap<>();

    private String rawData;

    /**
     * Creates empty parameters.
     */
    public RestfulParametes() {
    }

    /**
     * Returns a header value.
     *
     * @param key header name (any case)
     * @return the value, or null if not set
     */
    public String getHttpContextHeader(String key) {
        return headerMap.get(key);
    }

    /**
     * Sets a header.
     *
     * @param key header name
     * @param value header value
     */
    public void putHttpContextHeader(String key, String value) {
        headerMap.put(key, value);
    }

    /**
     * Replaces all headers by a copy of the given map.
     *
     * @param headers header names and values
     */
    public void setHeaderMap(Map<String, String> headers) {
        headerMap.clear();
        if (headers != null) {
            headerMap.putAll(headers);
        }
    }

    /**
     * Returns the headers.
     *
     * @return the live header map
     */
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    /**
     * Replaces all request parameters by a copy of the given map.
     *
     * @param params parameter names and values
     */
    public void setParamMap(Map<String, String> params) {
        paramMap.clear();
        if (params != null) {
            paramMap.putAll(params);
        }
    }

    /**
     * Returns the request parameters.
     *
     * @return the live parameter map
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Sets the raw request body (sent as UTF-8).
     *
     * @param rawData the body, or null for none
     */
    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * Returns the raw request body.
     *
     * @return the body, or null
     */
    public String getRawData() {
        return rawData;
    }
}
