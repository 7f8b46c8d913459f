/*
 * Contract for waybill queries: single, quick, and merged over a list of waybill ids, which may
 * throw MergeSizeException, whose message asks for at least two.
 */
package com.chinaums.commondhjt.model;

import android.content.ContentValues;

import com.chinaums.commondhjt.Exception.MergeSizeException;

import java.util.List;

/**
 * 物流查询接口
 */
public interface LogisticsInterface {

    void query(ContentValues cv, QueryCallBack callBack);

    void mergequery(List<String> itemlist, MergeCallback callback) throws MergeSizeException;

    void quickquery(ContentValues cv, QueryCallBack callBack);
}
