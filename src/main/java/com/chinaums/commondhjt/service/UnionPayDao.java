/*
 * Runs payment, cancellation, upload and report flows for delivery items, between a logistics
 * server (through LogisticsDao and HttpAsyncConnection) and a payment plugin reached through
 * MyService. A payment first queries the server (normal, quick, merge or split) and keeps the
 * query JSON in PerferctDao under employee ID, item id and seqno. Cash is then posted directly;
 * other pay types get a Bundle that SignUtil signs before the plugin opens. A successful plugin
 * reply is saved as pay data, turned into send data by formatUploadData and posted by UploadTask;
 * cancels follow the same pattern with cancel data and uploadCancel. Each record's status moves
 * through query, pay-unknown, pay-ok or pay-fail, send-ok and the cancel states, and cancelBySeqno
 * proceeds only from send-ok or cancel-fail. Outcomes come back through callbacks, and one Handler
 * hands recovered payments to the thread that built the object.
 */
package com.chinaums.commondhjt.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.bean.SumInfo;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.model.UnionpayInterface;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UnionPayDao
 * @Description: 处理银联所有请求，剥离银联的业务逻辑
 */
@SuppressLint("SimpleDateFormat")
public class UnionPayDao implements UnionpayInterface {
    /**
     * 支付过程中出现异常
     */
    public static final int CODE_PAY_ERROR = 1;
    /**
     * 查询时异常
     */
    public static final int CODE_QUERY_ERROR = 2;
    /**
     * 签字异常
     */
    public static final int CODE_SIGN_FAIL = 3;
    /**
     * Bundle keys under which continueCancel reports a failed cancel: ERROR_CODE holds one of the
     * CODE_ constants and ERROR_MSG the text.
     */
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MSG = "errorMsg";

    /**
     * Local trade store; each record is found by employee ID, item id and seqno and carries query,
     * pay, send and cancel JSON plus a status that the flows below move forward.
     */
    private PerferctDao mPerDao;
    private Context mCtx;
    private String Tag = "UnionPayDao";
    /**
     * Taken from the DHJTManager singleton at construction, so DHJTManager must be set up before
     * any UnionPayDao is built; it issues the normal, quick, merge and split server queries.
     */
    private final LogisticsDao mLogisticsDao;

    /**
     * Keeps the context for intents, uploads and the PerferctDao. The handler field initializer
     * also runs during construction, so the object must be built on a thread that has a Looper.
     */
    public UnionPayDao(Context ctx) {
        mCtx = ctx;
        mPerDao = new PerferctDao(mCtx);
        mLogisticsDao = DHJTManager.getInstance().mLogisticsDao;
    }

    /**
     * Convenience entry that wraps the item id in ContentValues and runs the ContentValues
     * overload, so no memo or money override is passed.
     */
    @Override
    public void payInNormal(int payType, String itemid, final DHJTCallBack callBack) {
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        payInNormal(payType, cv, callBack);
    }

