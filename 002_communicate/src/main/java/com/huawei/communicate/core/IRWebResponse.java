package com.huawei.communicate.core;

import java.util.Map;

/**
 * The answer to an HTTP call made by {@link IRWebClient}: status line, headers and body text.
 */
public class IRWebResponse {

    private Map<String, String> headers;

    private String content;

    private StatusLine statusLine;

    /**
     * Sets the response headers.
     *
     * @param headers header names and values
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Returns the response headers.
     *
     * @return the headers, or null if none were set
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Sets the body text.
     *
     * @param content the body
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the body text.
     *
     * @return the body, or null if none was set
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the HTTP status code.
     *
     * @param statusCode the status code
     */
    public void setStatusLine(int statusCode) {
        this.statusLine = new StatusLine(statusCode);
    }

    /**
     * Returns the status line.
     *
     * @return the status line, or null if no status was set
     */
    public StatusLine getStatusLine() {
        return statusLine;
    }
}
