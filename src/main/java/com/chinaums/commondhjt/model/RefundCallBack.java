/*
 * Refund callback: success or failure Bundle, or a network error signal.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 退货回调
 */
public interface RefundCallBack {
    void success(Bundle bundle);

    void fail(Bundle bundle);

    void onNetError();
}
