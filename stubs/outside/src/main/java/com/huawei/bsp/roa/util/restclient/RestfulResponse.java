/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp ROA REST client), written from the project's
 * call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.roa.util.restclient;

import java.util.Map;
import java.util.TreeMap;

/**
 * The answer to a REST call: status, body text and headers (first value of each name).
 */
public class RestfulResponse {
    private final int status;

    private final String responseContent;

    private final Map<String, String> respHeaderMap;

    /**
     * Creates a response.
     *
     * @param status HTTP status code
     * @param responseContent body text ("" for none)
     * @param respHeaderMap headers
     */
    public RestfulResponse(int status, String responseContent, Map<String, String> respHeaderMap) {
        this.status = status;
        this.responseContent = responseContent == null ? "" : responseContent;
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (respHeaderMap != null) {
            headers.putAll(respHeaderMap);
        }
        this.respHeaderMap = headers;
    }

    /**
     * Returns the HTTP status code.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the body text.
     *
     * @return the body, never null
     */
    public String getResponseContent() {
        return responseContent;
    }

    /**
     * Returns the response headers (names case-insensitive).
     *
     * @return the headers, never null
     */
    public Map<String, String> getRespHeaderMap() {
        return respHeaderMap;
    }
}
