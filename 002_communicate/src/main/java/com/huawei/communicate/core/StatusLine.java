/*
 * Holds one status code, set only by the package-private constructor and read through
 * getStatusCode, next to named codes for success, no content and errors.
 */
package com.huawei.communicate.core;

/**
 * HTTP协议状态值说明,只保留其中一部分
 *
 */
public class StatusLine {

    /**
     * 请求已成功，请求所希望的响应头或数据体将随此响应返回,   对应于HTTP/1.1协议中的200响应码.
     */
    public static final int SC_OK = 200;

    /**
     * 请求成功，但响应没有返回信息实体, 对应于HTTP/1.1协议中的204响应码.
     */
    public static final int SC_NO_CONTENT = 204;
    /**
     * 服务器内部错误，对应于HTTP/1.1协议中的500响应码.
     */
    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    /**
     * 普通错误，HTTP/1.1协议中不存在的响应码590；
     */
    public static final int SC_ERROR = 590;

    private int status = 0;

    public int getStatusCode() {
        return status;
    }

    StatusLine(int status) {
        this.status = status;
    }

}
