/*
 * Gives an app a single lazily created facade for login, waybill queries, payments, cancellations
 * and problem reports, and passes each call on to ClientDao, LogisticsDao, UnionPayDao,
 * PerferctDao or ProblemManager. init must run first. It stores the context, builds the daos and
 * the "DHJTServer" preferences, and fills the static ServerParams fields. beginInit then tells the
 * caller through LoggingTimeout whether the previous session can be resumed. Most network
 * operations follow one path: reject waybill numbers over 30 characters, check the context and
 * connectivity, then call a dao or report failure or a network error through the caller's
 * callback.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.Exception.ContextNullException;
import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.ClientInterface;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.LogisticsInterface;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.QuerySendDataCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.model.UnionpayInterface;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.SPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 对外的入口
 * 需要传入context
 *
 */

public class DHJTManager implements ClientInterface, LogisticsInterface, UnionpayInterface{
	private static final String TAG = "SDK";

	/**
	 * Set only by init. checkNetEnvironment throws ContextNullException while it is null, so
	 * callback-based operations called before init report a failure instead of reaching a dao.
	 */
	private Context mCtx;
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static DHJTManager mDHJTManager;
	/**
	 * Built in init together with the other daos. Methods that use a dao without a network check,
	 * such as printUmsStat, queryAllTrade or payOrder, need init to have run.
	 */
	private ClientDao mClientDao;
	/**
	 * The "DHJTServer" preferences, which hold isNotFirst, lastShopname, lastAccount and TimeNow.
	 * logOut checks it for null because logOut may be called before init.
	 */
	private SPUtils mSPUtils;
	private LoggingTimeout mLoggingTimeout;
	private PerferctDao mPerDao;
	public UnionPayDao mUnionPayDao;
	public LogisticsDao mLogisticsDao;
	private int reCount;
	private String appName;
	/**
	 * Private so the only instance comes from getInstance.
	 */
	private DHJTManager(){

	}
	/**
	 * Throws instead of returning null, so code that needs a context fails at once when init has
	 * not been called.
	 */
	public Context getContext(){
		if (mCtx == null) {
			throw new RuntimeException("获取context对象失败，请重新初始化。");
		}
		return mCtx;
	}
	/**
	 * The outer check skips the lock once the instance exists. The inner check, made under the
	 * class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static DHJTManager getInstance(){
		if(mDHJTManager==null){
			synchronized (DHJTManager.class) {
				if(mDHJTManager==null){
					mDHJTManager = new DHJTManager();
				}
			}
		}
		return mDHJTManager;
	}

	/**
	 * 初始化sdk参数，判断是否需要自动登陆，使用最近登录的账户进行比对
	 *
	 * 如果之前未登录，直接回调{@link com.chinaums.commondhjt.model.LoggingTimeout#outTime()}
	 * 如果与上次登录不在同一天，清除登录信息并回调{@link com.chinaums.commondhjt.model.LoggingTimeout#outTime()}
	 * 如果在同一天内、账户一致且参数恢复成功，回调{@link com.chinaums.commondhjt.model.LoggingTimeout#inTime()}
	 * @param ctx 上下文
	 * @param loggingTimeout 登录判断回调
	 */
	public void init(Context ctx, LoggingTimeout loggingTimeout){
		// Uses the stored lastAccount as the account to compare, so beginInit compares that
		// account with itself. Resumption then depends on the same-day check and resetParams.
		init(ctx, new SPUtils("DHJTServer", ctx).getString("lastAccount"), null, loggingTimeout);
	}

