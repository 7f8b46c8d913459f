/*
 * Quick payment callback: result Bundle, failure message, or a bare network error.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 快速支付回调
 */
public interface AutoQuickPayCallBack {
    void onSuccess(Bundle bundle);

    void onFail(String msg);

    void onNetError();
}
