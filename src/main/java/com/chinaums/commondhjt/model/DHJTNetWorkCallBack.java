/*
 * Custom request callback: reply text, failure message with its cause, or network error.
 */
package com.chinaums.commondhjt.model;

/**
 * 自定义网络请求回调
 */
public interface DHJTNetWorkCallBack {
    void onResult(String result);

    void onFail(String msg, Throwable t);

    void onNetError();
}
