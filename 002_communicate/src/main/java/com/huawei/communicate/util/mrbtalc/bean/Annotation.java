package com.huawei.communicate.util.mrbtalc.bean;

/**
 * A timed event of a span: "cs"/"cr" (client send/receive) or "sr"/"ss" (server receive/send).
 */
public class Annotation {

    private HostInfo host;

    private long timestamp;

    private String value;

    /**
     * Returns the host where the event happened.
     *
     * @return the host
     */
    public HostInfo getHost() {
        return host;
    }

    /**
     * Sets the host where the event happened.
     *
     * @param host the host
     */
    public void setHost(HostInfo host) {
        this.host = host;
    }

    /**
     * Returns the time of the event.
     *
     * @return milliseconds since the epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the time of the event.
     *
     * @param timestamp milliseconds since the epoch
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the event kind.
     *
     * @return "cs", "cr", "sr" or "ss"
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the event kind.
     *
     * @param value "cs", "cr", "sr" or "ss"
     */
    public void setValue(String value) {
        this.value = value;
    }
}
