/*
 * Contract for the two login requests and for re-uploading a paid waybill, each answering through
 * a ClientCallback.
 */
package com.chinaums.commondhjt.model;

import android.content.ContentValues;

/**
 * 登录相关接口
 */
public interface ClientInterface {

    void logging(ContentValues cv, ClientCallback callback);

    void loginSZ(ContentValues cv, ClientCallback callback);

    void uploadPayOk(int signForType, String itemid, ClientCallback callback);
}
