/*
 * History query callback: reply text, failure message, or network error.
 */
package com.chinaums.commondhjt.model;

/**
 * 历史记录查询回调
 */
public interface QueryHistroyCallback {
    void onSuccess(String result);

    void onFail(String msg);

    void onNetError();
}