	public void init(Context ctx, Map<String, String> headers, LoggingTimeout loggingTimeout){
		// Same as the two-argument form, but the headers are passed on to HttpAsyncConnection.
		init(ctx, new SPUtils("DHJTServer", ctx).getString("lastAccount"), headers, loggingTimeout);

	}
	/**
	 * 初始化sdk参数，判断是否需要自动登陆
	 *
	 * 如果之前未登录，直接回调{@link com.chinaums.commondhjt.model.LoggingTimeout#outTime()}
	 * 如果与上次登录不在同一天，清除登录信息并回调{@link com.chinaums.commondhjt.model.LoggingTimeout#outTime()}
	 * 如果在同一天内、账户一致且参数恢复成功，回调{@link com.chinaums.commondhjt.model.LoggingTimeout#inTime()}
	 * @param ctx 上下文
	 * @param account 需要与最近登录账户比对的账户名称
	 * @param headers 请求头信息
	 * @param loggingTimeout 登录判断回调
	 */
	public void init(Context ctx, String account, Map<String, String> headers, LoggingTimeout loggingTimeout){
		// Stored before the daos are built, because each dao is constructed with this context.
		mCtx = ctx;
		//App中使用Application对象的ctx，这样节省ctx对象
		mLoggingTimeout = loggingTimeout;
		mClientDao = new ClientDao(mCtx);
		mLogisticsDao = new LogisticsDao(mCtx);
		mUnionPayDao = new UnionPayDao(mCtx);
		mPerDao = new PerferctDao(mCtx);
		mSPUtils = new SPUtils("DHJTServer", mCtx);
		// Null in the two-argument init.
		HttpAsyncConnection.initHeaders(headers);
		// getDeviceId needs the phone-state permission, and current Android versions keep the
		// device identifier from ordinary apps. Where the platform refuses, the id is sent empty.
		try {
			ServerParams.IMEI = ((TelephonyManager) ctx.getSystemService(
					Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			ServerParams.IMEI = "";
		}
		// Creates the shared ServerParams instance before its fields are filled below.
		ServerParams.getInstance();
		ServerParams._version = CommonUtils.getAppVersion(ctx);
		// The base address can be overridden with the system property "dhjt.server". The agent
		// path is always appended to it.
		ServerParams.getInstance().url = System.getProperty("dhjt.server", "https://api.example") + "/expy_mobile_agent/agent";
		ServerParams.getInstance()._isProd_for_mpos = true;
		// Records the time of this init. beginInit compares it with the stored TimeNow to decide
		// whether the stored session belongs to the same day.
		ServerParams.getInstance()._Current = System.currentTimeMillis();
		// Runs last because it reads mSPUtils and ServerParams, which are filled above.
		beginInit(account, loggingTimeout);
	}

	public void printUmsStat(){
		mUnionPayDao.printUmsStat();
	}

	/**
	 * 开始进行初始化动作
	 */
	private void beginInit(String account, LoggingTimeout loggingTimeout) {
		// Every path through this method calls exactly one of outTime or inTime. A first run, or a
		// run after logOut has cleared isNotFirst, reports outTime before any other value is
		// looked at.
		long timeNow = mSPUtils.getLong("TimeNow");
		if(!mSPUtils.getBoolean("isNotFirst")){
			mLoggingTimeout.outTime();
			return;
		}
		String shopname = mSPUtils.getString("lastShopname");
		String lastAccount = mSPUtils.getString("lastAccount");
		MyLog.e("初始化检测","上次登录用户："+lastAccount+" 需要比对用户："+account);
		// A missing shop name counts as no usable session, so nothing is cleared and the caller is
		// only sent to login.
		if(TextUtils.isEmpty(shopname)){
			MyLog.e(TAG,"shopname is null");
			mLoggingTimeout.outTime();
		}else{
			MyLog.e("初始化检测","最近登录商户名为:"+shopname);
			// When isOneDay reports that _Current and TimeNow fall on different days, the stored
			// data is cleared by the service, the login flags are reset by logOut, and outTime is
			// reported.
			if (!CommonUtils.isOneDay(ServerParams.getInstance()._Current, timeNow)) {
				clearInfo();
				logOut();
				mLoggingTimeout.outTime();
			}
			else{
				// Because of the short-circuit &&, resetParams runs only when the accounts match.
				// If restoring the parameters from the context returns false, the session is not
				// resumed even though the account and day match.
				if(lastAccount.equals(account) && ServerParams.getInstance().resetParams(mCtx)){
					mLoggingTimeout.inTime();
				}
				else{
					//如果超时，跳到登录页
					mLoggingTimeout.outTime();
				}
			}
		}

	}
	/**
	 * 启动DHJTService进行清理
	 */
	private void clearInfo(){
		// Only starts DHJTService. The cleanup it performs happens in that service and does not
		// finish before this method returns.
		Intent intent = new Intent(mCtx,DHJTService.class);
		mCtx.startService(intent);
	}
	/**
	 * 当前APP的版本名称
	 * @return 版本名称
	 */
	public String getAppVersion(){
		PackageInfo packageInfo;
		String res = "";
		try {
			// Reads the versionName of the host package. If the package lookup fails, the empty
			// string set above is returned. getContext throws before init.
			packageInfo = getContext().getPackageManager()
					.getPackageInfo(getContext().getPackageName(), 0);
			res = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 检测网络情况
	 * @param ctx 上下文对象
	 * @return true为有可用网络，false为未连接或者当前网络不可用
	 * @throws ContextNullException context为null的报错问题
	 */
	private boolean checkNetEnvironment(Context ctx) throws ContextNullException {
		// Turns a missing context into a checked exception, which each caller reports through its
		// own callback.
		if (ctx == null) {
			throw new ContextNullException();
		}
		return CommonUtils.checkNetEnvironment(ctx);
	}

	/**
	 * 发起logging请求
	 * @param cv 需要携带的业务参数
	 * @param callback 回调结果
	 */
	@Override
	public void logging(ContentValues cv, ClientCallback callback) {
		// If the context is missing, only fail is reported. The same applies to the two loginSZ
		// overloads and uploadPayOk.
		boolean netAvailable = false;
		try {
			netAvailable = checkNetEnvironment(mCtx);
		} catch (ContextNullException e) {
			callback.fail(e.getMessage());
			return;
		}
		if (netAvailable) {
			// The dao is reached only with a context and an available network. Otherwise the
			// caller gets onNetError, and the request is never sent.
			mClientDao.logging(cv, callback);
		} else {
			callback.onNetError();
		}
	}

	/**
	 * 登录入口
	 * @param cv 需要携带的业务参数
	 * @param callback 回调结果
	 */
	@Override
	public void loginSZ(ContentValues cv, ClientCallback callback) {
		// The two-argument form always passes isLogin as true.
		loginSZ(cv, callback, true);
	}

	public void loginSZ(ContentValues cv, ClientCallback callback, boolean isLogin){
		boolean netAvailable = false;
		try {
			netAvailable = checkNetEnvironment(mCtx);
		} catch (ContextNullException e) {
			callback.fail(e.getMessage());
			return;
		}
		if (netAvailable) {
			// isLogin is passed to the dao unchanged.
			mClientDao.loginSZ(cv, callback,isLogin);
		} else {
			callback.onNetError();
		}
	}

	/**
	 * 上传最后的支付结果给服务器
	 * @param signForType 签收请求的业务类型
	 * @param itemid 要上传的运单号
	 * @param callbackListener 自定义的callback
	 */
	@Override
	public void uploadPayOk(int signForType, String itemid, ClientCallback callbackListener) {
		// The length check runs before the context and network checks, so an overlong waybill
		// number fails the same way offline as online.
		if(checkItemLength(itemid)){
			callbackListener.fail("运单号不能超过30位");
			return;
		}
		boolean netAvailable = false;
		try {
			netAvailable = checkNetEnvironment(mCtx);
		} catch (ContextNullException e) {
			callbackListener.fail(e.getMessage());
			return;
		}
		if (netAvailable) {
			mClientDao.uploadPayOk(signForType, itemid, callbackListener);
		} else {
			callbackListener.onNetError();
		}
	}

	/**
	 * 单笔查询接口
	 * @param contentValues 需要携带的业务参数 key:itemid value:运单号
	 * @param callbackListener 自定义的callback
	 */
	@Override
	public void query(ContentValues contentValues, QueryCallBack callbackListener) {
		// The values must contain the key itemid, because its length is checked directly.
		if(checkItemLength(contentValues.getAsString("itemid"))){
			callbackListener.onFail("运单号不能超过30位");
			return;
		}
		boolean netAvailable = false;
		try {
			netAvailable = checkNetEnvironment(mCtx);
		} catch (ContextNullException e) {
			callbackListener.onFail(e.getMessage());
		}
		if (netAvailable) {
			mLogisticsDao.query(contentValues, callbackListener);
		} else {
			callbackListener.onNetError();
		}
	}

	/**
	 * 合并查询接口
	 * @param itemLists 运单号列表
	 * @param callback callback
	 */
	@Override
	public void mergequery(List<String> itemLists, MergeCallback callback) throws MergeSizeException {
		// Every item is checked before any request is sent, and the first overlong one ends the
		// call. Example: with three items whose second has 31 characters, onFail is reported once
		// and no merge query goes out.
		for(String item: itemLists){
			if(checkItemLength(item)){
				callback.onFail("运单号不能超过30位");
				return;
			}
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				// A MergeSizeException from the dao is not caught here and propagates to the
				// caller, as the throws clause declares.
				mLogisticsDao.mergequery(itemLists, callback);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			callback.onFail(e.getMessage());
		}
	}

	/**
	 * 合并查询接口
	 * @param itemLists 运单号列表
	 * @param callback callback
	 */
	public void mergequery(List<String> itemLists, ContentValues cv , MergeCallback callback) {
		for(String item: itemLists){
			if(checkItemLength(item)){
				callback.onFail("运单号不能超过30位");
				return;
			}
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				try {
					// Unlike the overload without ContentValues, this one catches
					// MergeSizeException and reports its message through onFail.
					mLogisticsDao.mergequery(itemLists,cv, callback);
				} catch (MergeSizeException e) {
					e.printStackTrace();
					callback.onFail(e.getMessage());
				}
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			callback.onFail(e.getMessage());
		}
	}
	/**
	 * 单笔快捷查询接口
	 * @param cv 需要携带的业务参数 key:itemid 运单号
	 * @param callbackListener 自定义的callback
	 */
	@Override
	public void quickquery(ContentValues cv, QueryCallBack callbackListener) {
		if(checkItemLength(cv.getAsString("itemid"))){
			callbackListener.onFail("运单号不能超过30位");
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				// Same checks as query, but the request goes to the dao's quickquery.
				mLogisticsDao.quickquery(cv, callbackListener);
			} else {
				callbackListener.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			callbackListener.onFail(e.getMessage());
		}
	}

	/**
	 * 发起普通消费
	 * @param type 支付方式
	 * @param itemid 运单号
	 * @param callback callback
	 */
	@Override
	@Deprecated
	public void payInNormal(int type, String itemid, DHJTCallBack callback) {
		if(checkItemLength(itemid)){
			// DHJTCallBack failures carry their text in a Bundle under "message". This overload
			// adds no "code", while the ContentValues and memo overloads also put "code" 1.
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callback.onFail(bundle);
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mUnionPayDao.payInNormal(type, itemid, callback);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.onFail(bundle);
		}
	}

	/**
	 * 发起普通消费
	 * @param payType 支付方式
	 * @param cv 业务参数
	 * @param callback callback
	 */
	@Deprecated
	public void payInNormal(int payType, ContentValues cv, DHJTCallBack callback){
		try {
			if (checkNetEnvironment(mCtx)) {
				// No waybill length check here, because the waybill data travels inside cv.
				mUnionPayDao.payInNormal(payType, cv, callback);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			bundle.putInt("code", 1);
			callback.onFail(bundle);
		}
	}
	/**
	 * 发起快捷消费
	 * @param type 支付方式
	 * @param itemid 运单号
	 * @param money 金额
	 * @param callback callback
	 */
	@Deprecated
	public void payInQuick(int type, String itemid, String money,
						   DHJTCallBack callback) {
		// Forwards with a null cv and null memos to the six-argument overload, which does the
		// length, context and network checks.
		payInQuick(type, itemid, money, null, callback, null);
	}

	/**
	 * 发起快捷消费
	 * @param type 支付方式
	 * @param itemid 运单号
	 * @param money 金额
	 * @param callback callback
	 * @param memos 自定义备注
	 */
	@Deprecated
	public void payInQuick(int type, String itemid, String money,
						   DHJTCallBack callback, Map<String, String> memos) {
		// Same as the four-argument form, with the custom memos passed through.
		payInQuick(type, itemid, money, null, callback, memos);
	}
	/**
	 * 发起快捷消费
	 * @param type 支付方式
	 * @param itemid 运单号
	 * @param money 金额
	 * @param callback callback
	 * @param memo 自定义备注
	 */
	@Deprecated
	public void payInQuick(int type, String itemid, String money,
						   DHJTCallBack callback, String memo) {
		if(checkItemLength(itemid)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			bundle.putInt("code", 1);
			callback.onFail(bundle);
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				// Passes a null cv and the single String memo to the dao, not a memo map.
				mUnionPayDao.payInQuick(type, itemid, money, null, callback,
						memo);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			bundle.putInt("code", 1);
			callback.onFail(bundle);
		}
	}

	/**
	 * 发起快捷消费
	 * @param payType 支付方式
	 * @param itemid 运单号
	 * @param money 金额
	 * @param cv 业务参数
	 * @param callback callback
	 * @param memos 自定义备注
	 */
	@Override
	@Deprecated
	public void payInQuick(int payType, String itemid, String money, ContentValues cv,
						   DHJTCallBack callback, Map<String, String> memos) {
		if(checkItemLength(itemid)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			bundle.putInt("code", 1);
			callback.onFail(bundle);
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mUnionPayDao.payInQuick(payType, itemid, money, cv, callback, memos);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			bundle.putInt("code", 1);
			callback.onFail(bundle);
		}
	}

	/**
	 * Reads local trade records without a context or network check.
	 */
	public ArrayList<TradeInfo> queryAllTrade() {
		return mUnionPayDao.queryAllTrade();
	}

	/**
	 * 合并支付
	 * @param type 支付方式
	 * @param itemList 要进行合并支付的所有订单
	 * @param callBack callback
	 */
	@Override
	public void payInMerge(int type, List<String> itemList,
						   DHJTCallBack callBack) {
		// Forwards with a null cv, so the checks happen in the four-argument overload.
		payInMerge(type, itemList, null, callBack);
	}

	/**
	 * 合并支付
	 * @param type 支付方式
	 * @param itemList 要进行合并支付的所有订单
	 * @param cv 业务参数
	 * @param callback callback
	 */
	@Override
	public void payInMerge(int type, List<String> itemList, ContentValues cv,
						   DHJTCallBack callback) {
		// All waybill numbers are checked before the dao is called. One overlong entry fails the
		// whole merge payment.
		for(String item: itemList){
			if(checkItemLength(item)){
				Bundle bundle = new Bundle();
				bundle.putString("message", "运单号不能超过30位");
				callback.onFail(bundle);
				return;
			}
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mUnionPayDao.payInMerge(type, itemList, cv, callback);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.onFail(bundle);
		}
	}

	/**
	 * 分批次多笔支付
	 * @param payType 支付方式
	 * @param vcv 业务参数
	 * @param callBack callback
	 */
	@Deprecated
	public void payInSplit(int payType, ContentValues vcv, DHJTCallBack callBack) {
		try {
			if (checkNetEnvironment(mCtx)) {
				// No length check is made, because the items travel inside vcv.
				mUnionPayDao.payInSplit(payType, vcv, callBack);
			} else {
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putInt("code", 1);
			bundle.putString("message", e.getMessage());
			callBack.onFail(bundle);
		}
	}

	/**
	 * 分批次多笔支付查询
	 * @param cv 其中需要的key:itemid
	 * @param callbackListener callback
	 */
	public void splitQuery(ContentValues cv, QueryCallBack callbackListener) {
		// Needs the key itemid in cv, the same as query. Only the dao method differs.
		if(checkItemLength(cv.getAsString("itemid"))){
			callbackListener.onFail("运单号不能超过30位");
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mLogisticsDao.splitQuery(cv, callbackListener);
			} else {
				callbackListener.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			callbackListener.onFail(e.getMessage());
		}
	}

	/**
	 * 在线消费取消
	 * @param type 类型
	 * @param itemid 运单号
	 * @param cv 业务参数
	 * @param callBack callback
	 */
	public void cancelTransaction(int type, String itemid, ContentValues cv,
								  CancelCallback callBack) {
		// Cancellation failures go to onCancelFail with the text under "message" and no "code".
		if(checkItemLength(itemid)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callBack.onCancelFail(bundle);
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mUnionPayDao.cancelTransaction(type, itemid, cv,
						callBack);
			} else {
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.onCancelFail(bundle);
		}
	}

	/**
	 * 快捷消费取消查询
	 * @param itemid 运单号
	 * @param memo 附加参数
	 */
	public void quickCancelQuery(String itemid, ContentValues memo, QueryCallBack callBack) {
		if(checkItemLength(itemid)){
			callBack.onFail("运单号不能超过30位");
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				// Failures here are reported as plain strings through QueryCallBack.onFail, not as
				// a Bundle.
				mUnionPayDao.quickCancelQuery(itemid, memo, callBack);
			} else {
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			callBack.onFail(e.getMessage());
		}

	}

	/**
	 * 消费撤销
	 * @param type 类型
	 * @param itemid 运单号
	 * @param callBack callback
	 */
	@Override
	public void cancelTransaction(int type, String itemid,
								  CancelCallback callBack) {
		if(checkItemLength(itemid)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callBack.onCancelFail(bundle);
			return;
		}
		try {
			if (checkNetEnvironment(mCtx)) {
				mUnionPayDao.cancelTransaction(type, itemid, callBack);
			} else {
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.onCancelFail(bundle);
		}
	}

	/**
	 * 获取已登录的信息
	 * @return ContentValues  有以下属性值
	 *         key:shopname value:登录账号的商户名称
	 * 		   key:account value:登录账号
	 * 		   key:mobile value:登录账号关联的手机号
	 * 		   key:siteid value:登录站点号
	 * 		   key:sitename valve:登录站点名称
	 * 		   key:logisticname value:登录物流公司名称
	 */
	public ContentValues getLoggedData(){
		// Reads a preferences file named after the current _employeeID. The values come from
		// whatever was stored for that employee, not from the "DHJTServer" file.
		SPUtils spUtils = new SPUtils(ServerParams.getInstance()._employeeID, mCtx);
		ContentValues cv = new ContentValues();
		cv.put("shopname",spUtils.getString("shopname"));
		cv.put("account",spUtils.getString("account"));
		cv.put("mobile",spUtils.getString("mobile"));
		cv.put("siteid",spUtils.getString("siteid"));
		cv.put("sitename",spUtils.getString("sitename"));
		cv.put("logisticname",spUtils.getString("logisticname"));
		return cv;
	}

	public void logOut(){
		if(mSPUtils != null){
			// Clearing isNotFirst makes the next beginInit report outTime at once.
			mSPUtils.putBoolean("isNotFirst", false);
		}
		// The per-employee file is cleared and lastAccount is emptied only when an employee id is
		// set. Otherwise only the isNotFirst flag changes.
		if(ServerParams.getInstance()._employeeID != null){
			SPUtils spUtils = new SPUtils(ServerParams.getInstance()._employeeID, mCtx);
			spUtils.clear();
			mSPUtils.putString("lastAccount", "");
		}

	}
	/**
	 * 设置银联的billsMID和billsTID以及是否为生产环境
	 */
	public void setDevice() {
		// Copies the mpos shop and terminal ids and the production flag from ServerParams into the
		// Bundle keys billsMID, billsTID and isProd.
		Bundle args = new Bundle();
		args.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
		args.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
		args.putBoolean("isProd", ServerParams.getInstance()._isProd_for_mpos);
		// The listener ignores the result, so this call reports neither success nor failure to the
		// caller.
		new MyService().setDevice(args, new MyService.MyListener() {

			@Override
			public void umsServiceResult(Bundle result) {
			}
		});
	}

	/**
	 * 重新发起签收推送动作
	 * @param seqno 流水号
	 * @param callBack callback
	 */
	public void reSendSign(String seqno, QueryOrderCallBack callBack) {

		try {
			if(checkNetEnvironment(mCtx)){
				// No length check is made, because seqno is a serial number, not a waybill number.
				mLogisticsDao.reSendSign(seqno,callBack);
			}else{
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.fail(bundle);
		}

	}

	public void queryOrderInfo(int type, boolean flag, String queryId, QueryOrderCallBack callBack) {
		// queryId goes through the 30-character waybill check. type and flag are passed to the dao
		// unchanged.
		if(checkItemLength(queryId)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callBack.fail(bundle);
			return;
		}
		try {
			if(checkNetEnvironment(mCtx)){
				mLogisticsDao.queryOrderInfo(type, flag, queryId,callBack);
			}else{
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.fail(bundle);
		}
	}

	public ArrayList<TradeInfo> queryTradeInfo(String itemid) {
		// Returns null, not an empty list, when no employee id is set. Callers must tell these two
		// cases apart.
		if(ServerParams.getInstance()._employeeID == null) return null;
		// Looks up the current employee's records for this waybill with QueryType.ALL.
		return mPerDao.queryAllTrade(ServerParams.getInstance()._employeeID, itemid, PerferctDao.QueryType.ALL);
	}

	public TradeInfo queryTradeInfoWithSeqno(String seqno) {
		if(ServerParams.getInstance()._employeeID == null) return null;
		// Passes an empty string in the position that queryTradeInfo fills with itemid, so the lookup
		// is keyed on the employee id and seqno.
		return mPerDao.queryTradeInfo(ServerParams.getInstance()._employeeID, "", seqno);
	}

	public TradeInfo queryTradeInfoByVoucherId(String voucerId) {
		if(ServerParams.getInstance()._employeeID == null) return null;
		// Returns null when no employee id is set, and otherwise the dao's match for this voucher
		// id.
		return mPerDao.queryTradeInfoByVoucherId(ServerParams.getInstance()._employeeID, voucerId);
	}

	public void queryOrderInfo(String itemId, ArtificialSendCallback callBack) {
		try {
			if(checkNetEnvironment(mCtx)){
				// No length check is made on itemId here, unlike the QueryOrderCallBack overload.
				// A network error is reported with a message string.
				mLogisticsDao.queryOrderInfo(itemId,callBack);
			}else{
				callBack.onNetError("网络错误，请检查网络");
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.fail(bundle);
		}
	}

	public void queryOrderInfoWithSeqno(String seqno, ArtificialSendCallback callBack) {
		try {
			if(checkNetEnvironment(mCtx)){
				mLogisticsDao.queryOrderInfoWithSeqno(seqno,callBack);
			}else{
				callBack.onNetError("网络错误，请检查网络");
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.fail(bundle);
		}

	}

	public void querySendData(String itemId, QuerySendDataCallBack callback) {
		if(checkItemLength(itemId)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callback.onFail(bundle);
			return;
		}
		try {
			if(checkNetEnvironment(mCtx)){
				// The dao receives the stored context explicitly, along with the waybill number.
				mLogisticsDao.querySendData(mCtx,itemId,callback);
			}else{
				callback.onNetError("网络错误，请检查网络");
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.onFail(bundle);
		}
	}

	public void querySendData(QuerySendDataCallBack callback) {
		try {
			if(checkNetEnvironment(mCtx)){
				// Same as the waybill form but without an itemId, so no length check is needed.
				mLogisticsDao.querySendData(mCtx,callback);
			}else{
				callback.onNetError("网络错误，请检查网络");
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.onFail(bundle);
		}		
	}

	public void artificialSend(String seqno, ArtificialSendCallback callback) {
		try {
			if(checkNetEnvironment(mCtx)){
				// Calls the dao method artigicialSendResponse with the stored context and the
				// serial number.
				mLogisticsDao.artigicialSendResponse(mCtx,seqno,callback);
			}else{
				callback.onNetError("网络错误，请检查网络");
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.fail(bundle);
		}
	}

	public void refund(Context con, Bundle args, RefundCallBack callback) {
		try {
			if (checkNetEnvironment(mCtx)) {
				// The network check uses the stored context, while the dao receives the con
				// argument passed by the caller.
				mLogisticsDao.refund(con,args, callback);
			} else {
				callback.onNetError();
			}
		} catch (ContextNullException e) {
			// When the context is missing, fail carries the exception's message. getDeviceId and
			// postWithMyAction report it the same way.
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callback.fail(bundle);
		}
	}

	/**
	 * 退货查询
	 * @param itemid 运单号
	 * @param callBack callback
	 */
	public void returnQuery(String itemid, ArtificialSendCallback callBack) {
		if(checkItemLength(itemid)){
			Bundle bundle = new Bundle();
			bundle.putString("message", "运单号不能超过30位");
			callBack.fail(bundle);
			return;
		}
		try{
			if(checkNetEnvironment(mCtx)){
				// The waybill number is checked before the network. Network errors are reported
				// with a message string, not through a Bundle.
				mLogisticsDao.returnQuery(itemid,callBack);
			}else{
				callBack.onNetError("网络错误，请检查网络");
			}
		}catch(ContextNullException e){
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.fail(bundle);
		}
	}

	/**
	 * Returns true when the number is too long. 30 characters pass, 31 are rejected. itemid must
	 * not be null, because its length is read directly.
	 */
	private boolean checkItemLength(String itemid){
		return itemid.length() > 30;
	}

	public void getDeviceId(GetDeviceIdCallBack callBack) {
		try {
			if(checkNetEnvironment(mCtx)){
				// Reaches the dao only with a context and an available network.
				mLogisticsDao.getDeviceId(callBack);
			}else{
				callBack.onNetError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("message", e.getMessage());
			callBack.onFail(bundle);
		}
	}

	public void postWithMyAction(ContentValues cv, String action, DHJTNetWorkCallBack callBack) {
		try{
			if(checkNetEnvironment(mCtx)){
				mLogisticsDao.postWithMyAction(cv,action,callBack);
			}else{
				callBack.onNetError();
			}
		}catch(ContextNullException e){
			e.printStackTrace();
			// The failure callback receives both the exception's message and the exception itself.
			callBack.onFail(e.getMessage(), e);
		}
	}

	/**
	 * 设置当前app所调用的应用名称
	 * @param appname 应用名称
	 */
	public void setAppname(String appname) {
		// Only stored here. getAppname returns the same value, which stays null until this is
		// called.
		appName = appname;
	}

	public String getAppname() {
		return appName;
	}

	/**
	 * 创建messageid
	 * @return 6位的messageid
	 */
	public String createMessageId() {
		// Example: if the stored counter was 41, getMessageID returns 42, which formats as
		// "000042".
		DecimalFormat decimalFormat=new DecimalFormat("000000");//不足6位时以0补足
		return decimalFormat.format(getMessageID());//format 返回的是字符串
	}

	public ArrayList<ProblemHistroy> getAllProblemHistroy(){
		// Goes straight to ProblemManager without the context or network check used by the network
		// operations.
		return ProblemManager.getManager().getAllHistroy();
	}

	/**
	 * synchronized keeps two threads on this instance from reading the same stored value and
	 * issuing the same id. The counter is persisted, so the sequence continues after a restart.
	 * Example: a stored 999999 increments to 1000000, which exceeds the limit, so 0 is stored and
	 * returned.
	 */
	public synchronized long getMessageID(){
		SPUtils spUtils = new SPUtils("DHJTServer",mCtx);
		long mid = spUtils.getLong("MessageID");
		mid++;
		// 超过999999后从0重新开始
		if(mid > 999999){
			mid = 0;
		}
		// Written back before returning, so the next call continues from this value.
		spUtils.putLong("MessageID",mid);
		return mid;
	}


	/**
	 * 支付订单
	 * @param pp 支付param
	 *           {@link com.chinaums.commondhjt.model.PayParam PayParam}
	 * @param call 支付回调 {@link com.chinaums.commondhjt.model.PayOrderCallBack PayOrderCallBack}
	 */
	public void payOrder(PayParam pp, PayOrderCallBack call){
		// No context or network check is made here, so failures depend entirely on the dao. init
		// must have run.
		mUnionPayDao.payOrder(pp,call);
	}

	public ArrayList<ProblemType> getAllProblemType(){
		return ProblemManager.getManager().getAllType();
	}
	/**
	 * Goes straight to ProblemManager, the same as the other problem methods.
	 */
	public void cleanProblemHistroy(){
		ProblemManager.getManager().cleanHisTroy();
	}
	public void uploadProblem(ProblemHistroy his,ProblemManager.CallBack callBack){
		// The report and the caller's callback are passed to ProblemManager unchanged.
		ProblemManager.getManager().uploadProblem(his, callBack);
	}

	public void balanceQuery(BalanceQueryCallBack callBack) {
		try {
			if(checkNetEnvironment(mCtx)){
				mUnionPayDao.balanceQuery(callBack);
			}else{
				// This callback type reports network loss through onNetWorkError.
				callBack.onNetWorkError();
			}
		} catch (ContextNullException e) {
			e.printStackTrace();
			// A missing context is reported as the fixed text "未登录" (not logged in), not as the
			// exception's message.
			callBack.onFail("未登录");
		}
	}

	public void printBalance(String time,DHJTCallBack callBack){
		try {
			if(checkNetEnvironment(mCtx)){
				mUnionPayDao.printBalance(time,callBack);
			}else{
				callBack.onNetError();
			}
		}catch (ContextNullException e){
			e.printStackTrace();
			Bundle bd = new Bundle();
			// A missing context is reported in the Bundle as the fixed text "未登录".
			bd.putString("message","未登录");
			callBack.onFail(bd);
		}
	}

	public void queryHistory(String itemId,QueryHistroyCallback callBack){
		try{
			if(checkNetEnvironment(mCtx)){
				// A missing context becomes the fixed text "尚未登录或登录超时" (not logged in or login
				// timed out).
				mUnionPayDao.queryHistory(itemId,callBack);
			}else{
				callBack.onNetError();
			}
		}catch (ContextNullException e){
			e.printStackTrace();
			callBack.onFail("尚未登录或登录超时");
		}
	}

	public void payOrderWithUms(String itemid,String money,int payType,String seqno,String billsMID,
								String billsTID, String operator,final AutoQuickPayCallBack callback) {
		try{
			if(checkNetEnvironment(mCtx)){
				// All payment fields are passed to the dao unchanged. No waybill length check is
				// made on itemid here.
				mUnionPayDao.payOrderWithUms(itemid,money,payType,seqno,billsMID,billsTID,operator,callback);
			}else{
				callback.onNetError();
			}
		}catch (ContextNullException e){
			e.printStackTrace();
			callback.onFail("未登录不可调用支付");
		}
	}

	/**
	 * pageNo, pageCount and time are passed to the dao unchanged.
	 */
	public void queryHistory(int pageNo,int pageCount,String time, QueryHistroyCallback callback) {
		try{
			if(checkNetEnvironment(mCtx)){
				mUnionPayDao.queryHistory(pageNo,pageCount,time,callback);
			}else{
				callback.onNetError();
			}
		}catch (ContextNullException e){
			e.printStackTrace();
			callback.onFail("尚未登录或登录超时");
		}
	}

	public void queryUmsOrderInfo(String uuid, ArtificialSendCallback callback) {
		try {
			if(checkNetEnvironment(mCtx)){
				// A missing context is reported through fail with the fixed text "未登录", and a
				// network error with a message string.
				mUnionPayDao.queryUmsOrderInfo(uuid, callback);
			}else{
				callback.onNetError("请检查网络连接");
			}
		}catch (ContextNullException e){
			e.printStackTrace();
			Bundle bd = new Bundle();
			bd.putString("message","未登录");
			callback.fail(bd);
		}

	}
}
