/*
 * Two-way signal for the saved login state: inTime while it holds, outTime once it has lapsed.
 */
package com.chinaums.commondhjt.model;

/**
 * 登录状态回调
 */
public interface LoggingTimeout {
    void outTime();

    void inTime();
}
