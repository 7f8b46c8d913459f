/*
 * Order query callback with success, failure and a separate OnQueryResult Bundle, plus network
 * error.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 订单查询回调
 */
public interface QueryOrderCallBack {
    void success(Bundle bundle);

    void fail(Bundle bundle);

    void OnQueryResult(Bundle bundle);

    void onNetError();
}
