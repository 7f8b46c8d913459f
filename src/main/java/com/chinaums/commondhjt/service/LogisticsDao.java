/*
 * Sends form-encoded requests to the server URL held by the ServerParams singleton and keeps each
 * reply in local records that are keyed by employee id, item id and seqno. It also drives
 * MyService for order lookups, slip reissue and refunds, and reconciles local record status with
 * what those calls report. The query methods store the reply with a signForType tag.
 * reUploadByItemid later reads that tag to choose the upload action and the fields it sends. A
 * record must be stored by one of these queries before the re-upload, order-query or resend
 * methods can find it. Every network or service call is asynchronous, and its outcome reaches the
 * caller only through the callback passed in.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.ReturnConfimBean;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.LogisticsInterface;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.QuerySendDataCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.model.upload.UploadCallBack;
import com.chinaums.commondhjt.model.upload.UploadTask;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.ResultUtil;
import com.chinaums.commondhjt.utils.SignUtil;
import com.chinaums.commondhjt.view.ReActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsDao implements LogisticsInterface{
	/**
	 * Context used to build request parameters and to start ReActivity, which is why that start
	 * needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mCtx;
	/**
	 * Local store shared by every method here; it is created once in the constructor from the same
	 * context.
	 */
	private PerferctDao mPerDao;
    private String Tag = "LogisticsDao";
    /**
     * Values written into stored replies as signForType: query writes UNKNOWN, quickquery writes
     * P_Y_S_N and a finished merge writes P_Y_S_Y. The switch in reUploadByItemid and the format
     * helper map these values back.
     */
    private static final int UNKNOWN = 0;
    private static final int P_Y_S_N = 1;
    private static final int P_Y_S_Y = 2;
    private static final int P_Y_C_Y_S_Y = 3;
    
	public LogisticsDao(Context ctx){
        mCtx = ctx;
		mPerDao = new PerferctDao(mCtx);
	}

	/**
	 * Posts a "query" action. On code 0 it stores the reply, tagged with signForType UNKNOWN, as a
	 * STATUS_QUERY record under the caller's itemid and the reply's seqno, then passes the raw
	 * reply text to onSuccess. cv must contain "itemid", because the success path reads it.
	 */
	@Override
	public void query(final ContentValues cv,final QueryCallBack callBack) {
        // createParams throws NoShopIdException when local login data is missing; the request is
        // then never sent.
        ContentValues params = null;
        try{
            params = ServerParams.getInstance().createParams(mCtx, "query");
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callBack != null) {
            	callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
            return;
        }

		// The caller's values go in after the base parameters so they can override them, but
		// employeeid and osType are set afterwards, so the caller can never override those two.
		params.putAll(cv);
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		params.put("osType", "01");
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {
			
			@Override
			public void callBack(String result) {
				JSONObject resultObj = null;
				MyLog.i(Tag, "查询返回值：" + result);
				// Starts at -1 so that a reply which parses but has no integer "code" takes the
				// failure branch.
				int code = -1;
				try {
					resultObj =  new JSONObject(result);
					code = resultObj.getInt("code");
					// The tag is added only to the parsed copy; onSuccess still receives the
					// original reply string.
					resultObj.put("signForType", UNKNOWN);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (code == 0) {
		        	// The stored JSON is resultObj.toString(), so the saved record carries the
		        	// signForType tag that later re-uploads read.
		        	mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, cv.get("itemid").toString(), resultObj.optString("seqno"), new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, resultObj.toString());
					callBack.onSuccess(result);
				} else {
					String errorMsg = null;
					try {
						errorMsg = resultObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBack.onFail(errorMsg);
				}
			}
			
			@Override
			public void onFail(String strMsg, Throwable t) {
				callBack.onFail("网络请求失败！");
			}
		});
	}
	
	/**
	 * Works like query but sends action "P074" and puts signForType 4 on the parsed reply. On
	 * success it stores the raw reply text under cv's itemid and the reply's seqno.
	 */
	public void splitQuery(final ContentValues cv, final QueryCallBack callBack) {
		ContentValues params = null;
        try{
            params = ServerParams.getInstance().createParams(mCtx, "P074");
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callBack != null) {
            	callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
            return;
        }

		params.putAll(cv);
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		params.put("osType", "01");
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {
			
			@Override
			public void callBack(String result) {
				JSONObject resultObj = null;
				MyLog.i(Tag, "查询返回值：" + result);
				int code = -1;
				try {
					resultObj =  new JSONObject(result);
					resultObj.put("signForType", 4);
					code = resultObj.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (code == 0) {
		        	mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, cv.get("itemid").toString(), resultObj.optString("seqno"), new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, result);
					callBack.onSuccess(result);
				} else {
					String errorMsg = null;
					try {
						errorMsg = resultObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBack.onFail(errorMsg);
				}
			}
			
			@Override
			public void onFail(String strMsg, Throwable t) {
				callBack.onFail("网络请求失败！");
			}
		});
	}

	/**
	 * Convenience overload; with a null cv, the three-argument form builds fresh "mergequery"
	 * parameters.
	 */
	@Override
	public void mergequery(List<String> itemlist, MergeCallback callback) throws MergeSizeException {
		mergequery(itemlist, null, callback);
	}
	
	/**
	 * Starts a chained merge of at least two items. Each item is posted in turn, and each later
	 * post carries the vitemid returned by the previous one. MergeCallBackListener0 and mergeNext
	 * continue the chain, and MergeCallBackListener1 handles the final reply. The caller's
	 * itemlist is consumed: items are removed from it as the chain advances.
	 */
	public void mergequery(List<String> itemlist, ContentValues cv, MergeCallback callback) throws MergeSizeException {
		// Fewer than two items is rejected by throwing MergeSizeException, before any parameters
		// are built or any request is sent.
		if (itemlist == null || itemlist.size() < 2) {
			throw new MergeSizeException();
		}
		
		// A caller-supplied cv is used as is, without the base parameters from createParams.
		if (cv == null) {
	        try{
	            cv = ServerParams.getInstance().createParams(mCtx, "mergequery");
	        } catch (NoShopIdException e1) {
	            e1.printStackTrace();
	            callback.onFail(e1.getMessage());
	            return;
	        }
		}
		
		Gson gson = new Gson();
		// childItems is serialised before the first item is removed, so it lists every item. For
		// [A, B, C] it holds all three, and the final listener copies it into the stored record.
		cv.put("childItems", gson.toJson(itemlist));
		
		// The first item opens the merge with flag "0" and an empty vitemid; the items left in the
		// list are posted later by mergeNext.
		String itemid = itemlist.remove(0);
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("itemid", itemid);
		cv.put("vitemid", "");
		cv.put("flag", "0");
		cv.put("osType", "01");
		
		new HttpAsyncConnection().post(ServerParams.getInstance().url, cv, 
				new MergeCallBackListener0(itemid, cv, itemlist, callback));
	}
	
	/**
	 * Reissues the slip for a payment found locally by seqno. It reads billsMID, billsTID and
	 * orderId from the stored payData, queries the order through MyService, and then asks
	 * MyService to show the transaction and signature again.
	 */
	public void reSendSign(String seqno, final QueryOrderCallBack callBack){
        if (TextUtils.isEmpty(seqno)) {
            callBack.fail(ResultUtil.getUtil().createQueryFailBundle("大华流水号不能为空！"));
            return;
        }
        //查询本地购单数据
        TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, null, seqno);

        // A missing record is reported through fail without contacting MyService.
        if(tradeInfo == null){
             callBack.fail(ResultUtil.getUtil().createQueryFailBundle("本地无交易记录"));
             return;
        }

        JSONObject obj = null;
        try {
            // payData holds a JSON object whose "result" field is itself a JSON string, so the
            // text is parsed twice to reach the order fields.
            obj = new JSONObject(tradeInfo.payData);
            obj = new JSONObject(obj.optString("result"));
        } catch (Exception e) {
            e.printStackTrace();
            callBack.fail(ResultUtil.getUtil().createQueryFailBundle("本地数据初始化失败"));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("billsMID",obj.optString("billsMID"));
        bundle.putString("billsTID",obj.optString("billsTID"));
        bundle.putString("orderId",obj.optString("orderId"));
        bundle.putString("merOrderId","");
        // OnQueryResult receives the order query result first. The reissue call starts only after
        // that result arrives and reuses the same bundle of ids.
        new MyService().queryOrderInfo(bundle, new MyService.MyListener() {
			@Override
			public void umsServiceResult(Bundle result) {
				MyLog.e("订单查询结果",result.toString());
                callBack.OnQueryResult(result);
                new MyService().showTransactionInfoAndSign(bundle, new MyService.MyListener() {
					@Override
					public void umsServiceResult(Bundle re) {
						MyLog.i("queryOrderInfo", "补发签购单返回：" + re.toString());
                        String printStatus = re.getString("printStatus");
                        String signatureStatus = re.getString("signatureStatus");
                        String resultInfo = re.getString("resultInfo");
                        String deviceId = re.getString("deviceId");

                        // Only resultInfo "success" counts as a successful reissue. In both cases
                        // resultInfo is overwritten with a fixed message before the bundle is
                        // handed back.
                        if ("success".equals(resultInfo)) {
                            re.putString("resultInfo", "签购单补发成功");
                            callBack.success(re);
                        } else {
                            re.putString("resultInfo", "签购单补发失败");
                            callBack.fail(re);
                        }
					}
				});
			}
		});
	}
	
	/**
	 * Handles the reply to every merge step that is not the last one. On code 0 it reads the
	 * vitemid the server assigned so far and passes it to mergeNext, together with the shared cv
	 * and the remaining list.
	 */
	public class MergeCallBackListener0 implements HttpAsyncConnection.CallbackListener {
		
		private final List<String> itemlist;
		public String itemid;
		public MergeCallback mergeCallback;
		public ContentValues cv;
		
		private String mergeItemId;

		public MergeCallBackListener0(String itemid, ContentValues cv, List<String> itemlist, MergeCallback callback) {
			this.itemid = itemid;
			this.mergeCallback = callback;
			this.itemlist = itemlist;
			this.cv = cv;
		}

		@Override
		public void callBack(String result) {
			JSONObject jsonObject = null;
			int code = -1;
			try {
				jsonObject = new JSONObject(result);
				// The code is read as a string and then parsed, so a numeric string such as "0" is
				// accepted. A reply that fails to parse leaves code at -1.
				code = Integer.parseInt(jsonObject.optString("code"));
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if (code == 0) {
				try {
					mergeItemId = jsonObject.getString("vitemid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// mergeNext removes the next item, so the list shrinks by one with each reply
				// until the final step is reached.
				mergeNext(mergeItemId, cv, itemlist, mergeCallback);
			} else {
				String msg = null;
				try {
					msg = jsonObject.getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The failing item id is quoted in front of the server message so the caller can
				// see which item broke the chain.
				mergeCallback.onFail("\"" + itemid + "\"" + msg);
			}
		}
		
		@Override
		public void onFail(String strMsg, Throwable t) {
			mergeCallback.onFail("网络请求失败！");
		}
		
	};
	
	/**
	 * Posts the next merge step. The remaining list decides the flag. For [A, B, C], A goes out
	 * with flag "0", B with flag "1" and C with flag "2". For [A, B], B is already the last item
	 * and goes out with flag "2".
	 */
	private void mergeNext(String mergeItemId, ContentValues cv, List<String> itemlists, MergeCallback callback) {
		// The list is never empty here: mergequery requires two or more items, and a flag-"1" step
		// is only sent while items remain.
		String itemid = itemlists.remove(0);
		
		ContentValues params = null;
        try{
            params = ServerParams.getInstance().createParams(mCtx, "mergequery");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            if (callback != null) {
            	callback.onFail("本地参数获取失败！（需要重新登录）");
			}
            return;
        }
		// cv carries the first step's childItems and flag. The itemid, vitemid and flag put after
		// it override the copied values for this step.
		if (cv != null) {
			params.putAll(cv);
		}
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		params.put("itemid", itemid);
		params.put("vitemid", mergeItemId);
		
		params.put("osType", "01");
		
		
		// An empty list after the removal means this item is the last, so its reply goes to
		// MergeCallBackListener1 instead of continuing the chain.
		if (itemlists.isEmpty()) {
			params.put("flag", "2");
			new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new MergeCallBackListener1(itemid, cv, callback));
		} else {
			params.put("flag", "1");
			new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new MergeCallBackListener0(itemid, cv, itemlists, callback));
		}
	}

	/**
	 * Handles the reply to the last merge step. On code 0 it reports the merged total and the
	 * merged item id, then stores the reply as a STATUS_QUERY record under that merged id, not
	 * under any child item id.
	 */
	public class MergeCallBackListener1 implements HttpAsyncConnection.CallbackListener {
		
		public String itemid;
		public MergeCallback callback;
		
		private String mergeItemId;
		private ContentValues cv;

		public MergeCallBackListener1(String itemid, ContentValues cv, MergeCallback callback) {
			this.itemid = itemid;
			this.callback = callback;
			this.cv = cv;
		}

		@Override
		public void callBack(String result) {
			JSONObject jsonObject = null;
			int code = -1;
			try {
				jsonObject = new JSONObject(result);
				code = jsonObject.getInt("code");
				// The merged record is tagged P_Y_S_Y; reUploadByItemid uses this tag to pick the
				// merged-item field set.
				jsonObject.put("signForType", P_Y_S_Y);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			if (code == 0) {
				try {
					// The stored record's money field is replaced by mergemoney, and childItems is
					// taken from the shared cv so the record lists every merged item.
					jsonObject.put("money", jsonObject.getString("mergemoney"));
					jsonObject.put("childItems", cv.getAsString("childItems"));
					mergeItemId = jsonObject.getString("vitemid");
					callback.onTotalMoney(jsonObject.getString("mergemoney"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// onMergeItemId is called even when one of the lookups above failed, in which case
				// it receives null.
				callback.onMergeItemId(mergeItemId);
				
				mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, mergeItemId, jsonObject.optString("seqno"), new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, jsonObject.toString());
				// onSuccess receives the server's original reply text, without the money,
				// childItems and signForType changes made to the stored copy.
				callback.onSuccess(result);
			} else {
				String msg = null;
				try {
					msg = jsonObject.getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onFail("\"" + itemid + "\"" + msg);
			}
		}

		@Override
		public void onFail(String strMsg, Throwable t) {
			callback.onFail("网络请求失败！");
		}

	}

	/**
	 * Posts a "quickquery" action and, on code 0, stores the reply tagged P_Y_S_N under cv's
	 * itemid and the reply's seqno. Unlike query, it adds no osType.
	 */
	@Override
	public void quickquery(ContentValues cv, final QueryCallBack callBack) {
        ContentValues params = null;
        try{
            params = ServerParams.getInstance().createParams(mCtx, "quickquery");
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callBack != null) {
            	callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
            return;
        }
		
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		// The caller's values are copied after employeeid, so here the caller can override
		// employeeid; each value is sent as a string.
		for (String key : cv.keySet()) {
			params.put(key, cv.getAsString(key));
		}
		
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {
			
			@Override
			public void callBack(String result) {
				JSONObject resultObj = null;
				int code = -1;
				try {
					resultObj =  new JSONObject(result);
					resultObj.put("signForType", P_Y_S_N);
					code = resultObj.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (code == 0) {
		        	mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, cv.get("itemid").toString(), resultObj.optString("seqno"), new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, resultObj.toString());
					callBack.onSuccess(result);
				} else {
					String errorMsg = null;
					try {
						errorMsg = resultObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBack.onFail(errorMsg);
				}
			}
			
			@Override
			public void onFail(String strMsg, Throwable t) {
				callBack.onFail("网络请求失败！");
			}
		});
	}

    /**
     * 重传上送信息
     * @param itemid
     * @param callback
     */
    public void reUploadByItemid(String itemid, final ClientCallback callback){
        // Exactly one local record must exist for the item. Its querydata gives the seqno used to
        // fetch the stored send data.
        ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, itemid, PerferctDao.QueryType.ALL);
        if (tradeInfos.size() == 0) {
            callback.fail("上送失败，本地无记录。");
            return;
        } else if (tradeInfos.size() > 1) {
            callback.fail("本地包含多条记录");
            return;
        }

        TradeInfo tradeInfo = tradeInfos.get(0);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(tradeInfo.querydata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The single record's querydata supplies the seqno, and the record found by item id and
        // that seqno supplies senddata, the payload that is uploaded again.
        String data = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemid, jsonObject.optString("seqno")).senddata;
        JSONObject msg = null;
        String sign4Type = null;
        int signForType = UNKNOWN;
        try {
            msg = new JSONObject(data);
            // The signForType stored by the original query picks both the upload action name and,
            // in the switch below, which fields are added.
            signForType = msg.getInt("signForType");
            sign4Type = CommonUtils.getSign4TypeByType(signForType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContentValues params = null;
        try {
            // The action name from getSign4TypeByType becomes the request action; the new
            // id_message and id_ref it generates are read back below.
            params = ServerParams.getInstance().createParams(mCtx, sign4Type);
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callback != null) {
                callback.fail("本地参数获取失败！（需要重新登录）");
            }
            return;
        }


        try {
            // These entries go only into the local msg copy; the request fields come from params.
            msg.put("posno", msg.getString("termId"));
            msg.put("id_message", params.get("id_message").toString());
            msg.put("id_ref", params.get("id_ref").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("employeeid", ServerParams.getInstance()._employeeID);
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
            params.put("cardno", msg.getString("cardno"));
            // The shared fields are reset for a manual upload: selfsignfor "0", an empty signfor
            // and sendCount "0".
            params.put("selfsignfor", "0");
            params.put("signfor", "");
            params.put("sendCount", "0");
            params.put("osType", "01");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tags without a case here, such as 3 and 4, add no fields beyond the shared set above.
        switch (signForType) {//0：查询  1：快查 2：合并查询
            case UNKNOWN:
                try {
                    params.put("carriage", msg.getString("carriage"));
                    params.put("carriagetype", msg.getString("paytype"));

                    // Example: money "12.50" and carriage "3.00" give actualmoney "15.50". A
                    // value that does not parse counts as 0.
                    BigDecimal m0 = null,m1 = null,money;
                    try{
                        m0 = new BigDecimal(msg.getString("money"));
                    }catch(Exception e){
                        m0 = new BigDecimal("0");
                    }
                    try{
                        m1 = new BigDecimal(msg.getString("carriage"));
                    }catch(Exception e){
                        m1 = new BigDecimal("0");
                    }

                    money = m0.add(m1);
                    params.put("actualmoney", money.toString());
                    params.put("signfor", "");
                    params.put("tenantno", msg.getString("tenantno"));
                    params.put("tenantname", msg.getString("tenantname"));
                    params.put("tenantorderid", msg.getString("tenantorderid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Items from a quick query upload money as actualmoney and add no carriage fields.
            case P_Y_S_N:

                try {
                    // The value passes through BigDecimal unchanged, so "8.5" stays "8.5"; this is
                    // unlike the merged case, which formats it.
                    params.put("actualmoney", new BigDecimal(msg.getString("money")).toString());
                    params.put("signfor", "");
                    params.put("tenantno", msg.getString("tenantno"));
                    params.put("tenantname", msg.getString("tenantname"));
                    params.put("tenantorderid", msg.getString("tenantorderid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Merged items upload a fixed carriage of "0.00", and the addressee becomes signfor.
            case P_Y_S_Y:
                params.put("carriage", "0.00");
                try {
                    params.put("carriagetype", msg.getString("paytype"));
                    // DecimalFormat "0.00" pads or rounds to two places, so money "8.5" becomes
                    // actualmoney "8.50".
                    params.put("actualmoney", new DecimalFormat("0.00").format(new BigDecimal(msg.getString("money"))));
                    params.put("signfor", msg.getString("addressee"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        // The reply handler uses the querydata JSON captured here to get the seqno for the status
        // update.
        final JSONObject finalJsonObject = jsonObject;
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                JSONObject jsonResult = null;

                try {
                    jsonResult = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int code = -1;
                if (jsonResult != null) {
                    try {
                        code = jsonResult.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //上送成功后 更新本地交易表交易状态
                if (code == 0) {
                    // On code 0 the record becomes STATUS_SEND_OK. Any other code, or a reply that
                    // does not parse, sets it back to STATUS_PAY_OK, the status
                    // artigicialSendResponse treats as needing another upload.
                    callback.success(result);
                    mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, finalJsonObject.optString("seqno"), PerferctDao.STATUS_SEND_OK);
                } else {
                    //上送失败 更新本地交易表交易状态
                    mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, finalJsonObject.optString("seqno"), PerferctDao.STATUS_PAY_OK);
                    callback.fail(result);
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                callback.fail("网络请求失败！");
            }
        });
    }
	
	/**
	 * Maps a print-state string to a signForType: "0|0" gives P_Y_S_N, "2|0" gives P_Y_S_Y, "2|2"
	 * gives P_Y_C_Y_S_Y, and any other string, including null, gives UNKNOWN.
	 */
	private int format(String printState) {
		int type = UNKNOWN;
		if ("0|0".equals(printState)) {
			type = P_Y_S_N;
		} else if ("2|0".equals(printState)) {
			type = P_Y_S_Y;
		} else if ("2|2".equals(printState)) {
			type = P_Y_C_Y_S_Y;
		}
		return type;
	}
	
	/**
	 * 查询订单信息
	 * @param type		动作类型
 	 * 			1：按单号查询；2：按凭证号查询
	 * @param flag 是否重新发起补发签购单请求
	 * @param queryId 查询id
	 * @param callBack 查询结果通知
	 */
	public void queryOrderInfo(int type, final boolean flag, String queryId, final QueryOrderCallBack callBack) {
		// The stored record is found in one of two ways: type 1 looks up the single record for the
		// item id, and type 2 looks up by voucher id. Order ids from its payData are then sent to
		// the MyService order query. When flag is true, the slip is also reissued after the query
		// result arrives.
		final TradeInfo data;
		JSONObject json = null;
		switch (type) {
		case 1:
			ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, queryId, PerferctDao.QueryType.ALL);
			if (tradeInfos.size() == 0) {
				callBack.fail(ResultUtil.getUtil().createQueryFailBundle("签购单查询失败（本地数据库中无对应记录）"));
				return;
			} else if (tradeInfos.size() > 1) {
				callBack.fail(ResultUtil.getUtil().createQueryFailBundle("包含多条记录"));
				return;
			}
			
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(tradeInfos.get(0).querydata);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// As in reUploadByItemid, the seqno comes from the record's querydata and is then used
			// to fetch the full trade info.
			data = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, queryId, jsonObject.optString("seqno"));
			break;
		case 2:
			data = mPerDao.queryTradeInfoByVoucherId(ServerParams.getInstance()._employeeID, queryId);
			break;
		// Any other type finds no record, so it is reported through OnQueryResult below rather
		// than through fail.
		default:
			data = null;
			break;
		}
		
		// A null record is reported through OnQueryResult with a queryResult message, not through
		// fail. The case-1 empty and duplicate checks above do use fail.
		if (data == null) {
			Bundle b = new Bundle();
			b.putString("queryResult", "签购单查询失败（本地数据库中无对应记录）");
			callBack.OnQueryResult(b);
			return;
		}
		
		String billsMID = null;
		String billsTID = null;
		String orderId = null;
		try {
			// Each field that is missing stays null and is still put in the bundle, because the
			// exception only stops the remaining reads.
			json = new JSONObject(data.payData);
			json = new JSONObject(json.optString("result"));
			billsMID = json.getString("billsMID");
			billsTID = json.getString("billsTID");
			orderId = json.getString("orderId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("billsMID", billsMID);
		bundle.putString("billsTID", billsTID);
		bundle.putString("orderId", orderId);
		bundle.putString("merOrderId", "");
		new MyService().queryOrderInfo(bundle, new MyService.MyListener() {
			@Override
			public void umsServiceResult(Bundle result) {
				MyLog.e("订单查询结果",result.toString());
				callBack.OnQueryResult(result);
				// OnQueryResult is always called; returning here skips only the reissue.
				if (!flag) {
					return;
				}
				new MyService().showTransactionInfoAndSign(bundle, new MyService.MyListener() {
					@Override
					public void umsServiceResult(Bundle re) {
						MyLog.i("queryOrderInfo", "补发签购单返回：" + re.toString());
						String printStatus = re.getString("printStatus");
						String signatureStatus = re.getString("signatureStatus");
						String resultInfo = re.getString("resultInfo");
						String deviceId = re.getString("deviceId");

						if ("success".equals(resultInfo)) {
							re.putString("resultInfo", "签购单补发成功");
							callBack.success(re);
						} else {
							re.putString("resultInfo", "签购单补发失败");
							callBack.fail(re);
						}
					}
				});
			}
		});
	}

	/**
	 * 查询订单信息
	 * @param queryId 查询id
	 * @param callBack 查询结果通知
	 */
	public void queryOrderInfo(final String queryId, final ArtificialSendCallback callBack) {
		// Looks up the single record for an item and queries its order by mer_order_id. The
		// payState returned then decides how the local record changes, and success is called with
		// the raw result whatever that payState is.
		ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, queryId, PerferctDao.QueryType.ALL);
		if (tradeInfos == null || tradeInfos.size() == 0) {
			callBack.fail(ResultUtil.getUtil().createQueryFailBundle("订单查询失败,本地无记录"));
			return;
		}else if (tradeInfos.size() > 1) {
			callBack.fail(ResultUtil.getUtil().createQueryFailBundle("包含多条记录"));
			return;
		}
		final TradeInfo tradeInfo = tradeInfos.get(0);
		// A record without querydata is treated the same as no record; the bundle uses key "msg"
		// here rather than a query-fail bundle.
		if (tradeInfo == null || tradeInfo.querydata == null){
			Bundle bd = new Bundle();
			bd.putString("msg", "订单查询失败,本地无记录");
			callBack.fail(bd);
			return;
		}
		try {
			JSONObject object = new JSONObject(tradeInfo.querydata);
			String order_id = object.getString("mer_order_id");
			Bundle bundle = new Bundle();
			// The merchant and terminal ids come from the ServerParams session, not from the
			// stored record.
			bundle.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
			bundle.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
			bundle.putString("merOrderId",order_id);
			final String seqno = object.optString("seqno");
			new MyService().queryOrderInfo(bundle, new MyService.MyListener() {
				@Override
				public void umsServiceResult(Bundle result) {
					// With payState 1, a record in STATUS_PAY_UNKNOW has the result saved as its
					// pay data and uploaded, while a record in STATUS_CANCEL_UNKNOW is marked
					// STATUS_CANCEL_FAIL; records in other statuses are left alone.
					if (1 == Integer.parseInt(result.getString("payState"))) {
						if (tradeInfo.status == PerferctDao.STATUS_PAY_UNKNOW) {
							UnionPayDao unionPayDao = new UnionPayDao(DHJTManager.getInstance().getContext());
							unionPayDao.savePayData2Json(queryId, tradeInfo.querydata, "", result);
							unionPayDao.upload(queryId, tradeInfo.seqno, new DHJTCallBack() {
								@Override
								public void onSuccess(Bundle bundle) {

								}

								@Override
								public void onFail(Bundle bundle) {

								}

								@Override
								public void queryFail(String msg) {
									OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
									Request request = new Request.Builder().build();
								}

								@Override
								public void querySuccess(String result) {

								}

								@Override
								public void onNetError() {

								}
							});
						}else if (tradeInfo.status == PerferctDao.STATUS_CANCEL_UNKNOW) {
							mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_CANCEL_FAIL);
						}
					} else if (15 == Integer.parseInt(result.getString("payState"))) {
						// With payState 15, every entry of the result bundle is copied into JSON,
						// stored as DATA_CANCEL data, and the record is marked
						// STATUS_CANCEL_SEND_FAIL, which artigicialSendResponse later uploads.
						JSONObject obj = new JSONObject();
						for (String key : result.keySet()) {
							try {
								obj.put(key, result.get(key));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mPerDao.saveData(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.DataType.DATA_CANCEL, obj.toString());
						mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_CANCEL_SEND_FAIL);//需要人工上送
					} else if (0 == Integer.parseInt(result.getString("payState"))) {
						mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_PAY_FAIL);
					}
					// With payState 0 the record is marked STATUS_PAY_FAIL; any other payState
					// changes nothing locally.
					callBack.success(result);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle bd = new Bundle();
			bd.putString("msg", "订单查询失败");
			callBack.fail(bd);
		}
	}

	/**
	 * 查询订单信息
	 * @param seqno 流水号
	 * @param callBack 查询结果通知
	 */
	public void queryOrderInfoWithSeqno(final String seqno, final ArtificialSendCallback callBack) {
		// Same reconciliation as the item-id form, but the record is found by seqno with an empty
		// item id, and the item id for updates is taken from the record itself.
		TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,"",seqno);
		if (tradeInfo == null || tradeInfo.querydata == null){
			Bundle bd = new Bundle();
			bd.putString("msg", "订单查询失败,本地无记录");
			callBack.fail(bd);
			return;
		}
		try {
			JSONObject object = new JSONObject(tradeInfo.querydata);
			String order_id = object.getString("mer_order_id");
			Bundle bundle = new Bundle();
			bundle.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
			bundle.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
			bundle.putString("merOrderId",order_id);
			// queryId comes from the stored record, so later status updates use the record's own
			// item id.
			final String queryId = tradeInfo.itemId;
			new MyService().queryOrderInfo(bundle, new MyService.MyListener() {
				@Override
				public void umsServiceResult(Bundle result) {
					if (1 == Integer.parseInt(result.getString("payState"))) {
						if (tradeInfo.status == PerferctDao.STATUS_PAY_UNKNOW) {
							UnionPayDao unionPayDao = new UnionPayDao(DHJTManager.getInstance().getContext());
							unionPayDao.savePayData2Json(queryId, tradeInfo.querydata, "", result);
							unionPayDao.upload(queryId, tradeInfo.seqno, new DHJTCallBack() {
								@Override
								public void onSuccess(Bundle bundle) {
				
								}
				
								@Override
								public void onFail(Bundle bundle) {
				
								}
				
								@Override
								public void queryFail(String msg) {
									OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
									Request request = new Request.Builder().build();
								}
				
								@Override
								public void querySuccess(String result) {
				
								}
				
								@Override
								public void onNetError() {
				
								}
							});
						}else if (tradeInfo.status == PerferctDao.STATUS_CANCEL_UNKNOW) {
							mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_CANCEL_FAIL);
						}
					} else if (15 == Integer.parseInt(result.getString("payState"))) {
						JSONObject obj = new JSONObject();
						for (String key : result.keySet()) {
							try {
								obj.put(key, result.get(key));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mPerDao.saveData(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.DataType.DATA_CANCEL, obj.toString());
						mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_CANCEL_SEND_FAIL);//需要人工上送
					} else if (0 == Integer.parseInt(result.getString("payState"))) {
						mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, queryId, seqno, PerferctDao.STATUS_PAY_FAIL);
					}
					callBack.success(result);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle bd = new Bundle();
			bd.putString("msg", "订单查询失败");
			callBack.fail(bd);
		}
	}

	/**
	 * Reports every record the store lists as needing upload again: code "0" with the list in
	 * "data", or code "1" through onFail when there is none.
	 */
	public void querySendData(Context context,QuerySendDataCallBack callback) {
		// A null context returns without calling either callback.
		if (context == null) {
			return;
		}
		ArrayList<String> data = mPerDao.queryAllUploadFail(ServerParams.getInstance()._employeeID);
		Bundle bundle = new Bundle();
		if (data.isEmpty() || data.size() == 0){
			bundle.putString("code","1");
			bundle.putString("message","没有需要补送的数据");
			callback.onFail(bundle);
		}else {
			bundle.putString("code","0");
			bundle.putString("message","查询成功");
			bundle.putStringArrayList("data",data);
			callback.onSuccess(bundle);
		}
	}

	/**
	 * Like the form above, but for one item: exactly one UPLOAD_FAIL record must exist, and its
	 * stored upload payload is returned as a single-element list.
	 */
	public void querySendData(Context context,String itemId,QuerySendDataCallBack callback) {
		if (context == null) {
			return;
		}
		String employeeId = ServerParams.getInstance()._employeeID;

		ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(employeeId, itemId, PerferctDao.QueryType.UPLOAD_FAIL);
		if (tradeInfos.size() == 0) {
			callback.onFail(ResultUtil.getUtil().createQueryFailBundle("没有需要补送的数据"));
			return;
		} else if (tradeInfos.size() > 1) {
			callback.onFail(ResultUtil.getUtil().createQueryFailBundle("包含多条数据！"));
			return;
		}

		JSONObject jsonObject = null;
		try {
			// The seqno here comes from payData, whereas most other methods read it from
			// querydata.
			jsonObject = new JSONObject(tradeInfos.get(0).payData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = mPerDao.queryUploadFail(employeeId, itemId, jsonObject.optString("seqno"));
		Bundle bundle = new Bundle();
		// The store answers "not" when no payload exists, and that case, like null, is reported as
		// code "1" with null data.
		if (data != null && !data.equals("not")){
			ArrayList<String> list = new ArrayList<String>();
			list.add(data);
			bundle.putString("code","0");
			bundle.putString("message","查询成功");
			bundle.putStringArrayList("data",list);
			callback.onSuccess(bundle);
		}else {
			bundle.putString("code","1");
			bundle.putString("message","没有需要补送的数据");
			bundle.putStringArrayList("data", null);
			callback.onFail(bundle);
			return;
		}
	}

	/**
	 * 查询补送上送接口
	 * @param context
	 * @param seqno
	 * @param callback
	 */
	public void artigicialSendResponse(Context context, String seqno, final ArtificialSendCallback callback) {
		// Retries the upload for the record with the given seqno. Records in STATUS_PAY_OK go
		// through UploadTask and records in STATUS_CANCEL_SEND_FAIL through uploadCancel; other
		// statuses get no callback.
		TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,"",seqno);
		// An unknown seqno returns without calling the callback.
		if (info == null) {
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(info.querydata);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// UploadTask's query callbacks are left empty, so the caller hears only success, fail or a
		// network error.
		if (info.status == PerferctDao.STATUS_PAY_OK) {//上传失败
			UploadTask task = new UploadTask(context, "", jsonObject.optString("seqno"), new DHJTCallBack() {
				@Override
				public void onSuccess(Bundle bundle) {
					callback.success(bundle);
				}

				@Override
				public void onFail(Bundle bundle) {
					callback.fail(bundle);
				}

				@Override
				public void querySuccess(String msg) {

				}

				@Override
				public void queryFail(String msg) {

				}

				@Override
				public void onNetError() {
					callback.onNetError("网络连接失败");
				}
			});
			task.start();
		}else if (info.status == PerferctDao.STATUS_CANCEL_SEND_FAIL){//退货上送失败
			// A successful cancel upload reports an empty bundle; a failure message is wrapped by
			// createSendFailBundle.
			DHJTManager.getInstance().mUnionPayDao.uploadCancel("", jsonObject.optString("seqno"), new UploadCallBack() {
				@Override
				public void onSuccess() {
					Bundle bd = new Bundle();
					callback.success(bd);
				}
				@Override
				public void onFail(String msg) {
					Bundle sendFailBundle = ResultUtil.getUtil().createSendFailBundle(msg);
					callback.fail(sendFailBundle);
				}

				@Override
				public void onNetError() {
					callback.onNetError("网络连接失败");
				}
			});
		}
	}

    /**
     * 退货
     * @param con
     * @param params
     * @param callBack
     */
    public void refund(final Context con, final Bundle params, final RefundCallBack callBack) {
        // Refunds an earlier payment. It looks up the original order, signs the refund arguments,
        // marks the local record STATUS_PAY_UNKNOW and calls MyService.refund. On success it saves
        // and uploads the result. A duplicate-order failure is resolved from local data or by
        // querying the server.
        final Bundle args = new Bundle();

        BigDecimal amount = new BigDecimal(params.getString("amount"));
        // amount is in yuan and is sent in fen as a positive whole number: "12.34" becomes 1234,
        // "-12.34" also becomes 1234, and "12.345" is truncated to 1234.
        args.putString("amount", Math.abs(new BigDecimal("100").multiply(amount).longValue()) + "");
        String mer_order_id = params.getString("mer_order_id_orig");
        if (mer_order_id == null || "".equals(mer_order_id)) {
        	// Without mer_order_id_orig, the original order id is rebuilt from orig_date and
        	// orig_itemid joined by "-".
        	mer_order_id = params.getString("orig_date") + "-" + params.getString("orig_itemid");
		}
        final String merOrderId = mer_order_id;
        args.putString("merOrderId", merOrderId);
        args.putString("merOrderDesc", "");
        args.putString("billsMID", params.get("liquidate_tenantno").toString());
        args.putString("billsTID", params.get("liquidate_posno").toString());
        args.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
        args.putString("consumerPhone", params.getString("consumerPhone"));//消费手机

        final String itemid = params.getString("itemid");
        MyLog.e("退货查询请求参数",args.toString());
        // The lookup uses the original order id. The refund itself is then sent under the new id
        // from mer_order_id, with the original service order id as originOrderId.
        DHJTManager.getInstance().queryUmsOrderInfo(merOrderId, new ArtificialSendCallback() {
			@Override
			public void success(Bundle result) {
				MyLog.d("银商订单号查询结果：",result.toString());
				String resultStatus = result.getString("resultStatus");
				if ("success".equals(resultStatus)) {
					args.putString("originOrderId",result.getString("orderId"));
					String refundId = params.getString("mer_order_id");
					args.putString("merOrderId", refundId);
					args.putString("memo",params.getString("seqno"));
					MyLog.d(Tag,"退货请求参数：" + args);
					
					//对请求参数进行签名
					SignUtil.getUtil().sign(args, new HttpAsyncConnection.CallbackListener() {
						
						@Override
						public void onFail(String strMsg, Throwable t) {
							if(callBack != null){
								Bundle bd = new Bundle();
								bd.putString("message", strMsg);
								callBack.fail(bd);
							}
						}
						
						@Override
						public void callBack(String result) {
							// The signature is computed before an absent consumerPhone is replaced
							// with "", so the signed arguments and the sent ones differ in that
							// field.
							args.putString("sign",result);
				            if (args.getString("consumerPhone") == null) {
				            	args.putString("consumerPhone", "");
							}

							// The record is marked unknown before the refund starts, so a refund
							// whose result never arrives stays in a state queryOrderInfo can later
							// resolve.
							mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, params.getString("seqno"), PerferctDao.STATUS_PAY_UNKNOW);
							new MyService().refund(args, new MyService.MyListener() {
								
								@Override
								public void umsServiceResult(Bundle result) {
									StringBuilder sb = new StringBuilder();
									for (String key : result.keySet()) {
										sb.append(key + ":" + result.getString(key) + "   ");
									}
									MyLog.e("退货返回参数",sb.toString());
									// Only refundStatus "success" counts. The caller is told
									// first; the save and upload that follow report nothing back.
									if ("success".equals(result.get("refundStatus"))) {
										Bundle bundle = new Bundle();
										bundle.putString("message", "退货成功");
										callBack.success(bundle);
										
										ReturnConfimBean bean = createReturnConfimBean(params, result.getString("dealDate"));
										bean.billsMID = args.getString("billsMID");
										bean.billsTID = args.getString("billsTID");
										bean.merOrderId = args.getString("merOrderId");

										TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,itemid,params.getString("seqno"));
										UnionPayDao upd = new UnionPayDao(DHJTManager.getInstance().getContext());
										upd.savePayData2Json(info.itemId,info.querydata,"",result);
										upd.upload(itemid, info.seqno, new DHJTCallBack() {
											@Override
											public void onSuccess(Bundle bundle) {
						
											}
						
											@Override
											public void onFail(Bundle bundle) {
						
											}
						
											@Override
											public void queryFail(String msg) {
						
											}
						
											@Override
											public void querySuccess(String result) {
						
											}
						
											@Override
											public void onNetError() {
						
											}
						
										});
									} else {
										// Any failed refund first marks the record
										// STATUS_PAY_FAIL, even when the duplicate-order path
										// below later reports success.
										mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, params.getString("seqno"), PerferctDao.STATUS_PAY_FAIL);
										if ("商户订单号重复".equals(result.getString("resultInfo"))) {

											// For a duplicate order id, the local record is looked
											// up with the original merchant order id in the
											// item-id position; "not" or null senddata means
											// nothing is stored and the server is queried instead.
											String data = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,merOrderId,params.getString("seqno")).senddata;//查询订单信息
											if (data == null || "not".equals(data)) {
												MyLog.e("订单重复","本地无交易数据，连接服务器查询订单详情");
												queryRefundOrderInfoAndShowTransaction(refundId, params.getString("seqno"), callBack, params);
											}else {
												JSONObject dataJson = null;
												try {
													MyLog.e("订单重复","本地查询交易结果:" + data);
													dataJson = new JSONObject(data);
													String status = dataJson.getString("payStatus");
													// A stored payStatus of "success" is treated as a
													// completed refund: every stored field is returned
													// as a string, and ReActivity is opened with the
													// order ids.
													if ("success".equals(status)){
														MyLog.e("订单重复","交易成功，进入补签询问页面");
														Bundle bd = new Bundle();
														bd.putString("orderId", dataJson.getString("orderid"));
														bd.putString("billsMID",dataJson.getString("billsMID"));
														bd.putString("billsTID",dataJson.getString("billsTID"));

														Bundle bundle = new Bundle();
														for (Iterator iterator = dataJson.keys(); iterator.hasNext();) {
															String key = iterator.next().toString();
															bundle.putString(key, dataJson.getString(key));
														}
														callBack.success(bundle);

														Intent intent = new Intent(mCtx, ReActivity.class);
														// mCtx need not be an Activity, and Android requires
														// this flag to start an activity from such a
														// context.
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														intent.putExtra("params", bd);
														mCtx.startActivity(intent);
													}else {
														MyLog.e("订单重复","交易失败，查询订单详情");
														queryRefundOrderInfoAndShowTransaction(refundId, params.getString("seqno") , callBack, params);
													}
												} catch (JSONException e) {
													MyLog.e("订单重复","本地数据解析异常，查询订单详情");
													queryRefundOrderInfoAndShowTransaction(refundId, params.getString("seqno"), callBack, params);
												}
											}
										}else {
											MyLog.e("非订单重复","退货失败");
											Bundle bundle = new Bundle();
											
											bundle.putString("message","退货失败(" + result.getString("resultInfo") + ")");
											
											callBack.fail(bundle);
										}
									}
								}
							});
						}
					});
				}else {
					// A failed original-order lookup is reported with its resultInfo in the
					// message, and no refund is attempted.
					Bundle bundle = new Bundle();
					bundle.putString("message","退货失败(" + result.getString("resultInfo") + ")");
					callBack.fail(bundle);
				}
			}

			@Override
			public void fail(Bundle result) {
				callBack.fail(result);
			}

			@Override
			public void onNetError(String error) {
				callBack.onNetError();
			}
		});
    }
    
    /**
     * Copies the original payment fields from the refund arguments. dealDate must be in
     * "yyyy-MM-dd HH:mm:ss" form; it is rewritten as "yyyyMMddHHmmss".
     */
    private ReturnConfimBean createReturnConfimBean(Bundle params, String dealDate) {
    	ReturnConfimBean bean = new ReturnConfimBean();
    	bean.employeeid = ServerParams.getInstance()._employeeID;
    	bean.itemid = params.getString("itemid");
        bean.money = params.getString("amount"); //交易金额
        bean.paytype = params.getString("orig_paytype"); //交易类型
        bean.cardno = params.getString("orig_cardno"); //银行卡卡号	
        bean.refno = params.getString("orig_refno"); //原交易系统参考号	
        bean.posno = params.getString("liquidate_posno"); //交易POS终端号
        try {
        	// If dealDate does not parse, paydatetime stays unset.
        	bean.paydatetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dealDate)); //交易流水时间	
		} catch (ParseException e) {
			e.printStackTrace();
		}
        bean.date = params.getString("orig_date");
        bean.orig_itemid = params.getString("orig_itemid");
        bean.seqno = params.getString("seqno"); 
    	return bean;
    }
    
    /**
     * Posts a "returnquery" action for an item. On code 0 it stores the reply, tagged with
     * signForType 3 and a numeric payType, as that item's query record, and returns every reply
     * field as a string bundle.
     */
    public void returnQuery(final String itemId, final ArtificialSendCallback callBack) {
    	ContentValues params = null;
        try{
            params = ServerParams.getInstance().createParams(mCtx, "returnquery");
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callBack != null) {
            	Bundle bundle = new Bundle();
            	bundle.putString("message", "本地参数获取失败！（需要重新登录）");
				callBack.fail(bundle);
			}
            return;
        }
		// This request sends osType "03", while the other queries here send "01".
		params.put("osType", "03");
		params.put("employeeid", ServerParams.getInstance()._employeeID);
		params.put("itemid", itemId);
		MyLog.e(Tag,"退货查询上传参数：" + params.toString());
		new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener(){
			@Override
			public void callBack(String result) {
				
				MyLog.e("退货查询返回", result);
				
				// Gson reads the reply as a flat map of string values, which is then copied into
				// the bundle returned to the caller.
				Type type = new TypeToken<Map<String, String>>(){}.getType();
				Map<String, String> map = new Gson().fromJson(result, type);
				Bundle bundle = new Bundle();
				for (String key : map.keySet()) {
					try{
						bundle.putString(key,map.get(key));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// Any non-zero code becomes a fail bundle with code "-1" and the server's msg.
				if (Integer.parseInt(map.get("code")) != 0) {//查询失败
					Bundle bd = new Bundle();
					bd.putString("code", "-1");
					bd.putString("message", bundle.getString("msg"));
					callBack.fail(bd);
				}else {//查询成功
					Map<String, Object> maps = new HashMap<>();
					for (String key : bundle.keySet()) {
						maps.put(key, bundle.get(key));
					}
					
					// payType is stored as an integer parsed from orig_paytype, so a non-numeric
					// orig_paytype throws here.
					maps.put("signForType", 3);
					maps.put("payType", Integer.parseInt(bundle.get("orig_paytype").toString()));
					mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, itemId, map.get("seqno"), new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, new Gson().toJson(maps));
					callBack.success(bundle);
				}
			}
			
			@Override
			public void onFail(String strMsg, Throwable t) {
				// A transport failure goes to onNetError, not fail.
				callBack.onNetError(strMsg);
				MyLog.e("退货查询返回", "查询失败：" + strMsg + t);
			}
		});
    }

    /**
     * 补签,订单信息需要从服务器端查询
     * @param merOrderId
     * @param seqno
     * @param callBack
     */
    private void queryRefundOrderInfoAndShowTransaction(String merOrderId, final String seqno, final RefundCallBack callBack, final Bundle params){
    	// Looks up a refund order on the server by merchant order id only, leaving orderId empty.
    	// On success it saves and uploads the result against the local record, then opens
    	// ReActivity and reports the result.
    	Bundle queryArgs = new Bundle();
        queryArgs.putString("orderId","");
        queryArgs.putString("merOrderId",merOrderId);
        queryArgs.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
        queryArgs.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
        new MyService().queryOrderInfo(queryArgs, new MyService.MyListener() {
			@Override
			public void umsServiceResult(Bundle result) {
				MyLog.i("查询订单信息结果","查询订单信息结果" + result.toString());
				if ("success".equals(result.getString("resultInfo"))){//查询订单成功

					String itemid = params.getString("itemid");
					TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID,itemid,seqno);
					UnionPayDao upd = new UnionPayDao(DHJTManager.getInstance().getContext());
					upd.savePayData2Json(info.itemId,info.querydata,"",result);
					upd.upload(itemid, info.seqno, new DHJTCallBack() {
						@Override
						public void onSuccess(Bundle bundle) {

						}

						@Override
						public void onFail(Bundle bundle) {
		
						}

						@Override
						public void queryFail(String msg) {

						}

						@Override
						public void querySuccess(String result) {

						}

						@Override
						public void onNetError() {

						}

					});
					
					//弹出补签询问框
					new AsyncTask<Void,Void,Void>(){
						// doInBackground does nothing; the task exists so that onPostExecute
						// starts the activity and calls the callback on the main thread.
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
							Intent intent = new Intent(mCtx, ReActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("params", result);
							mCtx.startActivity(intent);
							
							Bundle bundle = new Bundle();
							bundle.putAll(result);
							// The result gains payStatus and printStatus copies of payState and
							// printState, so callers see the same keys as the local-data success
							// path in refund.
							bundle.putString("payStatus", result.getString("payState"));
							bundle.putString("printStatus", result.getString("printState"));
							callBack.success(bundle);
						}
					}.execute();
				} else {
					// Any resultInfo other than "success" passes the service result to fail
					// unchanged.
					callBack.fail(result);
				}
			}
		});
    }

    /**
     * 获取deviceId
     * @param callBack
     */
    public void getDeviceId(final GetDeviceIdCallBack callBack){
        // Asks MyService for the device id using fixed merchant and terminal values.
        Bundle bd = new Bundle();
        bd.putString("billsMID", "YOUR_BILLS_MID"); //商户编号
        bd.putString("billsTID", "YOUR_BILLS_TID");  //终端编号
        new MyService().getDeviceId(bd, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle result) {
                String resultStatus = result.getString("resultStatus");
                // Only resultStatus "success" goes to onSuccess; anything else, including an
                // absent status, goes to onFail.
                if ("success".equals(resultStatus)) {
                    callBack.onSuccess(result);
                } else {
                    callBack.onFail(result);
                }
            }
        });
    }

    public void postWithMyAction(ContentValues cv, String action, final DHJTNetWorkCallBack callBack) {
        // createUnCheckParams throws no NoShopIdException, so this request is sent even without
        // the shop data the other actions require.
        ContentValues params = ServerParams.getInstance().createUnCheckParams(mCtx, action);

        // Caller values override the base parameters, and the reply is passed on raw without
        // checking its code; a null callback is allowed.
        params.putAll(cv);
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                if (callBack != null) {
                    callBack.onResult(result);
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                if(callBack != null){
                    callBack.onFail(strMsg,t);
                }
            }
        });
    }
}
