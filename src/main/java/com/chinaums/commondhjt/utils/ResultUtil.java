/*
 * Shared singleton that builds failure Bundles holding a message and an error code under the key
 * UnionPayDao.ERROR_CODE.
 */
package com.chinaums.commondhjt.utils;

import android.os.Bundle;

import com.chinaums.commondhjt.service.UnionPayDao;

/**
 * 生成失败结果的 Bundle
 */
public class ResultUtil {
	private static ResultUtil util = new ResultUtil();

	private ResultUtil() {
	}

	public static ResultUtil getUtil() {
		return util;
	}

	/**
	 * 查询失败
	 */
	public Bundle createQueryFailBundle(String msg) {
		return createFailBundle(msg, UnionPayDao.CODE_QUERY_ERROR);
	}

	/**
	 * 支付失败
	 */
	public Bundle createPayFailBundle(String msg) {
		return createFailBundle(msg, UnionPayDao.CODE_PAY_ERROR);
	}

	/**
	 * 上送失败
	 */
	public Bundle createSendFailBundle(String msg) {
		// Send failures reuse the payment error code, so the code alone does not tell them apart.
		return createFailBundle(msg, UnionPayDao.CODE_PAY_ERROR);
	}

	private Bundle createFailBundle(String msg, int code) {
		Bundle bd = new Bundle();
		bd.putString("message", msg);
		bd.putInt(UnionPayDao.ERROR_CODE, code);
		return bd;
	}
}
