/*
 * Process-wide singleton for problem reports: it reads problem types and the current employee's
 * report history through local DAOs and posts reports to the server. The context comes from
 * DHJTManager and the employee id from ServerParams, both read on each call rather than kept.
 * After every upload attempt the report's status is set and written back before the caller hears
 * the outcome.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;

import com.chinaums.commondhjt.DataBase.ProblemDao;
import com.chinaums.commondhjt.DataBase.ProblemHistroyDao;
import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 问题件类型、上报与上报记录
 */
public class ProblemManager {
	private static ProblemManager mManager;

	public interface CallBack {
		void onSuccess();

		void onFail(String msg);
	}

	private ProblemManager() {
	}

	public static synchronized ProblemManager getManager() {
		if (mManager == null) {
			mManager = new ProblemManager();
		}
		return mManager;
	}

	private Context getContext() {
		return DHJTManager.getInstance().getContext();
	}

	public ArrayList<ProblemType> getAllType() {
		return new ProblemDao(getContext()).getAllProblem();
	}

	public ArrayList<ProblemHistroy> getAllHistroy() {
		return new ProblemHistroyDao(getContext()).queryAll(ServerParams.getInstance()._employeeID);
	}

	public void cleanHisTroy() {
		new ProblemHistroyDao(getContext()).clean(ServerParams.getInstance()._employeeID);
	}

	/**
	 * 上报问题件，并按结果保存上报记录
	 */
	public void uploadProblem(final ProblemHistroy his, final CallBack callBack) {
		ContentValues params = null;
		try {
			// Without a logged-in employee nothing is sent and no history is written; the caller
			// gets the exception's message.
			params = ServerParams.getInstance().createParams(getContext(), "problem");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			callBack.onFail(e.getMessage());
			return;
		}
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		params.put("itemid", his.itemid);
		// his.type must be set, since its code is read here.
		params.put("code", his.type.code);
		params.put("memo", his.memo);
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String result) {
				// msg starts as the raw reply, so a reply that is not JSON reaches onFail
				// unchanged, with code -1 marking it unsent.
				String msg = result;
				int code = -1;
				try {
					JSONObject resultObj = new JSONObject(result);
					code = resultObj.getInt("code");
					msg = resultObj.optString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				his.status = code == 0 ? ProblemHistroyDao.Status.SENDED : ProblemHistroyDao.Status.UN_SENDED;
				// The history row is written before the callback runs, so history read inside
				// onSuccess or onFail already shows the new status.
				new ProblemHistroyDao(getContext()).update(ServerParams.getInstance()._employeeID, his);
				if (code == 0) {
					callBack.onSuccess();
				} else {
					callBack.onFail(msg);
				}
			}

			@Override
			public void onFail(String strMsg, Throwable t) {
				// A transport failure also saves the report as unsent, with a fixed message to the
				// caller.
				his.status = ProblemHistroyDao.Status.UN_SENDED;
				new ProblemHistroyDao(getContext()).update(ServerParams.getInstance()._employeeID, his);
				callBack.onFail("网络请求失败！");
			}
		});
	}
}
