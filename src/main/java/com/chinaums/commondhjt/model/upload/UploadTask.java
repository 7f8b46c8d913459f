/*
 * Loads one stored trade record, turns it into form parameters for the server, posts them, and
 * marks the record as sent when the server answers with code 0. run does everything in order: it
 * parses the stored query data and send data, builds the base parameters for the sign-for type,
 * copies the trade fields, adds the fields for that type, attaches the payment order id, then
 * posts through HttpAsyncConnection. Success and the handled failures each report through one
 * onSuccess or onFail call on the DHJTCallBack, when one is given. The record's status changes
 * only when the server returns code 0.
 */
package com.chinaums.commondhjt.model.upload;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.MyLog;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传单条数据并改变状态
 * @ClassName:UploadTask
 */
public class UploadTask extends Thread {

	/**
	 * Together with seqno and the employee id, itemid keys the single record that run queries and
	 * that the response callback later updates.
	 */
	private String itemid;
	private final String seqno;
	//数据请求参数集合
	private ContentValues params = null;
	private Context context;
	private PerferctDao mPerDao;
	private boolean flag;
	private DHJTCallBack callback;
	private String Tag = "UploadTask";
	//上送数据
	private JSONObject msg ;
	/**
	 * 
	 * @param context
	 * @param itemid
	 * @param seqno
	 * @param callback
	 */
	public UploadTask(Context context, String itemid, String seqno,DHJTCallBack callback) {
		// The shorter constructor passes false for flag.
		this(context, itemid,seqno,false,callback);
	}

	/**
	 * 上传数据
	 * @param context
	 * @param itemid
	 * @param seqno
	 * @param flag
	 * @param callback
	 */
	public UploadTask(Context context, String itemid, String seqno, boolean flag,DHJTCallBack callback) {
		this.context = context;
		this.itemid = itemid;
		this.flag = flag;
		// The DAO is made per task from the given context and serves both the query in run and the
		// status updates in the response listener.
		mPerDao = new PerferctDao(this.context);
		this.callback = callback;
		this.seqno = seqno;
	}

