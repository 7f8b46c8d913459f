/*
 * Null-safe emptiness check: only null and zero-length strings count, not blanks.
 */
package com.chinaums.commondhjt.utils;

/**
 * 字符串工具
 */
public class TextUtils {

	/**
	 * @return str 为 null 或 "" 时返回 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
