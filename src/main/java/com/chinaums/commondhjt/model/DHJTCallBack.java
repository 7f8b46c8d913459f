/*
 * Payment callback that reports the payment result Bundles as well as the query step's reply text
 * or failure message.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 支付回调
 */
public interface DHJTCallBack {
    void onSuccess(Bundle bundle);

    void onFail(Bundle bundle);

    void querySuccess(String result);

    void queryFail(String msg);

    void onNetError();
}
