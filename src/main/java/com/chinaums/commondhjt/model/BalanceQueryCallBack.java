/*
 * Balance query callback: result Bundle, failure message, or a network error signal.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 余额查询回调
 */
public interface BalanceQueryCallBack {
    void onQuerySuccess(Bundle bundle);

    void onFail(String msg);

    void onNetWorkError();
}
