/*
 * Login and upload callback: ClientDao passes the raw reply to success and a message to fail.
 */
package com.chinaums.commondhjt.model;

/**
 * 登录/上送回调
 */
public interface ClientCallback {
    void success(String result);

    void fail(String msg);

    void onNetError();
}
