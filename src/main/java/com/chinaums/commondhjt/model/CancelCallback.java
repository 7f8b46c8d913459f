/*
 * Callback for voiding a payment that reports the void, its upload, a cancelNOT answer and network
 * errors separately.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 撤销回调
 */
public interface CancelCallback {
    void onCancelSuccess(Bundle bundle);

    void onCancelFail(Bundle bundle);

    void onCancelAndUploadSuccess(String result);

    void cancelNOT();

    void onNetError();
}
