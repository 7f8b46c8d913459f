/*
 * Device id callback: success or failure Bundle, or a network error signal.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 获取设备号回调
 */
public interface GetDeviceIdCallBack {
    void onSuccess(Bundle bundle);

    void onFail(Bundle bundle);

    void onNetError();
}
