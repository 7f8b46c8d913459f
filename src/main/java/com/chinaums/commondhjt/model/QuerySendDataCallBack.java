/*
 * Upload data query callback: success or failure Bundle, or network error text.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 上送数据查询回调
 */
public interface QuerySendDataCallBack {
    void onSuccess(Bundle bundle);

    void onFail(Bundle bundle);

    void onNetError(String error);
}
