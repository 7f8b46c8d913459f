/*
 * Sends login requests and, on result code 0, can save the login in ServerParams and in
 * preferences, then refresh the stored problem types. The reply arrives through an
 * HttpAsyncConnection callback, and every other outcome goes to the callback's fail. Paid waybill
 * uploads are handed to the logistics DAO held by DHJTManager.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;

import com.chinaums.commondhjt.DataBase.ProblemDao;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录与签收结果上送
 */
public class ClientDao {
	private static final String Tag = "ClientDao";
	/**
	 * 登录后保存在以员工号命名的文件中的字段
	 */
	private static final String[] LOGGED_KEYS = {"shopname", "account", "mobile", "siteid", "sitename",
			"logisticname", "billsMID", "billsTID"};
	private Context mCtx;

	public ClientDao(Context ctx) {
		mCtx = ctx;
	}

	public void logging(ContentValues cv, ClientCallback callback) {
		login("logging", cv, callback, true);
	}

	/**
	 * @param isLogin 为true时保存登录信息
	 */
	public void loginSZ(ContentValues cv, ClientCallback callback, boolean isLogin) {
		login("loginSZ", cv, callback, isLogin);
	}

	public void uploadPayOk(int signForType, String itemid, ClientCallback callback) {
		DHJTManager.getInstance().mLogisticsDao.reUploadByItemid(itemid, callback);
	}

	private void login(String action, final ContentValues cv, final ClientCallback callback, final boolean isLogin) {
		ContentValues params = ServerParams.getInstance().createUnCheckParams(mCtx, action);
		// Caller values are added last, so a caller key named action, id_message or id_ref
		// replaces the generated one.
		params.putAll(cv);
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String result) {
				MyLog.i(Tag, "登录返回值：" + result);
				JSONObject resultObj = null;
				// Stays -1 when the reply is not JSON or has no integer code; fail then gets the
				// raw reply if parsing failed, else the reply's msg field.
				int code = -1;
				try {
					resultObj = new JSONObject(result);
					code = resultObj.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code != 0) {
					callback.fail(resultObj == null ? result : resultObj.optString("msg"));
					return;
				}
				// The account saved as last used is the one the caller sent, not one from the
				// reply.
				if (isLogin) {
					saveLogin(cv.getAsString("account"), resultObj);
				}
				// Problem types are refreshed on every successful login, even when isLogin is
				// false.
				updateProblemTypes(resultObj);
				callback.success(result);
			}

			@Override
			public void onFail(String strMsg, Throwable t) {
				// A transport failure reports only this fixed text, through fail, never
				// onNetError.
				callback.fail("网络请求失败！");
			}
		});
	}

	/**
	 * The reply's employee id names the per-user preference file, and DHJTServer records who
	 * logged in last; ServerParams.resetParams reads both back. Each put commits on its own.
	 */
	private void saveLogin(String account, JSONObject res) {
		ServerParams params = ServerParams.getInstance();
		params._employeeID = res.optString("employeeid");
		params._shopID_for_mpos = res.optString("billsMID");
		params._mobileID_for_mpos = res.optString("billsTID");
		params._siteName = res.optString("sitename");
		SPUtils user = new SPUtils(params._employeeID, mCtx);
		for (String key : LOGGED_KEYS) {
			user.putString(key, res.optString(key));
		}
		SPUtils server = new SPUtils("DHJTServer", mCtx);
		server.putBoolean("isNotFirst", true);
		server.putString("lastAccount", account);
		server.putString("lastShopname", res.optString("shopname"));
		server.putString("lastEmployeeID", params._employeeID);
		server.putLong("TimeNow", System.currentTimeMillis());
	}

	/**
	 * 问题类型版本变化时重新保存问题类型
	 */
	private void updateProblemTypes(JSONObject res) {
		String version = res.optString("problemversion");
		ProblemDao dao = new ProblemDao(mCtx);
		// An absent or unchanged version keeps the stored types; otherwise all are cleared and the
		// reply's list is stored under the new version.
		if (version.length() == 0 || version.equals(dao.getCurrentVersion())) {
			return;
		}
		dao.clean();
		JSONArray types = res.optJSONArray("problemtypes");
		// A missing problemtypes array still clears the old types and leaves none stored.
		for (int i = 0; types != null && i < types.length(); i++) {
			JSONObject type = types.optJSONObject(i);
			dao.insert(version, type.optString("type"), type.optString("code"), type.optString("info"));
		}
	}
}
