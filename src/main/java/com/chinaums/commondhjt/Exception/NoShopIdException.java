/*
 * Checked exception whose fixed message asks for a new login; ServerParams.createParams throws it
 * when no employee id is held.
 */
package com.chinaums.commondhjt.Exception;

/**
 * 本地登录参数（员工号/商户号）缺失时抛出
 */
public class NoShopIdException extends java.lang.Exception {

	public NoShopIdException() {
		super("本地参数获取失败！（需要重新登录）");
	}
}
