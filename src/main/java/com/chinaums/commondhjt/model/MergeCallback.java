/*
 * Merged query callback, which can report the total amount and the merged id apart from the final
 * result.
 */
package com.chinaums.commondhjt.model;

/**
 * 合并查询回调
 */
public interface MergeCallback {
    void onTotalMoney(String money);

    void onMergeItemId(String mergeId);

    void onSuccess(String result);

    void onFail(String msg);

    void onNetError();
}
