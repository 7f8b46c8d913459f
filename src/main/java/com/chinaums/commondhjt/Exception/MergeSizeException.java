/*
 * Checked exception whose fixed message says a merged payment needs at least two waybills.
 */
package com.chinaums.commondhjt.Exception;

/**
 * 合并支付运单数不足两个时抛出
 */
public class MergeSizeException extends java.lang.Exception {

	public MergeSizeException() {
		super("合并支付至少需要两个运单");
	}
}
