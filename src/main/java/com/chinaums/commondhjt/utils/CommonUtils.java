/*
 * Static helpers that map a sign-for type to its upload or void action, clip strings, test
 * connectivity, read the app version and compare timestamps by day. The two switch tables use the
 * same type codes, so a new type has to be added to both.
 */
package com.chinaums.commondhjt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

/**
 * 通用工具
 */
public class CommonUtils {

	/**
	 * 根据签收类型获取支付上送的 action
	 * @param signForType 0普通 1快速 2合并 3退货 4其他
	 */
	public static String getSign4TypeByType(int signForType) {
		switch (signForType) {
			case 0:
				return "signfor";
			case 1:
				return "quicksignfor";
			case 2:
				return "mergesignfor";
			case 3:
				return "returnsignfor";
			case 4:
				return "007";
			default:
				// Any type outside 0 to 4 gives an empty action instead of an exception.
				return "";
		}
	}

	/**
	 * 根据签收类型获取撤销上送的 action
	 * @param signForType 0普通 1快速 2合并 3退货 4其他
	 */
	public static String getCancelType(int signForType) {
		switch (signForType) {
			case 0:
				return "cancelsignfor";
			case 1:
				return "cancelquicksignfor";
			case 2:
				return "cancelmergesignfor";
			case 3:
				return "cancelreturnsignfor";
			case 4:
				return "cancel007";
			default:
				return "";
		}
	}

	/**
	 * 截取前 length 个字符，str 为 null 或不足 length 时原样返回
	 */
	public static String substring(String str, int length) {
		// Example: substring("abcdef", 4) gives "abcd", while "abc" comes back unchanged; a
		// negative length throws from String.substring.
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length);
	}

	/**
	 * @return 有可用网络连接时返回 true
	 */
	public static boolean checkNetEnvironment(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * @return 应用的 versionName，获取失败时返回 ""
	 */
	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @return 两个毫秒时间在同一天时返回 true
	 */
	public static boolean isOneDay(long time1, long time2) {
		// Both Calendars use the default time zone, so days split at local midnight; checking YEAR
		// as well keeps Dec 31 and Jan 1 apart.
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