    /**
     * Description：正常支付逻辑，使用银联服务进行支付
     * @param payType  支付方式 1，现金。2，刷卡
     * @param cv  参数
     * @param callBack  回调接口
     */
    public void payInNormal(final int payType, final ContentValues cv, final DHJTCallBack callBack) {
        // The server reply becomes a PayParam, and the caller's itemid, memo and money from cv are
        // laid over it before payOrder stores and pays it. cv must hold itemid, since its value is
        // read with toString without a null check.
        mLogisticsDao.query(cv, new QueryCallBack() {

            @Override
            public void onSuccess(String result) {
                PayParam pp = PayParam.createPayParam(result);
                pp.itemId = cv.get("itemid").toString();
                pp.payType = payType;
                pp.memo = cv.getAsString("memo");
                pp.money = cv.getAsString("money");
                payOrder(pp, new PayOrderCallBack() {

                    // Cash flow ends here: the server's raw upload reply reaches the caller under
                    // the "message" key.
                    @Override
                    public void onUploadSuccess(String result) {
                        Bundle bd = new Bundle();
                        bd.putString("message", result);
                        callBack.onSuccess(bd);
                    }

                    // Card and mobile payments end here with the plugin's result Bundle passed
                    // through unchanged.
                    @Override
                    public void onPaySuccess(Bundle bd) {
                        callBack.onSuccess(bd);
                    }

                    // Pay-stage failures use the pay-fail builder and query-stage failures the
                    // query-fail builder, so the caller can tell which stage failed.
                    @Override
                    public void onFail(String msg) {
                        callBack.onFail(ResultUtil.getUtil().createPayFailBundle(msg));
                    }

                    @Override
                    public void onNetError() {
                        callBack.onNetError();
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                callBack.onFail(ResultUtil.getUtil().createQueryFailBundle(msg));
            }

            @Override
            public void onNetError() {
                callBack.onNetError();
            }
        });
    }

    /**
     * Encodes the memo map with parseMemo before delegating; a key that is not three characters
     * long throws RuntimeException here, before any network call.
     */
    @Override
    public void payInQuick(final int payType, final String itemid, final String money, ContentValues params, final DHJTCallBack callBack, Map<String, String> memos) {
        final String memo = parseMemo(memos);
        payInQuick(payType, itemid, money, params, callBack, memo);
    }

    /**
     * 快速支付，结果为确认签收和支付成功。
     * @param payType
     * @param itemid
     * @param money
     * @param params
     * @param callBack
     * @param memo
     */
    public void payInQuick(final int payType, final String itemid, final String money, ContentValues params, final DHJTCallBack callBack, final String memo) {
        // Unlike payInNormal, money and memo are sent to the quick query itself, and the same
        // values then override the PayParam built from its reply.
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        cv.put("money", money + "");
        cv.put("memo", memo);
        mLogisticsDao.quickquery(cv, new QueryCallBack() {

            @Override
            public void onSuccess(String result) {
                PayParam pp = PayParam.createPayParam(result);
                pp.itemId = itemid;
                pp.money = money + "";
                pp.memo = memo;
                pp.payType = payType;
                payOrder(pp, new PayOrderCallBack() {

                    @Override
                    public void onUploadSuccess(String result) {
                        Bundle bd = new Bundle();
                        bd.putString("message", result);
                        callBack.onSuccess(bd);
                    }

                    @Override
                    public void onPaySuccess(Bundle bd) {
                        callBack.onSuccess(bd);
                    }

                    @Override
                    public void onFail(String msg) {
                        callBack.onFail(ResultUtil.getUtil().createPayFailBundle(msg));
                    }

                    @Override
                    public void onNetError() {
                        callBack.onNetError();
                    }

                });
            }

            @Override
            public void onFail(String msg) {
                callBack.onFail(ResultUtil.getUtil().createQueryFailBundle(msg));
            }

            @Override
            public void onNetError() {
                callBack.onNetError();
            }
        });
    }

    /**
     * Builds "sum" plus a two-digit entry count, then for each entry the three-character key, the
     * two-digit getLength width of the value and the value, in the map's key iteration order.
     * Example: a map iterating "abc"->"xy" then "def"->"中" gives "sum02abc02xydef02中". A null or
     * empty map yields the empty string.
     */
    private String parseMemo(Map<String, String> memos) {
        if (memos == null || memos.size() == 0) {
            return "";
        }
        // "00" only sets the minimum digits, so a width of 100 or more is written with three
        // digits.
        DecimalFormat format = new DecimalFormat("00");
        String res = "";
        int count = 0;
        for (String key : memos.keySet()) {
            String value = memos.get(key);
            if (key.length() != 3) {
                throw new RuntimeException(key + "参数不合法，键长必须为" + 3);
            }
            count++;
            res += key + format.format(getLength(value)) + value;
        }
        return "sum" + format.format(count) + res;
    }

    /**
     * Measures display width: each char from U+4E00 to U+9FA5 counts 2 and any other char 1, so
     * "ab中" is 4. It tests one UTF-16 unit at a time, so each half of a surrogate pair counts 1;
     * str must not be null.
     */
    private int getLength(String str) {
        int length = 0;
        String chinese = "[\u4e00-\u9fa5]";
        for (int x = 0; x < str.length(); x++) {
            if (str.substring(x, x + 1).matches(chinese)) {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }

    @Override
    public void payInMerge(int payType, List<String> mergeLists, final DHJTCallBack callBack) {
        // Merge payment goes through the list-based queryOrder with signForType 2 and no extra
        // parameters.
        queryOrder(payType, 2, mergeLists, null, callBack);
    }

    /**
     * 并单查询
     *
     * @param payType
     * @param signForType
     * @param lists
     * @param cv
     * @param callBack
     */
    public void queryOrder(final int payType, final int signForType, List<String> lists, ContentValues cv, final DHJTCallBack callBack) {
        // mergequery can reject the list synchronously with MergeSizeException, which becomes an
        // onFail Bundle carrying its message; every other outcome arrives through MergeCallback.
        try {
            mLogisticsDao.mergequery(lists, cv, new MergeCallback() {

                // Total-money and merged-id notifications are ignored; the amount is read from
                // mergeMoney in the final reply instead.
                @Override
                public void onTotalMoney(String money) {

                }

                @Override
                public void onSuccess(String result) {
                    // querySuccess fires before payment starts, so the caller sees the raw merge
                    // reply even if paying later fails. merOrderId starts as vitemid and is
                    // replaced by the reply's merOrderId when that is non-empty.
                    callBack.querySuccess(result);
                    JSONObject jsonResult = null;

                    String vitemid = null;
                    String merOrderId = "";
                    try {
                        jsonResult = new JSONObject(result);
                        vitemid = jsonResult.getString("vitemid");
                        merOrderId = vitemid;
                        if (!"".equals(jsonResult.optString("merOrderId"))) {
                            merOrderId = jsonResult.optString("merOrderId");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // vitemid is the item id the payment is saved and uploaded under; mergeMoney
                    // is the amount beginPay multiplies by 100.
                    beginPay(jsonResult.toString(), signForType, payType, vitemid, jsonResult.optString("mergeMoney"),
                            merOrderId, null, callBack);
                }

                @Override
                public void onMergeItemId(String mergeId) {

                }

                // Merge query failures reach the caller through onFail with the server text under
                // "message", not through queryFail.
                @Override
                public void onFail(String msg) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", msg);
                    callBack.onFail(bundle);
                }

                @Override
                public void onNetError() {
                    callBack.onNetError();
                }
            });
        } catch (MergeSizeException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            callBack.onFail(bundle);
        }
    }

    /**
     * Description：正常支付和快速支付的查询逻辑
     * @param payType 支付方式
     * @param signForType 签收方式
     * @param cv 参数
     * @param callBack 回调
     */
    private void queryOrder(final int payType, final int signForType, ContentValues cv, final DHJTCallBack callBack) {

        // Dispatches on signForType: 0 runs the normal query, 1 the quick query, and any other
        // value returns without calling the callback. The trimmed itemid is used for merOrderId,
        // beginPay and the reconcile lookups, while the untrimmed cv value is used when saving the
        // query record.
        final String itemid = cv.get("itemid").toString().trim();
        MyLog.e(Tag, "支付查询参数:" + cv);
        if (signForType == 0) {
            mLogisticsDao.query(cv, new QueryCallBack() {

                @Override
                public void onSuccess(String result) {
                    // The reply is tagged with payType and signForType so savePayData2Json,
                    // formatUploadData and the order query can read them back from the stored
                    // query JSON; merOrderId falls back to the trimmed itemid when mer_order_id is
                    // empty.
                    callBack.querySuccess(result);
                    JSONObject obj = null;
                    String merOrderId = itemid;
                    try {
                        obj = new JSONObject(result);
                        if (!"".equals(obj.optString("mer_order_id"))) {
                            merOrderId = obj.optString("mer_order_id");
                        }
                        obj.put("payType", payType);
                        obj.put("signForType", signForType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The query record is saved as pay-unknown before the plugin opens, so a
                    // payment interrupted after this point still leaves a local row that reUpload
                    // can reconcile. userMemo is added only afterwards, so it reaches beginPay but
                    // not the stored query data.
                    final String seqno = obj.optString("seqno");
                    mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, cv.get("itemid").toString(), seqno,
                            new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_PAY_UNKNOW,
                            PerferctDao.DataType.DATA_QUERY, obj.toString());
                    // If adding the memo or starting payment throws, beginPay is called once more
                    // with the same data but no ContentValues.
                    try {
                        obj.put("userMemo", cv.get("memo"));
                        beginPay(obj.toString(), signForType, payType, itemid, obj.optString("money"), merOrderId, cv, callBack);
                    } catch (Exception e) {
                        e.printStackTrace();
                        beginPay(obj.toString(), signForType, payType, itemid, obj.optString("money"), merOrderId, null, callBack);
                    }

                }

                @Override
                public void onFail(String msg) {
                    // The query failure is reported first. When the message contains the
                    // already-paid text, a single PAYED local record is reconciled through
                    // reUpload without a callback; zero or several records stop with nothing
                    // further.
                    callBack.queryFail(msg);
                    if (msg.contains("已完成缴费")) {
                        ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(
                                ServerParams.getInstance()._employeeID, itemid, PerferctDao.QueryType.PAYED);
                        if (tradeInfos.size() == 0) {
                            return;
                        }
                        if (tradeInfos.size() > 1) {
                            return;
                        }
                        TradeInfo tradeInfo = tradeInfos.get(0);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(tradeInfo.querydata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        reUpload(itemid, jsonObject.optString("seqno"), null);

                    }

                }

                @Override
                public void onNetError() {
                    callBack.onNetError();
                }
            });
        } else if (signForType == 1) {
            // Quick branch: a reply without mer_order_id gets one from getOutTradeNo (date plus
            // item id), and it is written back into the reply so the stored record and any later
            // order query use the same id.
            mLogisticsDao.quickquery(cv, new QueryCallBack() {

                @Override
                public void onSuccess(String result) {
                    callBack.querySuccess(result);
                    JSONObject obj = null;
                    String merOrderId = itemid;
                    try {
                        obj = new JSONObject(result);
                        if (!"".equals(obj.optString("mer_order_id"))) {
                            merOrderId = obj.optString("mer_order_id");
                        } else {
                            merOrderId = getOutTradeNo(itemid);
                        }
                        obj.put("payType", payType);
                        obj.put("signForType", signForType);
                        // 没有订单号时，写入生成的订单号
                        obj.put("mer_order_id", merOrderId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String seqno = obj.optString("seqno");
                    mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, cv.get("itemid").toString(), seqno,
                            new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_PAY_UNKNOW,
                            PerferctDao.DataType.DATA_QUERY, obj.toString());

                    // The retry works as in the normal branch, except that the ContentValues are
                    // passed again.
                    try {
                        obj.put("userMemo", cv.get("memo"));
                        beginPay(obj.toString(), signForType, payType, itemid, obj.optString("money"), merOrderId, cv, callBack);
                    } catch (Exception e) {
                        e.printStackTrace();
                        beginPay(obj.toString(), signForType, payType, itemid, obj.optString("money"), merOrderId, cv, callBack);
                    }
                }

                @Override
                public void onFail(String msg) {
                    // Here the already-paid case looks up a local record of any status through
                    // queryTrades and lets reUpload report to the caller; no record or several
                    // records throw, which is only logged.
                    callBack.queryFail(msg);
                    if (msg.contains("已完成缴费")) {
                        TradeInfo tradeInfo = null;
                        try {
                            tradeInfo = queryTrades(itemid);
                            reUpload(itemid, tradeInfo.seqno, callBack);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNetError() {
                    callBack.onNetError();
                }
            });
        }

    }

    /**
     * Returns the only local record, of any status, for this employee and item; none or more than
     * one throws, and the cancel path forwards that message to the caller.
     */
    private TradeInfo queryTrades(String itemid) throws Exception {
        ArrayList<TradeInfo> tradeInfos = mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, itemid,
                PerferctDao.QueryType.ALL);

        if (tradeInfos.size() == 0) {
            throw new Exception("本地无记录");
        }
        // 查询到多条记录时视为异常
        if (tradeInfos.size() > 1) {
            throw new Exception("查询到多条记录");
        }
        return tradeInfos.get(0);
    }

    /**
     * @param finalMoney----------应收金额
     * @param merOrderId---------------订单ID
     * @Description启动银联钱包进行支付
     */
    public void beginPay(final String payData, final int signForType, final int payType, final String itemid,
                         final String finalMoney, final String merOrderId, final ContentValues cv, final DHJTCallBack callBack) {

        // Builds the plugin's pay Bundle from the query JSON, signs it, opens the payment, then
        // stores, uploads or reconciles by the reply's payStatus. signForType chooses the memo (1
        // appends userMemo) and, for 4, which item id the upload uses; payType 2 sends BANKCARD,
        // 88 sends POSMPAY and any other value an empty payType.
        MyLog.i(Tag, "开始支付：" + payData);
        final Bundle args = new Bundle();

        // The amount below is sent in cents: finalMoney times 100 formatted without decimals, so
        // "12.34" becomes "1234" and a third decimal is rounded half-even ("12.345" gives "1234").
        // A non-numeric finalMoney throws before anything is signed.
        JSONObject data = null;
        try {
            data = new JSONObject(payData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 支付金额
        args.putString("amount", new DecimalFormat("0")
                .format(new BigDecimal(finalMoney).multiply(new BigDecimal("100"))));
        // Settlement merchant and terminal ids from the query replace the configured ones when
        // present. Both are read with getString, so when the tenant id is missing the terminal id
        // is never read and both fall back.
        String liquidate_tenantno = null;
        String liquidate_posno = null;
        try {
            liquidate_tenantno = data.getString("liquidate_tenantno");
            liquidate_posno = data.getString("liquidate_posno");
        } catch (JSONException e) {
            MyLog.log(e);
        }
        // 订单号
        args.putString("merOrderId", merOrderId);
        // 订单描述
        args.putString("merOrderDesc", "vanisagreatman");
        // 操作员号
        args.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID, 12));
        // 消费者手机号
        args.putString("consumerPhone", data.optString("mobile"));
        // 小票类型
        args.putString("salesSlipType", "1");

        String payTypeString = "";
        String userMemo = "";
        if (payType == 2) {
            // 借贷记卡
            payTypeString = "BANKCARD";
        } else if (payType == 88) {
            // 微信支付宝支付
            payTypeString = "POSMPAY";
        }
        // 支付方式 调起相应的支付方式界面
        args.putString("payType", payTypeString);

        // memo
        final String seqno = data.optString("seqno");
        // Order info is hidden in the plugin screen. billsMID and billsTID fall back to the
        // ServerParams values whenever the query gave null or empty.
        args.putBoolean("isShowOrderInfo", false);
        if (!TextUtils.isEmpty(liquidate_tenantno)) {
            args.putString("billsMID", liquidate_tenantno);
        } else {
            args.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        }
        if (!TextUtils.isEmpty(liquidate_posno)) {
            args.putString("billsTID", liquidate_posno);
        } else {
            args.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        }
        // memo is the seqno, or for quick pay the seqno followed by the user memo; the same memo
        // is later copied onto the plugin reply.
        args.putString("memo", seqno);
        if (signForType == 1) {
            // 快速支付时追加用户备注
            userMemo = data.optString("userMemo");
            args.putString("memo", seqno + userMemo);
        }
        MyLog.i(Tag, "支付请求参数====" + args.toString());
        final String userMemoSave = userMemo;
        // Signing completes through a callback; only then is the signature added as "sign" and the
        // plugin opened. A signing failure ends as a pay-fail Bundle and leaves the record's
        // status unchanged.
        SignUtil.getUtil().sign(args, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                args.putString("sign", result);

                // 签名完成，调起插件进行支付
                new MyService().pay(args, new MyService.MyListener() {

                    @Override
                    public void umsServiceResult(Bundle result) {
                        // The reply is flattened into key:value pairs only for the log.
                        String resStr = "";
                        for (String str : result.keySet()) {
                            resStr += str + ":" + result.getString(str) + ",";
                        }
                        MyLog.i(Tag, "支付插件返回参数：" + resStr);

                        // seqno and memo are added to the plugin reply, so the saved pay data and
                        // the caller both see them.
                        result.putString("seqno", seqno);
                        result.putString("memo", args.getString("memo"));

                        // Outcomes: success saves the pay data, uploads it and then calls
                        // onSuccess; timeout reports failure and leaves the record pay-unknown; a
                        // resultInfo equal to the duplicate-order text goes to reUpload, which
                        // reconciles from local or remote data; any other reply marks the record
                        // pay-failed.
                        String payStatus = result.getString("payStatus");
                        if ("success".equals(payStatus)) {

                            // 存储支付数据
                            savePayData2Json(itemid, payData, userMemoSave, result);

                            // Saving must come before upload, because formatUploadData reads the
                            // pay data back from PerferctDao. For signForType 4 the upload is
                            // keyed by cv's itemid instead of the itemid argument; payInSplit
                            // passes the plain item id in cv and the suffixed one as itemid.
                            MyLog.e(Tag, "支付成功，开始上送");
                            // 立即上送
                            if (signForType == 4) {
                                upload(cv.getAsString("itemid"), seqno, callBack);
                            } else {
                                upload(itemid, seqno, callBack);
                            }
                            // 回调接口
                            callBack.onSuccess(result);
                        } else if ("timeout".equals(payStatus)) {
                            Bundle resultInfo = ResultUtil.getUtil().createPayFailBundle(
                                    result.getString("resultInfo"));
                            callBack.onFail(resultInfo);
                        } else if ("商户订单号重复".equals(result.getString("resultInfo"))) {
                            // 商户订单号重复
                            // 根据单号重新生成上送数据，并上送
                            reUpload(itemid, seqno, callBack);
                        } else {
                            // Other failures mark the local record pay-failed and pass the
                            // plugin's resultInfo on in a pay-fail Bundle.
                            MyLog.e(Tag, "支付失败，且失败原因不是商户订单号重复");
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("result", payData);
                                obj.put("signForType", signForType);
                                obj.put("payType", payType);
                                obj.put("itemid", itemid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, seqno,
                                    PerferctDao.STATUS_PAY_FAIL);
                            Bundle resultInfo = ResultUtil.getUtil().createPayFailBundle(
                                    result.getString("resultInfo"));
                            callBack.onFail(resultInfo);
                        }
                    }
                });
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
                // t may be null; only the message reaches the caller.
                callBack.onFail(ResultUtil.getUtil().createPayFailBundle(strMsg));
            }
        });
    }

    /**
     * Stores the plugin's successful reply as the record's pay data and marks it pay-ok. The reply
     * Bundle is copied to a map and serialized by Gson into the "result" string, so every reader
     * must parse that string again; the date and the record timestamp come from dealDate, or from
     * now if it does not parse as yyyy-MM-dd HH:mm:ss.
     */
    public void savePayData2Json(String itemid, String queryData, String memo, Bundle result) {
        JSONObject obj = new JSONObject();
        try {
            String dealDate = result.getString("dealDate");

            long dealDateLong = System.currentTimeMillis();
            try {
                dealDateLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dealDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            JSONObject queryObj = new JSONObject(queryData);

            HashMap<String, Object> map = new HashMap<String, Object>();
            for (String key : result.keySet()) {
                map.put(key, result.get(key));
            }
            Gson gson = new Gson();
            String resultStr = gson.toJson(map);
            obj.put("result", resultStr);

            obj.put("date", new SimpleDateFormat("yyyyMMdd").format(dealDateLong));
            obj.put("payType", queryObj.optInt("payType"));
            // signForType and seqno are read with getInt and getString, so a query JSON missing
            // either throws JSONException and nothing is saved; a missing payType becomes 0.
            obj.put("signForType", queryObj.getInt("signForType"));
            obj.put("itemid", itemid);
            obj.put("seqno", queryObj.getString("seqno"));
            obj.put("memo", memo);
            // The row is found by the seqno from the query JSON and stamped with the deal time
            // instead of now.
            mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, itemid, queryObj.optString("seqno"),
                    new Timestamp(dealDateLong), PerferctDao.STATUS_PAY_OK, PerferctDao.DataType.DATA_PAY, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles a payment whose outcome is uncertain. If local pay data shows success (payStatus
     * "success" or payState "1"), it opens the receipt screen, uploads without a callback and
     * returns the stored fields; otherwise, or when the stored data cannot be read, it asks the
     * plugin through queryOrderInfoAndShowTransaction. With no local record it returns without
     * calling callBack.
     */
    @SuppressLint("SimpleDateFormat")
    private void reUpload(String itemid, String seqno, DHJTCallBack callBack) {
        MyLog.e(Tag, "根据单号重新生成上送数据并上送" + itemid);
        final TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemid, seqno);
        if (info == null) {
            return;
        }
        final String payData = info.payData;
        if (payData != null && !"".equals(payData)) {
            MyLog.e(Tag, "查询到本地支付数据：" + payData);
            try {
                // querydata is parsed only so that unreadable query JSON falls into the catch and
                // the remote query; the "date" lookup likewise takes that path when the pay data
                // has no date.
                JSONObject data = new JSONObject(info.querydata);
                JSONObject dataJson = new JSONObject(payData);
                JSONObject payResult = new JSONObject(dataJson.optString("result"));

                String status = payResult.optString("payStatus");
                String payState = payResult.optString("payState");
                dataJson.getString("date");

                // payStatus matches replies saved by savePayData2Json, while payState "1" matches
                // pay data written by queryOrderInfoAndShowTransaction, which stores the
                // order-query reply.
                if ("success".equals(status) || "1".equals(payState)) {
                    MyLog.e(Tag, "本地查询结果，支付成功");
                    // 恢复成功支付
                    Bundle bd = new Bundle();
                    bd.putString("orderId", payResult.getString("orderId"));
                    bd.putString("billsMID", payResult.getString("billsMID"));
                    bd.putString("billsTID", payResult.getString("billsTID"));
                    // The receipt screen gets only the order and terminal ids; the callback gets
                    // every stored field as a string.
                    showDialog(bd);

                    Bundle bundle = new Bundle();
                    for (@SuppressWarnings("unchecked")
                    Iterator<String> iterator = payResult.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        bundle.putString(key, payResult.getString(key));
                    }
                    // The upload runs without a callback, so its outcome is not reported here; the
                    // caller only learns of the recovered payment.
                    upload(itemid, seqno, null);
                    if (callBack != null) {
                        callBack.onSuccess(bundle);
                    }
                } else {
                    MyLog.e(Tag, "本地查询结果，支付失败");
                    // 查询订单状态，并上送
                    queryOrderInfoAndShowTransaction(itemid, seqno, callBack);
                }
            } catch (Exception e) {
                MyLog.e(Tag, "查询本地数据时，出现异常");

                e.printStackTrace();
                queryOrderInfoAndShowTransaction(itemid, seqno, callBack);
            }
        } else {
            MyLog.e(Tag, "未查询到本地");
            // 查询订单状态，并上送
            queryOrderInfoAndShowTransaction(itemid, seqno, callBack);
        }
    }

    /**
     * Builds the send data synchronously, then starts an UploadTask that posts it; callBack may be
     * null, hears of a build failure directly and of the post result through the task. When the
     * build throws, no task starts.
     */
    public void upload(String itemid, String seqno, DHJTCallBack callBack) {
        try {
            formatUploadData(itemid, seqno);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e("上送时，发生异常", e.getMessage() + "");
            Bundle bd = new Bundle();
            bd.putString("message", "上送时发生异常" + e.getMessage());
            if (callBack != null) {
                callBack.onFail(bd);
            }
            return;
        }
        UploadTask uploadTask = new UploadTask(mCtx, itemid, seqno, callBack);
        uploadTask.start();
    }

    /**
     * Derives the upload record from the stored query and pay data and saves it as DATA_SEND. If
     * queryTradeInfo throws, it returns having saved nothing and upload still starts the task;
     * most JSON errors are only logged and leave the field out, while an unparsable Amount throws
     * out to upload.
     */
    private void formatUploadData(String itemid, String seqno) {
        MyLog.e("初始化上送数据", "");
        TradeInfo info = null;
        try {
            info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemid, seqno);
        } catch (Exception e) {
            MyLog.e("上送时，发生异常", e.getMessage());
            return;
        }

        JSONObject queryResult = null;
        try {
            queryResult = new JSONObject(info.querydata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject payResult = null;
        try {
            payResult = new JSONObject(info.payData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = null;
        try {
            result = new JSONObject(payResult.optString("result"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // dealDate becomes the 14-digit yyyyMMddHHmmss form: the dashed pattern is tried first,
        // the slashed one second, and if neither parses, or dealDate is empty, the reply's
        // paydatetime is used as it stands.
        String dealDate = result.optString("dealDate");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        String dealDateString = null;

        if (TextUtils.isEmpty(dealDate)) {
            dealDateString = result.optString("paydatetime");
        } else {
            Date dealdate = null;
            try {
                dealdate = sdf.parse(dealDate);
                dealDateString = sdf2.format(dealdate);
            } catch (ParseException e) {
                e.printStackTrace();
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    dealdate = sdf.parse(dealDate);
                    dealDateString = sdf2.format(dealdate);
                } catch (ParseException e1) {
                    dealDateString = result.optString("paydatetime");
                }
            }
        }
        // Plugin reply names are mapped to upload names: voucherNo becomes voucherid and also
        // posno, refId becomes refno, pAccount becomes cardno.
        String voucherid = result.optString("voucherNo");
        String refno = result.optString("refId");
        String cardno = result.optString("pAccount");
        String orderid = result.optString("orderId");
        String merOrderId = result.optString("merOrderId");

        String billsMID = result.optString("billsMID");
        String billsTID = result.optString("billsTID");

        String memo = result.optString("memo");

        // 区分此次支付是哪类支付 其他 电汇单 并单
        int signForType = queryResult.optInt("signForType");

        JSONObject data = null;
        try {
            // The record is read again and the send JSON starts from the stored query data, so
            // every query field is carried into the upload.
            info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemid, seqno);
            data = new JSONObject(info.querydata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // payStatus is "success" only when respInfo is exactly the success text; otherwise the
        // plugin's payStatus is copied, which may be empty.
        if (!"交易成功".equals(result.optString("respInfo"))) {
            try {
                data.put("payStatus", result.optString("payStatus"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                data.put("payStatus", "success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // money is recomputed from the plugin's Amount in cents, so "1234" gives "12.34";
            // dividing by 100 is always exact. An empty or non-numeric Amount throws
            // NumberFormatException, which the JSONException catch does not take.
            data.put("money", new DecimalFormat("0.00").format(
                    new BigDecimal(result.optString("Amount")).divide(new BigDecimal("100"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("voucherid", voucherid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("refno", refno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("cardno", cardno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("orderid", orderid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The first eight digits give the date; a null or short dealDateString is caught here
            // and the field is left out.
            data.put("date", dealDateString.substring(0, 8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            data.put("paydatetime", dealDateString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // paytype is padded to two digits, so 2 gives "02"; type and sign4Type below both
            // carry the same stored signForType.
            data.put("paytype", new DecimalFormat("00").format(queryResult.optInt("payType")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("type", queryResult.optInt("signForType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("status", "3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("itemid", itemid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("merOrderId", merOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("billsMID", billsMID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("billsTID", billsTID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("sign4Type", signForType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("memo", memo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("seqno", seqno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // posno repeats the voucher number, and uploadCancel later sends it back as the
            // original posno.
            data.put("employeeid", ServerParams.getInstance()._employeeID);
            data.put("posno", voucherid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyLog.i("send", data.toString());
        // Saved as send data for the item and seqno; uploadCancel reads refno and posno from it.
        mPerDao.saveData(ServerParams.getInstance()._employeeID, itemid, seqno, PerferctDao.DataType.DATA_SEND, data.toString());
    }

    /**
     * Description：进行订单查询，并上送
     * @param itemid
     * @param seqno
     * @param callBack
     */
    private void queryOrderInfoAndShowTransaction(String itemid, final String seqno, final DHJTCallBack callBack) {
        // Asks the plugin for the order by the stored mer_order_id with an empty orderId, using
        // settlement ids from the query when non-empty and the configured ones otherwise. payState
        // "1" rewrites the pay data as pay-ok, uploads it and posts the success through handler;
        // any other reply goes to onFail with the raw Bundle when a callback exists.
        TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemid, seqno);
        final String queryData = tradeInfo.querydata;
        MyLog.d("dhjt", queryData);
        JSONObject queryResult = null;
        try {
            queryResult = new JSONObject(queryData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String orderid = queryResult.optString("mer_order_id");
        final Bundle queryArgs = new Bundle();
        queryArgs.putString("orderId", "");
        queryArgs.putString("merOrderId", orderid);
        queryArgs.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        queryArgs.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        if (queryResult.optString("liquidate_tenantno").length() > 0) {
            queryArgs.putString("billsMID", queryResult.optString("liquidate_tenantno"));
        }
        if (queryResult.optString("liquidate_posno").length() > 0) {
            queryArgs.putString("billsTID", queryResult.optString("liquidate_posno"));
        }
        MyLog.i("查询数据：", queryArgs.toString());
        final JSONObject finalQueryResult = queryResult;
        new MyService().queryOrderInfo(queryArgs, new MyService.MyListener() {

            @Override
            public void umsServiceResult(Bundle result) {
                String resStr = "";
                for (String str : result.keySet()) {
                    resStr += str + ":" + result.getString(str) + ",";
                }
                MyLog.i("查询订单信息结果", "查询订单信息结果" + resStr);

                // Recovered payment: date is the deal date as yyMMdd, or today if dealDate does
                // not parse. The stored pay JSON follows savePayData2Json with the order-query
                // reply under "result", and the timestamp passed is null.
                if ("1".equals(result.getString("payState"))) {
                    // 恢复成功支付
                    result.putString("seqno", seqno);
                    String dealDate = result.getString("dealDate");
                    String date = new SimpleDateFormat("yyMMdd").format(System.currentTimeMillis());
                    try {
                        Date dealTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dealDate);

                        date = new SimpleDateFormat("yyMMdd").format(dealTime);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    JSONObject obj = new JSONObject();

                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        for (String key : result.keySet()) {
                            map.put(key, result.get(key));
                        }
                        Gson gson = new Gson();
                        String resultStr = gson.toJson(map);
                        obj.put("result", resultStr);
                        obj.put("date", date);
                        obj.put("payType", finalQueryResult.optInt("payType"));
                        obj.put("signForType", finalQueryResult.optInt("signForType"));
                        obj.put("itemid", itemid);
                        obj.put("seqno", finalQueryResult.optString("seqno"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, itemid, seqno, null,
                            PerferctDao.STATUS_PAY_OK, PerferctDao.DataType.DATA_PAY, obj.toString());

                    // Upload starts before the caller is told, and without a callback.
                    upload(itemid, seqno, null);

                    // The callback copy maps payState and printState onto the payStatus and
                    // printStatus keys a pay reply uses, keeping the originals as well.
                    Bundle bundle = new Bundle();
                    bundle.putAll(result);

                    // 再改为 标准支付信息格式
                    bundle.putString("payStatus", result.getString("payState"));
                    bundle.putString("printStatus", result.getString("printState"));

                    // Bundle and callback travel together in message.obj, so handleMessage
                    // delivers success and opens the receipt screen on the handler's Looper
                    // thread.
                    Object[] objs = new Object[2];
                    objs[0] = bundle;
                    objs[1] = callBack;
                    final Message message = handler.obtainMessage();
                    message.obj = objs;
                    handler.sendMessage(message);

                } else if (callBack != null) {
                    callBack.onFail(result);
                }
            }
        });
    }

    /**
     * Bound to the Looper of the thread that built this object. Every message must carry an
     * Object[] of {Bundle, DHJTCallBack}, as queryOrderInfoAndShowTransaction builds it; the
     * callback may be null but the receipt screen is always opened.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Object[] objs = (Object[]) msg.obj;
            Bundle bd = (Bundle) objs[0];
            DHJTCallBack callBack = (DHJTCallBack) objs[1];
            if (callBack != null) {
                callBack.onSuccess(bd);
            }
            UnionPayDao.this.showDialog(bd);
        }

    };

    /**
     * Description：跳转到noty界面的弹框
     * @param params
     */
    private void showDialog(Bundle params) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work when mCtx is not an Activity; the Bundle
        // reaches ReActivity as the "params" extra.
        Intent intent = new Intent(mCtx, ReActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        mCtx.startActivity(intent);
    }

    /**
     * 银联撤销接口，可以传入银联的订单号
     *
     * @param type
     * @param id
     * @param callBack
     */
    @Override
    public void cancelTransaction(int type, String id, CancelCallback callBack) {

        // type 1 treats id as an item id and needs exactly one PAYED local record; 2 treats it as
        // a voucher number; 3 as a seqno; any other type does nothing and calls no callback.
        switch (type) {
            case 1:
                ArrayList<TradeInfo> tradeInfos;
                try {
                    tradeInfos = mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, id,
                            PerferctDao.QueryType.PAYED);
                    if (tradeInfos.size() == 1) {
                        cancelBySeqno(tradeInfos.get(0).seqno, callBack);
                    } else if (tradeInfos.size() == 0) {
                        // Zero or several records throw into the catch below, which reports the
                        // message as a query-fail Bundle.
                        throw new Exception("未查询到记录");
                    } else {
                        throw new Exception("未查询到多条记录");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onCancelFail(ResultUtil.getUtil().createQueryFailBundle(e.getMessage()));
                }
                break;
            case 2:
                cancelByVoucherId(id, callBack);
                break;

            case 3:
                cancelBySeqno(id, callBack);
                break;

            default:
                break;
        }
    }

    /**
     * Here type 1 looks up records of any status through queryTrades instead of PAYED only; only
     * types 1 and 2 are handled and any other does nothing.
     */
    public void cancelTransaction(int type, String id, ContentValues cv, CancelCallback callBack) {
        switch (type) {
            case 1:
                TradeInfo tradeInfo;
                try {
                    tradeInfo = queryTrades(id);
                    cancelBySeqno(tradeInfo.seqno, callBack);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onCancelFail(ResultUtil.getUtil().createQueryFailBundle(e.getMessage()));
                }
                break;

            case 2:
                cancelByVoucherId(id, callBack);
                break;
            default:
                break;
        }

    }

    /**
     * 根据本地记录的状态，判断是否启动银联钱包进行撤销，并在这里完成银联钱包的调用
     *
     * @param seqno
     * @param callBack
     */
    private void cancelBySeqno(String seqno, CancelCallback callBack) {
        // Finds the record by seqno alone. Only an uploaded payment (send-ok) or a cancel that
        // failed earlier may be cancelled; any other status, a missing record or unreadable pay
        // data ends in cancelNOT.
        TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, null, seqno);
        if (info == null) {
            callBack.cancelNOT();
            return;
        }
        int status = info.status;
        if (status != PerferctDao.STATUS_SEND_OK && status != PerferctDao.STATUS_CANCEL_FAIL) {
            callBack.cancelNOT();
        } else {
            // 调用银联钱包撤销
            try {
                continueCancel(info.itemId, seqno, new JSONObject(info.payData), callBack);
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.cancelNOT();
            }
        }
    }

    /**
     * billdata is the stored pay JSON; its "result" string is the plugin's pay reply, from which
     * orderId, memo, Operator and the terminal ids are copied into the cancel request. payType 88
     * in the query data adds POSMPAY; otherwise no payType is sent.
     */
    private void continueCancel(final String itemId, final String seqno, JSONObject billdata, final CancelCallback callback) {
        final Bundle args = new Bundle();

        String liquidate_tenantno = null;
        String liquidate_posno = null;
        billdata.optInt("signForType");
        MyLog.i("UnionPayDao", "epos信息：" + billdata.toString());
        liquidate_tenantno = billdata.optString("liquidate_tenantno");
        liquidate_posno = billdata.optString("liquidate_posno");

        JSONObject res = null;
        // An unreadable pay reply ends with CODE_QUERY_ERROR under ERROR_CODE and no status
        // change.
        try {
            res = new JSONObject(billdata.getString("result"));
        } catch (JSONException e) {
            e.printStackTrace();
            Bundle bd = new Bundle();
            bd.putInt(UnionPayDao.ERROR_CODE, CODE_QUERY_ERROR);
            bd.putString(UnionPayDao.ERROR_MSG, "读取本地数据失败");
            callback.onCancelFail(bd);
            return;
        }
        args.putString("orderId", res.optString("orderId"));
        args.putString("memo", res.optString("memo"));
        args.putString("operator", res.optString("Operator"));
        args.putString("billsMID", res.optString("billsMID"));
        args.putString("billsTID", res.optString("billsTID"));

        TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemId, seqno);

        int payType = 1;
        try {
            JSONObject queryObj = new JSONObject(tradeInfo.querydata);
            payType = queryObj.optInt("payType");
            if (payType == 88) {
                args.putString("payType", "POSMPAY");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final int finalPayType = payType;
        // After signing, the record is set cancel-unknown before the plugin is called, so an
        // interrupted cancel no longer looks send-ok; VanMposCallback then settles the status. A
        // signing failure marks it cancel-fail, which cancelBySeqno accepts for a retry.
        SignUtil.getUtil().sign(args, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                args.putString("sign", result);
                mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemId, seqno, PerferctDao.STATUS_CANCEL_UNKNOW);
                new MyService().cancelTransaction(args, new VanMposCallback(itemId, seqno, callback));
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemId, seqno, PerferctDao.STATUS_CANCEL_FAIL);
                Bundle bd = new Bundle();
                bd.putInt(ERROR_CODE, CODE_SIGN_FAIL);
                bd.putString(ERROR_MSG, strMsg);
                callback.onCancelFail(bd);
            }
        });
    }

    /**
     * Copies a Bundle into JSON as strings, leaving out keys whose value is null or prints as an
     * empty string.
     */
    private JSONObject bundleToJson(Bundle args) {
        JSONObject obj = new JSONObject();
        for (String key : args.keySet()) {
            try {
                if (args.get(key) == null || args.get(key).toString().length() <= 0) {
                } else {
                    obj.put(key, args.get(key) + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * 分笔支付逻辑
     * @param payType
     * @param cv
     * @param callBack
     */
    public void payInSplit(final int payType, final ContentValues cv, final DHJTCallBack callBack) {
        // The split query's "memo" is itself a JSON string whose cansplit must be "true". The
        // plugin order uses itemid + "_" + bill_seq ("A1" and "2" give "A1_2"), while the query
        // record is saved under the plain itemid with signForType 4, and the amount comes from
        // cv's money, not the reply.
        MyLog.i(Tag, "分笔支付查询参数：" + cv.toString());
        mLogisticsDao.splitQuery(cv, new QueryCallBack() {

            @Override
            public void onSuccess(String result) {
                MyLog.i(Tag, "分笔查询返回参数：" + result);
                callBack.querySuccess(result);

                try {
                    JSONObject resultJson = new JSONObject(result);
                    JSONObject memoJson = new JSONObject(resultJson.getString("memo"));

                    if ("true".equals(memoJson.optString("cansplit"))) {
                        String bill_seq = resultJson.getString("bill_seq");
                        String itemId = cv.getAsString("itemid").concat("_").concat(bill_seq);
                        String merOrderId = itemId;
                        if (!"".equals(resultJson.optString("mer_order_id"))) {
                            merOrderId = resultJson.optString("mer_order_id");
                        }

                        JSONObject obj = new JSONObject(result);
                        obj.put("payType", payType);
                        obj.put("signForType", 4);
                        mPerDao.saveData(ServerParams.getInstance()._employeeID, cv.getAsString("itemid"), obj.optString("seqno"), PerferctDao.DataType.DATA_QUERY, obj.toString());

                        UnionPayDao.this.beginPay(obj.toString(), 4, payType, cv.getAsString("itemid").concat("_").concat(bill_seq),
                                cv.getAsString("money"), merOrderId, cv, callBack);
                    } else {
                        // Refusals and reply parse failures are reported through queryFail, not
                        // onFail.
                        callBack.queryFail("该订单不能分笔支付");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.queryFail("服务器数据解析失败");
                }
            }

            @Override
            public void onFail(String msg) {
                MyLog.i(Tag, "分笔查询失败：" + msg);
                callBack.queryFail(msg);
            }

            @Override
            public void onNetError() {
                MyLog.i(Tag, "网络请求失败");
                callBack.onNetError();
            }
        });
    }

    /**
     * Description：快速撤销请求
     * @param itemid
     * @param memo
     * @param callBack
     */
    public void quickCancelQuery(String itemid, ContentValues memo, final QueryCallBack callBack) {
        // Posts a quickcancel request with the item and employee ids; entries in memo are added
        // last and overwrite keys of the same name. Without a shop id it fails with the re-login
        // message; the server reply is passed back raw.
        ContentValues cv = null;
        try {
            cv = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "quickcancel");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            callBack.onFail("请重新登录");
            return;
        }
        cv.put("itemid", itemid);
        cv.put("employeeid", ServerParams.getInstance()._employeeID);

        if (memo != null) {
            cv.putAll(memo);
        }

        new HttpAsyncConnection().post(ServerParams.getInstance().url, cv, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                callBack.onSuccess(result);
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                callBack.onFail(strMsg);
            }
        });
    }

    public void payOrderWithUms(String itemid, String money, int payType, String seqno, String billsMId,
                                String billsTID, String operator, final AutoQuickPayCallBack callBack) {
        // Pays through the plugin with no local record: money is scaled to cents with "##" ("12.5"
        // gives "1250"), seqno is the memo and itemid the merchant order id. payType 88 selects
        // POSMPAY and every other value, 1 included, BANKCARD.
        final Bundle bd = new Bundle();
        bd.putString("billsMID", billsMId);
        bd.putString("billsTID", billsTID);
        DecimalFormat format = new DecimalFormat("##");
        BigDecimal res = new BigDecimal(money).multiply(new BigDecimal(100));
        bd.putString("amount", format.format(res));
        bd.putString("memo", seqno);
        bd.putString("merOrderId", itemid);
        bd.putString("operator", operator);
        // isShowOrderInfo is sent as the String "true", unlike the boolean beginPay sends.
        bd.putString("isShowOrderInfo", "true");
        if (payType == 2) {
            bd.putString("payType", "BANKCARD");
        } else if (payType == 88) {
            bd.putString("payType", "POSMPAY");
        } else {
            bd.putString("payType", "BANKCARD");
        }
        SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                bd.putString("sign", result);
                new MyService().pay(bd, new MyService.MyListener() {

                    @Override
                    public void umsServiceResult(Bundle result) {
                        // Any successful payment reaches onSuccess whatever the print status; only
                        // a non-success payStatus fails, with resultInfo after the failure prefix.
                        String payStatus = result.getString("payStatus");
                        String printStatus = result.getString("printStatus");
                        if ("success".equals(payStatus) && !"success".equals(printStatus)) {
                            callBack.onSuccess(result);
                        } else if ("success".equals(payStatus)) {
                            callBack.onSuccess(result);
                        } else {
                            String resultInfo = result.getString("resultInfo");
                            callBack.onFail("支付失败:" + resultInfo);
                        }
                    }
                });
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                if (callBack != null) {
                    callBack.onFail(strMsg);
                }
            }
        });
    }

    public void balanceQuery(final BalanceQueryCallBack callBack) {
        // Balance is queried for the configured merchant and terminal; resultStatus "success" goes
        // to onQuerySuccess and anything else to onFail with resultInfo.
        Bundle bd = new Bundle();
        bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        new MyService().balanceQuery(bd, new MyService.MyListener() {

            @Override
            public void umsServiceResult(Bundle result) {
                if ("success".equals(result.getString("resultStatus"))) {
                    if (callBack != null) {
                        callBack.onQuerySuccess(result);
                    }
                } else {
                    callBack.onFail(result.getString("resultInfo"));
                }
            }
        });
    }

    /**
     * 查询指定日期的交易记录并打印结算总计单
     * @param time 交易日期 yyyyMMdd
     * @param callBack
     */
    public void printBalance(final String time, final DHJTCallBack callBack) {
        // Fetches every record for trans_date in one page (page 0, up to 10000), builds totals and
        // prints a settlement slip. A missing or non-zero code, zero records or bad JSON end in
        // onFail; the print path calls no callback.
        ContentValues params = null;
        try {
            params = ServerParams.getInstance().createParams(mCtx, "P099");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            Bundle bd = new Bundle();
            bd.putString("message", e.getMessage());
            callBack.onFail(bd);
            return;
        }
        params.put("employeeid", ServerParams.getInstance()._employeeID);
        params.put("trans_date", time);
        params.put("pageno", 0);
        params.put("countperpage", 10000);
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String code = obj.optString("code");
                    if ("".equals(code) || Integer.parseInt(code) != 0) {
                        Bundle bd = new Bundle();
                        bd.putString("message", "数据查询失败");
                        callBack.onFail(bd);
                        return;
                    }
                    String totalCount = obj.optString("totalcount");
                    if (!"".equals(totalCount) && Integer.parseInt(totalCount) != 0) {
                        JSONArray array = obj.getJSONArray("recordarray");
                        Type type = new TypeToken<List<HistoryBean>>() {
                        }.getType();
                        List<HistoryBean> historys = new Gson().fromJson(array.toString(), type);
                        SumInfo suminfo = null;
                        BigDecimal amt0201 = new BigDecimal("0");
                        BigDecimal amt0202 = new BigDecimal("0");
                        BigDecimal amt0101 = new BigDecimal("0");
                        int num0101 = 0;
                        int num0201 = 0;
                        int num0202 = 0;
                        // Totals are built locally when the server sends no suminfo: pay_type 02
                        // with trans_type 01 counts as card sale, 02 with 02 as card cancel, 01 as
                        // cash. totalAmt is sales minus cancels plus cash, so 100 sold, 30
                        // cancelled and 50 cash give 120; totalNum counts every record, including
                        // ones in none of these classes.
                        if ("".equals(obj.optString("suminfo"))) {
                            // 服务器未返回汇总信息时，本地统计
                            suminfo = new SumInfo();
                            for (HistoryBean bean : historys) {
                                if ("02".equals(bean.pay_type)) {
                                    if ("01".equals(bean.trans_type)) {
                                        num0201++;
                                        amt0201 = amt0201.add(new BigDecimal(bean.amount));
                                    } else if ("02".equals(bean.trans_type)) {
                                        num0202++;
                                        amt0202 = amt0202.add(new BigDecimal(bean.amount));
                                    }
                                } else if ("01".equals(bean.pay_type)) {
                                    num0101++;
                                    amt0101 = amt0101.add(new BigDecimal(bean.amount));
                                }
                            }
                            suminfo.amt0101 = amt0101.toString();
                            suminfo.amt0201 = amt0201.toString();
                            suminfo.amt0202 = amt0202.toString();
                            suminfo.totalAmt = amt0201.subtract(amt0202).add(amt0101).toString();
                            suminfo.totalNum = historys.size() + "";
                            suminfo.num0101 = num0101 + "";
                            suminfo.num0201 = num0201 + "";
                            suminfo.num0202 = num0202 + "";
                        } else {
                            suminfo = new Gson().fromJson(obj.optString("suminfo"), SumInfo.class);
                        }
                        printHistory(historys, suminfo, time);
                        return;
                    }
                    Bundle bd = new Bundle();
                    bd.putString("message", "当前日期无交易记录");
                    callBack.onFail(bd);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Bundle bd = new Bundle();
                    bd.putString("message", "数据解析失败");
                    callBack.onFail(bd);
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                Bundle bd = new Bundle();
                bd.putString("message", strMsg);
                callBack.onFail(bd);
            }
        });
    }

    /**
     * Converts time from yyyyMMdd to yyyy-MM-dd (kept as given if it does not parse) and builds
     * one printer script for printBill: a card line per sale (S) or cancel (C, amount in
     * parentheses), cash lines numbered from 1, and totals from info. The card total is amt0201
     * minus amt0202.
     */
    private void printHistory(List<HistoryBean> historys, SumInfo info, String time) {
        Bundle bd = new Bundle();
        bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        try {
            time = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyyMMdd").parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String cardPrintStr = "";
        String cashPrintStr = "";
        int cashId = 0;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        for (HistoryBean bean : historys) {
            if ("02".equals(bean.pay_type)) {
                if ("01".equals(bean.trans_type)) {
                    cardPrintStr += String.format("*text l %s S %s %s\n", bean.vouch_no, bean.card_no,
                            decimalFormat.format(new BigDecimal(bean.amount)));
                } else if ("02".equals(bean.trans_type)) {
                    cardPrintStr += String.format("*text l %s C %s (%s)\n", bean.vouch_no, bean.card_no,
                            decimalFormat.format(new BigDecimal(bean.amount)));
                }
            } else if ("01".equals(bean.pay_type)) {
                cashId++;
                cashPrintStr += String.format("*text l %s                    %s \n", cashId + "",
                        decimalFormat.format(new BigDecimal(bean.amount)));
            }
        }
        // 打印模板
        bd.putString("message", new StringBuilder()
                .append("!hz n !yspace 6 *feedline 4 *image c 384*68 #ums*feedline 1*line *text l 结算总计单:\n*text l 商户名称(MERCHANT NAME):\n*text l ")
                .append(ServerParams.getInstance()._siteName).append("\n")
                .append("*text l 商户号(MERCHANT ID):\n ").append("*text l ")
                .append(ServerParams.getInstance()._shopID_for_mpos).append("\n")
                .append("*text l 终端号(TERMINAL ID):\n").append("*text l ")
                .append(ServerParams.getInstance()._mobileID_for_mpos).append("\n")
                .append("*text l 操作员编号(OPERATOR):\n").append("*text l ")
                .append(ServerParams.getInstance()._employeeID).append("\n")
                .append("*text l 打单日期/时间(DATE/TIME):\n").append("*text l ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()))
                .append("\n").append("*text l 交易日期(DATE):").append(time).append("\n")
                .append("*feedline 3 ").append("*text l 交易总计\n").append("*feedline 2")
                .append("*line ").append("*text l 交易类型TYPE 笔数SUM 金额AMT\n")
                .append("*feedline 1 ").append("*line ").append("*text l 刷卡消费         ")
                .append(info.num0201).append("      ").append(decimalFormat.format(new BigDecimal(info.amt0201)))
                .append("\n").append("*text l 现金消费         ").append(info.num0101).append("      ")
                .append(decimalFormat.format(new BigDecimal(info.amt0101))).append("\n")
                .append("*text l 刷卡撤销         ").append(info.num0202).append("      (")
                .append(decimalFormat.format(new BigDecimal(info.amt0202))).append(")\n").append("*feedline 1 ")
                .append("*line ").append("*text l 合计             ").append(info.totalNum).append("     ")
                .append(decimalFormat.format(new BigDecimal(info.totalAmt))).append("\n").append("*feedline 1")
                .append("*line ").append("*feedline 2 ").append("*text l 刷卡交易明细\n")
                .append("*line ").append("*text l 凭证号    类型     卡号   金额\n")
                .append("*text l VOUCHER   TYPE     CARD   AMT\n").append("*line ").append(cardPrintStr)
                .append("*feedline 3 ").append("*line ").append("*text l 合计                    ")
                .append(decimalFormat.format(new BigDecimal(info.amt0201).subtract(new BigDecimal(info.amt0202))))
                .append("\n").append("*line ").append("*feedline 3 ")
                .append("*text l 现金交易明细 \n").append("*feedline 1 ").append("*line ")
                .append("*text l 序号NO               金额AMT\n").append("*feedline 1").append("*line ")
                .append(cashPrintStr).append("*feedline 3 ").append("*line ")
                .append("*text l 合计                 ")
                .append(decimalFormat.format(new BigDecimal(info.amt0101))).append("\n").append("*feedline 1 ")
                .append("*line ").append("*feedline 5 ").append("*text l  \n").toString());
        // The print reply is only logged.
        new MyService().printBill(bd, new MyService.MyListener() {

            @Override
            public void umsServiceResult(Bundle result) {
                MyLog.d("dhjt", result + "");
            }
        });
    }

    /**
     * Asks the plugin for an order by merchant order id with an empty orderId; resultStatus
     * "success" goes to success and anything else to fail, and a null callback drops the reply.
     */
    public void queryUmsOrderInfo(String orderId, final ArtificialSendCallback callBack) {
        Bundle bd = new Bundle();
        bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        bd.putString("merOrderId", orderId);
        bd.putString("orderId", "");
        new MyService().queryOrderInfo(bd, new MyService.MyListener() {

            @Override
            public void umsServiceResult(Bundle result) {
                if (callBack != null) {
                    String resultStatus = result.getString("resultStatus");
                    if ("success".equals(resultStatus)) {
                        callBack.success(result);
                    } else {
                        callBack.fail(result);
                    }
                }
            }
        });
    }

    /**
     * Every local record for the current employee.
     */
    public ArrayList<TradeInfo> queryAllTrade() {
        return mPerDao.queryAll(ServerParams.getInstance()._employeeID);
    }

    /**
     * 根据本地查询数据进行支付，现金直接上送，其他方式调起银联支付
     * @param pp 支付参数
     * @param call 回调
     * @return 支付方式
     */
    public int payOrder(PayParam pp, final PayOrderCallBack call) {
        // Shared pay step for the normal, quick and merge flows: reads the local query record for
        // the item and seqno, merges signer, self-sign flag and memo, checks any amount override,
        // ensures a mer_order_id and saves the record as STATUS_QUERY. Cash (payType 1) is
        // uploaded at once; other types mark the record pay-unknown and open the plugin. Every
        // path returns pp.payType.
        String itemId = pp.itemId;
        int payType = pp.payType;
        int selfsignfor = pp.selfsignfor;
        String signfor = pp.signfor;
        String memo = pp.memo;
        TradeInfo info = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, itemId, pp.seqno);
        // payOrder relies on a record already stored under pp.itemId and pp.seqno; a missing one
        // fails before anything changes.
        if (info == null) {
            call.onFail("未查询到本地记录");
            return payType;
        }
        JSONObject queryObj = null;
        try {
            queryObj = new JSONObject(info.querydata);
            queryObj.put("selfsignfor", pp.selfsignfor);
            if (!TextUtils.isEmpty(pp.signfor)) {
                queryObj.put("addressee", pp.signfor);
            }
            if (!TextUtils.isEmpty(pp.memo)) {
                queryObj.put("memo", pp.memo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            call.onFail("本地单号查询数据读取失败");
            return payType;
        }
        BigDecimal amount = new BigDecimal(queryObj.optString("money"));
        // modify_amt decides whether the entered money may replace the queried one: it must be
        // positive, "2" allows only less or equal, "3" only greater or equal, and any other
        // non-empty value any positive amount. Example: queried 100 with "2": 120 fails, 80
        // becomes the amount. If modify_amt or pp.money is empty, the queried money stays.
        String modify_amt = queryObj.optString("modify_amt");
        if (!TextUtils.isEmpty(modify_amt) && !TextUtils.isEmpty(pp.money)) {
            BigDecimal currentAmount = new BigDecimal(pp.money);
            if (currentAmount.floatValue() <= 0.0F) {
                call.onFail("金额应大于0");
                return payType;
            }
            if ("2".equals(modify_amt) && amount.subtract(currentAmount).floatValue() < 0.0F) {
                call.onFail("实收金额应小于或等于代收款金额");
                return payType;
            }
            if ("3".equals(modify_amt) && amount.subtract(currentAmount).floatValue() > 0.0F) {
                call.onFail("实收金额应大于或等于代收款金额");
                return payType;
            }
            amount = currentAmount;
        }
        try {
            queryObj.put("payType", payType);
            queryObj.put("money", amount.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a mer_order_id one is made as yyyyMMdd-itemId, the same shape getOutTradeNo
        // builds, and stored so later order queries find it.
        String merOrderId = queryObj.optString("mer_order_id");
        if (merOrderId.length() == 0) {
            merOrderId = new SimpleDateFormat("yyyyMMdd-").format(System.currentTimeMillis()) + itemId;
            try {
                queryObj.put("mer_order_id", merOrderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The record is rewritten with the final amount and payType before paying, so uploads and
        // order queries read the amount actually charged.
        mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, itemId, pp.seqno,
                new Timestamp(System.currentTimeMillis()), PerferctDao.STATUS_QUERY, PerferctDao.DataType.DATA_QUERY, queryObj.toString());
        if (payType == 1) {
            // 现金支付直接上送
            uploadCash(itemId, queryObj.optString("seqno"), amount.toString(), queryObj.optInt("signForType"),
                    selfsignfor, signfor, memo, call);
        } else {
            mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemId, pp.seqno, PerferctDao.STATUS_PAY_UNKNOW);
            // beginPay gets no ContentValues, so the stored signForType alone picks the memo;
            // query callbacks are ignored and the rest are mapped onto PayOrderCallBack.
            beginPay(queryObj.toString(), queryObj.optInt("signForType"), payType, itemId, amount.toString(),
                    merOrderId, null, new DHJTCallBack() {

                        @Override
                        public void onFail(Bundle bundle) {
                            call.onFail(bundle.getString("message"));
                        }

                        @Override
                        public void onSuccess(Bundle bundle) {
                            call.onPaySuccess(bundle);
                        }

                        @Override
                        public void queryFail(String msg) {

                        }

                        @Override
                        public void querySuccess(String result) {

                        }

                        @Override
                        public void onNetError() {
                            call.onNetError();
                        }
                    });
        }
        return payType;
    }

    /**
     * Builds a basic pay Bundle; amount is the float money times 100 as text, so 12.5f gives
     * "1250.0", and the seqno is sent as consumerPhone.
     */
    private Bundle initUmsPayParams(int payType, float money, String seqno, String itemId, String shopId,
                                    String mobileId) {
        Bundle args = new Bundle();
        args.putString("billsMID", shopId);
        args.putString("billsTID", mobileId);
        args.putString("amount", money * 100.0F + "");
        args.putString("merOrderId", itemId);
        args.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID, 12));
        args.putString("consumerPhone", seqno);
        if (payType == 88) {
            args.putString("payType", "POSMPAY");
        }
        return args;
    }

    /**
     * 现金支付上送
     */
    private void uploadCash(final String itemid, final String seqno, String money, int signForType, int selfsign,
                            String signfor, String memo, final PayOrderCallBack call) {
        // Posts a cash settlement with no plugin step: refno and paydatetime come from the current
        // time, posno and cardno are single spaces and paytype is "01". The action follows
        // signForType: 0 signfor (with blank tenant fields), 1 quicksignfor, 2 mergesignfor, 4
        // "007"; any other value adds no action here.
        ContentValues cv = null;
        try {
            cv = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            call.onFail(e.getMessage());
            return;
        }
        cv.put("employeeid", ServerParams.getInstance()._employeeID);
        cv.put("itemid", itemid);
        cv.put("money", money);
        cv.put("paytype", new DecimalFormat("00").format(1L));
        cv.put("carriage", "0");
        cv.put("carriagetype", "01");
        cv.put("actualmoney", money);
        cv.put("refno", new SimpleDateFormat("yyMMddHHmmss").format(System.currentTimeMillis()));
        cv.put("posno", " ");
        cv.put("date", new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()));
        cv.put("seqno", seqno);
        cv.put("paydatetime", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()));
        cv.put("cardno", " ");
        cv.put("selfsignfor", selfsign + "");
        cv.put("signfor", signfor);
        cv.put("sendCount", "01");
        cv.put("osType", "01");
        cv.put("memo", memo);
        cv.put("ums_order_id", ServerParams.getInstance()._employeeID);
        switch (signForType) {
            case 0:
                cv.put("action", "signfor");
                cv.put("tenantno", " ");
                cv.put("tenantname", " ");
                cv.put("tenantorderid", " ");
                break;
            case 1:
                cv.put("action", "quicksignfor");
                break;
            case 2:
                cv.put("action", "mergesignfor");
                break;
            case 4:
                cv.put("action", "007");
                break;
            default:
                break;
        }
        // The full request is saved as send data with status 3 before posting, so the local record
        // exists even if the post fails; only a reply with code 0 moves it to send-ok.
        JSONObject obj = new JSONObject();
        for (String key : cv.keySet()) {
            try {
                obj.put(key, cv.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mPerDao.updateItemInfo(ServerParams.getInstance()._employeeID, itemid, seqno,
                new Timestamp(System.currentTimeMillis()), 3, PerferctDao.DataType.DATA_SEND, obj.toString());
        new HttpAsyncConnection().post(ServerParams.getInstance().url, cv, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                JSONObject resObj = null;
                try {
                    resObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A reply that is not JSON, or has no numeric code, counts as a failure.
                int code = resObj == null ? -1 : resObj.optInt("code", -1);
                if (code == 0) {
                    mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemid, seqno, PerferctDao.STATUS_SEND_OK);
                    call.onUploadSuccess(result);
                } else {
                    call.onFail(resObj == null ? result : resObj.optString("msg"));
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                call.onFail(strMsg);
            }
        });
    }

    /**
     * Pages through the trans_date history with a P099 request; code must be present and 0 and
     * totalcount non-zero for the raw reply to be returned, otherwise a message goes to onFail.
     */
    public void queryHistory(int pageNo, int pageCount, String time, final QueryHistroyCallback callBack) {
        ContentValues params = null;
        try {
            params = ServerParams.getInstance().createParams(mCtx, "P099");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            callBack.onFail(e.getMessage());
            return;
        }
        params.put("employeeid", ServerParams.getInstance()._employeeID);
        params.put("trans_date", time);
        params.put("pageno", pageNo);
        params.put("countperpage", pageCount);
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String code = obj.optString("code");
                    if ("".equals(code) || Integer.parseInt(code) != 0) {
                        callBack.onFail(obj.optString("msg"));
                        return;
                    }
                    String totalCount = obj.optString("totalcount");
                    if (!"".equals(totalCount) && Integer.parseInt(totalCount) != 0) {
                        callBack.onSuccess(result);
                        return;
                    }
                    callBack.onFail("当前日期无交易记录");
                } catch (JSONException e) {
                    callBack.onFail("数据解析失败");
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                callBack.onFail(strMsg);
            }
        });
    }

    /**
     * Asks the plugin to print its statistics for the configured terminal; the reply is only
     * written to standard output.
     */
    public void printUmsStat() {
        Bundle bd = new Bundle();
        bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        bd.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID, 12));
        new MyService().printUms(bd, new MyService.MyListener() {

            @Override
            public void umsServiceResult(Bundle result) {
                System.out.println(result);
            }
        });
    }

    /**
     * Looks up all history for one item id in a single page of up to 10000; on success only the
     * recordarray JSON is passed back.
     */
    public void queryHistory(String itemId, final QueryHistroyCallback callBack) {
        ContentValues params = null;
        try {
            params = ServerParams.getInstance().createParams(mCtx, "P099");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            callBack.onFail(e.getMessage());
            return;
        }
        params.put("itemid", itemId);
        params.put("employeeid", ServerParams.getInstance()._employeeID);
        params.put("pageno", 0);
        params.put("countperpage", 10000);
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String code = obj.optString("code");
                    if ("".equals(code) || Integer.parseInt(code) != 0) {
                        callBack.onFail(obj.optString("msg"));
                        return;
                    }
                    String totalCount = obj.optString("totalcount");
                    if (!"".equals(totalCount) && Integer.parseInt(totalCount) != 0) {
                        callBack.onSuccess(obj.optJSONArray("recordarray").toString());
                        return;
                    }
                    callBack.onFail("当前日期无交易记录");
                } catch (JSONException e) {
                    callBack.onFail("数据解析失败");
                }
            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                callBack.onFail(strMsg);
            }
        });
    }

    /**
     * Receives the plugin's cancel reply for one record and settles its status: success saves the
     * reply as cancel data, marks it cancel-send-fail and uploads it; timeout leaves it
     * cancel-unknown; any other reply marks it cancel-fail so cancelBySeqno allows a retry.
     */
    public class VanMposCallback implements MyService.MyListener {
        public CancelCallback callback;
        private final String itemId;
        private final String seqno;

        public VanMposCallback(String itemId, String seqno, CancelCallback callback) {
            this.itemId = itemId;
            this.callback = callback;
            this.seqno = seqno;
        }

        @Override
        public void umsServiceResult(Bundle result) {

            // 交易撤销结果
            String cancelStatus = result.getString("cancelStatus");
            if ("success".equals(cancelStatus)) {
                // 撤销成功
                JSONObject obj = new JSONObject();
                for (String key : result.keySet()) {
                    try {
                        obj.put(key, result.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cancel data is saved before uploadCancel, which reads canceldata back.
                // onCancelSuccess fires first, then onCancelAndUploadSuccess or onCancelFail once
                // the upload settles, so the caller may hear twice for one cancel.
                mPerDao.saveData(ServerParams.getInstance()._employeeID, itemId, seqno,
                        PerferctDao.DataType.DATA_CANCEL, obj.toString());
                callback.onCancelSuccess(result);
                // cancel-send-fail remains unless the upload succeeds; only uploadCancel's code 0
                // reply moves it to cancel-ok.
                mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemId, seqno, PerferctDao.STATUS_CANCEL_SEND_FAIL);
                // 撤销成功，立即上送
                uploadCancel(itemId, seqno, callback);
            } else if ("timeout".equals(cancelStatus)) {
                // 超时
                callback.onCancelFail(result);
            } else {
                // 失败
                mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, itemId, seqno, PerferctDao.STATUS_CANCEL_FAIL);
                callback.onCancelFail(result);
            }
        }

        /**
         * Adapts the upload outcome to CancelCallback; the failure text goes under "message".
         */
        public void uploadCancel(String itemId, String seqno, final CancelCallback callback) {
            UnionPayDao.this.uploadCancel(itemId, seqno, new UploadCallBack() {

                @Override
                public void onSuccess() {
                    callback.onCancelAndUploadSuccess("撤销成功");
                }

                @Override
                public void onFail(String msg) {
                    Bundle bd = new Bundle();
                    bd.putString("message", msg);
                    callback.onCancelFail(bd);
                }

                @Override
                public void onNetError() {
                    callback.onNetError();
                }
            });
        }
    }

    /**
     * Posts the cancel to the server from four stored pieces found by seqno: the cancel reply,
     * query data, pay reply and original send data. Cancel times come from the cancel reply's
     * dealDate; refno and posno come from the original upload, cancelrefno and cancelposno from
     * the cancel reply. CommonUtils.getCancelType picks the action from the stored signForType.
     */
    public void uploadCancel(String itemId, final String seqno, final UploadCallBack callback) {
        final TradeInfo tradeInfo = mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, "", seqno);
        JSONObject result = null;
        JSONObject queryObj = null;
        JSONObject payObject = null;
        JSONObject sendObj = null;
        try {
            result = new JSONObject(tradeInfo.canceldata);
            queryObj = new JSONObject(tradeInfo.querydata);
            payObject = new JSONObject(tradeInfo.payData);
            payObject = new JSONObject(payObject.optString("result"));
            sendObj = new JSONObject(tradeInfo.senddata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String dealDate = result.optString("dealDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        // Now stands for a cancel time that is missing or does not parse.
        Date dealdate = new Date();
        try {
            dealdate = sdf.parse(dealDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String dealDateString = sdf2.format(dealdate);

        String action = CommonUtils.getCancelType(queryObj.optInt("signForType"));

        final ContentValues params;
        try {
            params = ServerParams.getInstance().createParams(mCtx, action);
        } catch (NoShopIdException e1) {
            e1.printStackTrace();
            if (callback != null) {
                callback.onFail(e1.getMessage());
            }
            return;
        }
        params.put("employeeid", ServerParams.getInstance()._employeeID);
        params.put("paydatetime", dealDateString);
        params.put("sendCount", "0");
        params.put("cardno", result.optString("pAccount"));
        params.put("cancelrefno", result.optString("refId"));
        params.put("osType", "01");
        params.put("cancelposno", result.optString("voucherNo"));
        params.put("itemid", tradeInfo.itemId);
        // money is the cancel reply's Amount in cents divided by 100, so "1234" becomes "12.34".
        params.put("money", new DecimalFormat("0.00").format(
                new BigDecimal(result.optString("Amount")).divide(new BigDecimal(100))));
        params.put("carriage", queryObj.optString("carriage"));
        params.put("refno", sendObj.optString("refno"));
        params.put("posno", sendObj.optString("posno"));
        params.put("canceldatetime", dealDateString);
        // canceldate is the first eight digits, yyyyMMdd.
        params.put("canceldate", dealDateString.substring(0, 8));
        params.put("seqno", queryObj.optString("seqno"));

        MyLog.d("dhjt", params + "");
        new HttpAsyncConnection().post(ServerParams.getInstance().url, params, new HttpAsyncConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                MyLog.e("撤销上送返回", result);
                JSONObject resultObj = null;
                // code stays -1 when the reply is not JSON or lacks a numeric code, which counts
                // as failure; a transport failure is reported as onNetError.
                int code = -1;
                try {
                    resultObj = new JSONObject(result);
                    code = resultObj.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code == 0) {
                    mPerDao.updateItemStatus(ServerParams.getInstance()._employeeID, tradeInfo.itemId, seqno, PerferctDao.STATUS_CANCEL_OK);
                    callback.onSuccess();
                } else {
                    callback.onFail(resultObj == null ? result : resultObj.optString("msg"));
                }

            }

            @Override
            public void onFail(String strMsg, Throwable t) {
                callback.onNetError();
            }
        });

    }

    /**
     * 根据凭证号撤销
     * @param voucherId
     * @param callBack
     */
    private void cancelByVoucherId(String voucherId, CancelCallback callBack) {
        // Finds the record by voucher number for the current employee, then cancels by its seqno;
        // no record gives a query-fail Bundle.
        TradeInfo tradeInfo = mPerDao.queryTradeInfoByVoucherId(ServerParams.getInstance()._employeeID, voucherId);
        if (tradeInfo == null) {
            callBack.onCancelFail(ResultUtil.getUtil().createQueryFailBundle("本地无交易记录"));
        } else {
            cancelBySeqno(tradeInfo.seqno, callBack);
        }
    }

    /**
     * @param itemid
     * @return 日期加单号组成的订单id
     * @Description 获取订单id
     */
    public String getOutTradeNo(String itemid) {

        // Today's date as yyyyMMdd, a dash and the item id, trimmed at both ends; item id "A1"
        // gives an eight-digit date followed by "-A1". The date uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        String day = format.format(date);

        StringBuffer value = new StringBuffer(day);
        value.append("-" + itemid);

        return value.toString().trim();
    }

    /**
     * 并单支付
     * @param payType
     * @param lists 并单运单号
     * @param cv 额外参数
     * @param callBack
     */
    @Override
    public void payInMerge(final int payType, List<String> lists, ContentValues cv, final DHJTCallBack callBack) {
        // Merge payment through DHJTManager's merge query, then the shared payOrder path: the
        // reply's mer_order_id serves as item id, addressee as signer, and self-sign is 0. Merge
        // total and merged-id notifications are ignored.
        DHJTManager.getInstance().mergequery(lists, cv, new MergeCallback() {
            @Override
            public void onTotalMoney(String money) {

            }

            @Override
            public void onSuccess(String result) {
                callBack.querySuccess(result);
                JSONObject resObj = null;
                try {
                    resObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String itemid = resObj.optString("mer_order_id");
                PayParam pp = PayParam.createPayParam(result);
                pp.itemId = itemid;
                pp.memo = resObj.optString("memo");
                pp.selfsignfor = 0;
                pp.signfor = resObj.optString("addressee");
                pp.payType = payType;

                payOrder(pp, new PayOrderCallBack() {

                    @Override
                    public void onUploadSuccess(String result) {
                        Bundle bd = new Bundle();
                        bd.putString("message", result);
                        callBack.onSuccess(bd);
                    }

                    @Override
                    public void onPaySuccess(Bundle bd) {
                        callBack.onSuccess(bd);
                    }

                    @Override
                    public void onFail(String msg) {
                        callBack.onFail(ResultUtil.getUtil().createPayFailBundle(msg));
                    }

                    @Override
                    public void onNetError() {
                        callBack.onNetError();
                    }
                });
            }

            @Override
            public void onMergeItemId(String mergeId) {

            }

            @Override
            public void onFail(String msg) {
                callBack.onFail(ResultUtil.getUtil().createQueryFailBundle(msg));
            }

            @Override
            public void onNetError() {
                callBack.onNetError();
            }
        });
    }
}
