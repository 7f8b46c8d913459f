/*
 * Manual resend callback: success or failure Bundle, or network error text.
 */
package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 人工补发回调
 */
public interface ArtificialSendCallback {
    void success(Bundle bundle);

    void fail(Bundle bundle);

    void onNetError(String error);
}