	@Override
	public void run() {
		MyLog.i(Tag, "开始执行上送过程");
		//查询单条上送数据
		TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,itemid,seqno);
		JSONObject queryObj = null;
		try {
			// querydata holds the addressee, memo, amount and orig_itemid read below; if it fails
			// to parse, queryObj stays null and the task stops early.
			queryObj = new JSONObject(tradeInfo.querydata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = tradeInfo.senddata;
		MyLog.i(Tag, "上送数据查询结果：" + data.toString());

		// Stays 0, the delivery branch below, when senddata lacks sign4Type.
		int signForType = 0;
		msg = null;
		try {
			msg = new JSONObject(data);
			signForType = msg.getInt("sign4Type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (queryObj == null || msg == null) {
			// Stored data that does not parse sends no request; the task ends after one onFail.
			if (callback != null) {
				Bundle bundle = new Bundle();
				bundle.putString("message", "数据上送失败:本地交易数据读取失败");
				callback.onFail(bundle);
			}
			return;
		}

		// The numeric sign-for type is mapped to the string that createParams uses to build the
		// base parameters.
		String sign4Type = CommonUtils.getSign4TypeByType(signForType);
		//构造参数
		try {
			// The base parameters must include id_message and id_ref, because the lines below read
			// both with get(...).toString().
			params = ServerParams.getInstance().createParams(context, sign4Type);
		} catch (NoShopIdException e1) {
			e1.printStackTrace();
			if (callback != null) {
				Bundle bundle = new Bundle();
				bundle.putString("message", "登录信息读取失败，请重新登录！");
				callback.onFail(bundle);
			}
			MyLog.e(Tag, "登录信息读取失败");
			return;
		}
		try {
			msg.put("posno", msg.getString("voucherid"));
			msg.put("id_message", params.get("id_message").toString());
			msg.put("id_ref", params.get("id_ref").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		// Each getString throws when its key is missing, and the single catch then skips every
		// later put in this block. For example, a record without paydatetime leaves cardno,
		// selfsignfor, sendCount, osType and memo unset.
		try {
			params.put("money", msg.getString("money"));
			params.put("itemid", msg.getString("itemid"));
			params.put("paytype", msg.getString("paytype"));
			params.put("refno", msg.getString("refno"));
			params.put("posno", msg.getString("voucherid"));
			params.put("date", msg.getString("date"));
			params.put("seqno", msg.getString("seqno"));
			params.put("id_message", params.get("id_message").toString());
			params.put("id_ref", params.get("id_ref").toString());
			params.put("paydatetime", msg.getString("paydatetime"));
			params.put("cardno",msg.getString("cardno"));
			//签收人、签收方式
			params.put("selfsignfor", queryObj.optInt("selfsignfor") + "");
			if(params.getAsInteger("selfsignfor") == 0){
				params.put("signfor", queryObj.optString("addressee"));
			}
			params.put("sendCount", "0");
			params.put("osType", "03");
			params.put("memo", queryObj.optString("memo"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//根据签收类型构造参数
		switch(signForType){
			case 2:
				//自提免费
				params.put("carriage", "0.00");
				try {
					params.put("carriagetype", msg.getString("paytype"));
					// Passing money through BigDecimal resends it in BigDecimal's own text form.
					// For example, "12.50" stays "12.50".
					params.put("actualmoney", new BigDecimal(msg.getString("money")).toString());
					params.put("tenantno", msg.getString("tenantno"));
					params.put("tenantname", msg.getString("tenantname"));
					params.put("tenantorderid", msg.getString("tenantorderid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// 自提收费
				try {
					params.put("actualmoney", new BigDecimal(msg.getString("money")).toString());
					// Case 1 uses optString for the merchant fields, so missing ones become empty
					// strings, and HttpAsyncConnection.post then leaves them out of the form.
					params.put("tenantno", msg.optString("tenantno"));
					params.put("tenantname", msg.optString("tenantname"));
					params.put("tenantorderid", msg.optString("tenantorderid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 0:
				// 配送
				try {
					params.put("carriage", msg.getString("carriage"));
					params.put("carriagetype", msg.getString("paytype"));
					// With money "10.50" and carriage "5", actualmoney is "15.50". A value that
					// does not parse counts as 0, so "abc" plus "5" gives "5". A carriage key that
					// is missing makes the getString above throw first, which skips this whole
					// block.
					BigDecimal m0 = null;
					BigDecimal m1 = null;
					try {
						m0 = new BigDecimal(msg.getString("money"));
					} catch (Exception e) {
						m0 = new BigDecimal("0");
					}
					try {
						m1 = new BigDecimal(msg.getString("carriage"));
					} catch (Exception e) {
						m1 = new BigDecimal("0");
					}
					BigDecimal bf = m0.add(m1);
					params.put("actualmoney", bf.toString());
					params.put("tenantno", msg.getString("tenantno"));
					params.put("tenantname", msg.getString("tenantname"));
					params.put("tenantorderid", msg.getString("tenantorderid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Case 3 uses only opt lookups, so missing keys become empty strings that the form
			// builder drops. money is replaced by the stored amount from the query data.
			case 3:
				params.put("tenantno", msg.optString("tenantno"));
				params.put("tenantname", msg.optString("tenantname"));
				params.put("tenantorderid", msg.optString("tenantorderid"));
				//订单号
				params.put("orig_itemid", queryObj.optString("orig_itemid"));
				//退款金额
				params.put("money", queryObj.optString("amount"));
				break;
			case 4:
				//后付款类型补录
				try {
					// Case 4 mixes the lookups: a missing tenantno is tolerated, but a missing
					// tenantname stops the puts that follow it.
					params.put("actualmoney",new BigDecimal(msg.getString("money")).toString());
					params.put("tenantno", msg.optString("tenantno"));
					params.put("tenantname", msg.getString("tenantname"));
					params.put("tenantorderid", msg.getString("tenantorderid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		// The result field of payData is itself JSON text, so it is parsed a second time to reach
		// orderId. A missing orderId gives "", which the form builder leaves out.
		if(tradeInfo.payData != null && !"".equals(tradeInfo.payData)){
			try {
				JSONObject jsonObject = new JSONObject(tradeInfo.payData);
				String result = jsonObject.getString("result");
				
				JSONObject jsonRes = new JSONObject(result);
				String orderId = jsonRes.optString("orderId");
				params.put("ums_order_id", orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		MyLog.i(Tag, "上送服务器参数：" + params.toString());
		JSONObject sendObj = new JSONObject();
		for(String key: params.keySet()){
			try {
				sendObj.put(key, params.get(key) + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//上送服务器
		//当响应结果为0时，执行更新数据状态，否则回调失败
		HttpAsyncConnection connect = new HttpAsyncConnection();
		// The form is built from params. The listener runs later, after run has already returned.
		connect.post(ServerParams.getInstance().url,params,new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String result) {

				MyLog.i(Tag, "上送结果：" + result);
				JSONObject jsonResult = null;
				try {
					//上送数据请求返回结果
					jsonResult = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// code stays -1 when the body is not JSON or has no numeric code, and -1 takes the
				// failure branch.
				int code = -1;
				if(jsonResult != null){
					try{
						code = jsonResult.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (code == 0) {
					// 上送成功
					mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID,itemid,seqno, PerferctDao.STATUS_SEND_OK);
					if(tradeInfo.status == PerferctDao.STATUS_CANCEL_SEND_FAIL){
						mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID,itemid,seqno, PerferctDao.STATUS_CANCEL_OK);
					}
					if (callback != null) {
						Bundle bundle = new Bundle();
						bundle.putString("message", "上送成功");
						callback.onSuccess(bundle);
					}
				} else {
					if (!flag) {
						String vID = null;
						try {
							vID = msg.getString("voucherid");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (callback != null) {
						Bundle bundle = new Bundle();
						// The server's msg text is appended to the message. A body that does not
						// parse leaves only the prefix.
						bundle.putString("message", "数据上送失败:" + (jsonResult != null ? jsonResult.optString("msg") : ""));
						callback.onFail(bundle);
					}
				}
			
			}

			@Override
			public void onFail(String strMsg,Throwable t) {
				// Transport failures reach this method with the IOException message from
				// HttpAsyncConnection.
				MyLog.i(Tag, "上送失败");
				if(callback != null){
					Bundle bundle = new Bundle();
					bundle.putString("message", "数据上送失败："+strMsg);
					callback.onFail(bundle);
				}
			}
		});
	}
		
}
