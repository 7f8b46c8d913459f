/*
 * Waybill query callback: reply text, failure message, or network error.
 */
package com.chinaums.commondhjt.model;

/**
 * 查询回调
 */
public interface QueryCallBack {
    void onSuccess(String result);

    void onFail(String msg);

    void onNetError();
}
