/*
 * Helpers for HTTP bodies: read a whole stream into bytes, and form-encode parameters as UTF-8
 * key=value pairs joined by &.
 */
package com.chinaums.commondhjt.utils;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络工具
 */
public class NetTool {

	/**
	 * 读取输入流的全部内容
	 */
	public static byte[] readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		// The stream is closed only when reading ends without an exception.
		is.close();
		return bos.toByteArray();
	}

	/**
	 * 将参数拼接为 k1=v1&k2=v2 形式（URL 编码），值为 null 的参数略过
	 */
	public static String parse2String(ContentValues cv) {
		StringBuilder sb = new StringBuilder();
		if (cv == null) {
			return sb.toString();
		}
		try {
			for (Map.Entry<String, Object> entry : cv.valueSet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// The separator goes only before a second kept pair, so skipped nulls leave no
				// stray &; {a=1, b=null, c="x y"} gives a=1&c=x+y, in the ContentValues' own
				// order.
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
