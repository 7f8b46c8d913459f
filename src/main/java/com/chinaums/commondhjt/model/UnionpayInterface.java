/*
 * Contract for card payments: normal by waybill, quick with amount, extra values and memo map,
 * merged over a waybill list with or without extra values, and voiding a transaction.
 */
package com.chinaums.commondhjt.model;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

/**
 * 银联支付接口
 */
public interface UnionpayInterface {

    void payInNormal(int payType, String itemid, DHJTCallBack callBack);

    void payInQuick(int payType, String itemid, String money, ContentValues cv, DHJTCallBack callBack,
            Map<String, String> memos);

    void payInMerge(int payType, List<String> itemList, DHJTCallBack callBack);

    void payInMerge(int payType, List<String> itemList, ContentValues cv, DHJTCallBack callBack);

    void cancelTransaction(int type, String id, CancelCallback callBack);
}
