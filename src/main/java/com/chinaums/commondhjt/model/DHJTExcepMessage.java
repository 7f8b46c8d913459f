/*
 * Fixed set of network failure kinds, each carrying a user-facing message: bad request address,
 * connection error, protocol error.
 */
package com.chinaums.commondhjt.model;

/**
 * 网络异常信息
 */
public enum DHJTExcepMessage {
    MALFORMEDURLEXCEPTION("请求地址错误"),
    NETEXCEPTION("网络连接错误"),
    PROTOCOLEXCEPTION("网络协议错误");

    private final String msg;

    DHJTExcepMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
