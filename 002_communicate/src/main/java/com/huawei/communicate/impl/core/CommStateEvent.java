/*
 * Fixed set of reconnect events, each a shared instance with an integer id from 101 to 106, read
 * through getValue.
 */
package com.huawei.communicate.impl.core;

public class CommStateEvent {

    public static final CommStateEvent RECONNECT_RUN = new CommStateEvent(101);

    public static final CommStateEvent RECONNECT_FAILED = new CommStateEvent(102);

    public static final CommStateEvent RECONNECT_SUCCESS = new CommStateEvent(103);

    public static final CommStateEvent RECONNECT_WAIT = new CommStateEvent(104);

    public static final CommStateEvent RECONNECT_ABORT = new CommStateEvent(105);

    public static final CommStateEvent RECONNECT_EXIT = new CommStateEvent(106);

    private int eventId;

    /**
     * 
     * @param event
     *            int
     */
    protected CommStateEvent(int event) {
        // Set once here; the protected constructor lets only the package and subclasses create
        // further events.
        eventId = event;
    }

    /**
     * Description: 获取事件值
     * 
     * @return int
     */
    public int getValue() {
        return this.eventId;
    }

}
