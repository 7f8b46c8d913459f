/*
 * Wraps one private SharedPreferences file per name; reads give "", 0 or false for missing keys,
 * and each put commits synchronously on its own.
 */
package com.chinaums.commondhjt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具
 */
public class SPUtils {
	private SharedPreferences sp;

	/**
	 * @param fileName 文件名
	 * @param ctx 上下文
	 */
	public SPUtils(String fileName, Context ctx) {
		sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return sp.getString(key, "");
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * 清空整个文件
	 */
	public void clear() {
		sp.edit().clear().commit();
	}
}
