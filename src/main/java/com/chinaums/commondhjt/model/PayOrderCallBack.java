/*
 * Order payment callback that keeps the upload reply text apart from the payment result Bundle.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 下单支付回调
 */
public interface PayOrderCallBack {
    void onUploadSuccess(String result);

    void onPaySuccess(Bundle bundle);

    void onFail(String msg);

    void onNetError();
}
