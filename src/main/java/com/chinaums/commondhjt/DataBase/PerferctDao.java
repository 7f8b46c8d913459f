/*
 * Stores and looks up payment records in one SQLite table, using the getDB and _tableName that
 * BaseDao provides, with rows identified by shopid plus seqno. updateItemInfo is the main write
 * path. It asks queryDataExists whether the row exists, then either writes one response column
 * through saveData and the status through updateItemStatus, or inserts a full row. The read
 * methods filter by shopid together with seqno, voucherId or a set of status codes, and copy each
 * cursor row into a TradeInfo. The status numbers and the DATA_* strings are shared by the writers
 * and the query filters, so a change to one must be matched in the other.
 */
package com.chinaums.commondhjt.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.utils.TextUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库操作类
 */
public class PerferctDao extends BaseDao {
	/**
	 * These are the values written to the status column. The QueryType branches of queryAllTrade
	 * and queryAllUploadFail select rows by these numbers, so renumbering one changes which rows
	 * each query returns.
	 */
	public static final int STATUS_QUERY = 0;  // 查询
	public static final int STATUS_PAY_UNKNOW = 1;  // 支付状态未知
	public static final int STATUS_PAY_OK = 2;  // 支付成功
	public static final int STATUS_PAY_FAIL = 3;  // 支付失败
	public static final int STATUS_SEND_OK = 4;  // 上送成功
	public static final int STATUS_CANCEL_OK = 5;  // 撤销成功
	public static final int STATUS_CANCEL_FAIL = 6;  // 回滚失败
	public static final int STATUS_CANCEL_SEND_FAIL = 7;  // 回滚上送失败
	public static final int STATUS_CANCEL_UNKNOW = 8;  // 撤消状态未知
	/**
	 * These strings are used directly as column names for the raw response text of each stage,
	 * both when writing ContentValues and when looking up cursor columns.
	 */
	public static final String DATA_QUERY = "querydata";  // 查询数据
	public static final String DATA_PAY = "paydata";  // 支付数据
	public static final String DATA_SEND = "senddata";  // 上送数据
	public static final String DATA_CANCEL = "canceldata";  // 撤消数据
	public static final String DATA_CANCEL_SEND = "cancelsenddata";  // 撤消上送数据
	/**
	 * Picks which of the five data columns a write targets; getTypeStr turns each constant into
	 * the column-name string of the same name.
	 */
	public static enum DataType{
		
		DATA_QUERY,
		DATA_PAY,
		DATA_SEND,
		DATA_CANCEL,
		DATA_CANCEL_SEND
	}
	/**
	 * A null type passes every check and yields an empty string.
	 */
	private String getTypeStr(DataType type){
		if(type == DataType.DATA_CANCEL)
			return DATA_CANCEL;
		if(type == DataType.DATA_CANCEL_SEND)
			return DATA_CANCEL_SEND;
		if(type == DataType.DATA_PAY)
			return DATA_PAY;
		if(type == DataType.DATA_QUERY)
			return DATA_QUERY;
		if(type == DataType.DATA_SEND)
			return DATA_SEND;
		return "";
	}

	/**
	 * 查询交易记录的类型
	 */
	public enum QueryType {

		/**
		 * Each constant selects one branch in queryAllTrade; ALL adds no status condition to the
		 * shopid/itemid filter.
		 */
		ALL,	// 全部
		PAYED,	// 上送成功、回滚失败、撤销状态未知的
		PAY_UNKNOW,	//支付状态未知的
		CANCELED, //撤销成功的
		UPLOAD_FAIL,	//需要补发的请求: 1)已支付成功未上送 2)回滚上送失败
		CANCEL_UNKOW	//回滚状态未知
	}

	/**
	 * 构造函数
	 * 
	 * @param cx
	 */
	public PerferctDao(Context cx) {
		super(cx);
		// Every query, insert, update and delete below passes _tableName, so it must be set before
		// any other call.
		_tableName = DbHelper.PERFER_TABLE_NAME;
	}

	/**
	 * 功能: 更新订单状态，同时保存查询时的返回记录: 根据senqno确定此条交易记录是否已经存在，如果已经存在，执行的是UPDATE， 否则执行的是insert
	 * 
	 * @param shopId
	 * @param itemId
	 * @param status
	 * @return
	 */
	public boolean updateItemInfo(String shopId, String itemId, String seqno,
			Timestamp timestamp, int status,DataType dataType, String data) {
		// Existence depends on shopid and seqno only, so a second call with the same pair updates
		// the row rather than inserting another one.
		boolean exists = queryDataExists(shopId, itemId, seqno);
		if (exists) {
			// On this path the timestamp argument is not written; for DATA_PAY, saveData may
			// instead set time from the response's dealDate.
			saveData(shopId, itemId,seqno, dataType, data);
			// The return value reflects only the status update, not the data write before it.
			return updateItemStatus(shopId, itemId, seqno, status);
		} else {
			boolean hasSaved = false;
			SQLiteDatabase db = getDB();
			if (db != null) {
				// Every data column starts as an empty string, so stages not yet reached read back
				// as empty text.
				ContentValues values = new ContentValues();
				values.put("shopid", shopId);
				values.put("itemid", itemId);
				values.put("status", status);
				values.put("voucherId", "");
				values.put(DATA_QUERY, "");
				values.put(DATA_PAY, "");
				values.put(DATA_SEND, "");
				values.put(DATA_CANCEL, "");
				values.put(DATA_CANCEL_SEND, "");
				values.put("seqno", seqno);
				// Time stays empty when no timestamp is given; queryAll later deletes such rows,
				// because an empty string sorts before any date.
				values.put("time","");
				if (timestamp != null) {
					String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp);
					values.put("time", str);
				}
				// Replaces the blank placeholder for the one stage being recorded. Unlike
				// saveData, this path does not pull voucherId out of pay data.
				values.put(getTypeStr(dataType), data);
				// SQLiteDatabase.insert returns -1 on error, so hasSaved is true only when a row
				// was added.
				long insert = db.insert(_tableName, null, values);
				if (insert != -1) {
					hasSaved = true;
				}
			}
			return hasSaved;
		}

	}

	/**
	 * 功能: 根据查询类型查询交易流水
	 * 
	 * @param shopid
	 * @param itemid
	 * @param type
	 *            查询类型，见QueryType
	 * @return
	 */
	public ArrayList<TradeInfo> queryAllTrade(String shopid, String itemid,
			QueryType type) {
		ArrayList<TradeInfo> infos;
		if (shopid == null || itemid == null)
			return null;
		SQLiteDatabase db = getDB();
		Cursor query = null;
		// Each branch adds a status set to the shopid/itemid filter. For example, PAYED matches
		// status 8, 4 or 6, and UPLOAD_FAIL matches 2 or 7.
		if (type == QueryType.ALL) {
			query = db
					.query(_tableName, null, "shopid=? and itemid=?",
							new String[] { shopid, itemid }, null, null, null,
							null);
		} else if (type == QueryType.PAYED) {
			query = db
					.query(_tableName,
							null,
                            "shopid=? and itemid=? and (status=? or status=? or status=?)",
							new String[] {shopid,itemid,
									String.valueOf(STATUS_CANCEL_UNKNOW),
									String.valueOf(STATUS_SEND_OK),
									String.valueOf(STATUS_CANCEL_FAIL) }, null,
							null, null, null);
		} else if (type == QueryType.CANCELED) {
			query = db
					.query(_tableName, null, "shopid=? and itemid=? and status=?",
							new String[] {shopid,itemid, String.valueOf(STATUS_CANCEL_OK) }, null,
							null, null, null);
		} else if (type == QueryType.PAY_UNKNOW) {
			query = db
					.query(_tableName,
							null,
							"shopid=? and itemid=? and status=?",
							new String[] { shopid, itemid,String.valueOf(STATUS_PAY_UNKNOW)},
							null, null, null, null);
		} else if (type == QueryType.CANCEL_UNKOW) {
			query = db
					.query(_tableName, null, "shopid=? and itemid=? and status=?",
							new String[] { shopid, itemid,String.valueOf(STATUS_CANCEL_UNKNOW) }, null,
							null, null, null);
		}else if(type == QueryType.UPLOAD_FAIL){
			query = db
					.query(_tableName, 
							null,
							"shopid=? and itemid=? and (status=? or status=?)",
							new String[] { shopid, itemid,
									String.valueOf(STATUS_PAY_OK),
									String.valueOf(STATUS_CANCEL_SEND_FAIL) }, null,
							null, null, null);
		}

		// Each matching row becomes a TradeInfo carrying every stage's data column, in the
		// cursor's order, since no ORDER BY is given.
		infos = new ArrayList<TradeInfo>();
		while (query.moveToNext()) {
			TradeInfo info = new TradeInfo();
			String id = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query
					.getColumnIndex("status"));
			String seqno = query.getString(query.getColumnIndex("seqno"));			
			String querydata = query.getString(query
					.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query
					.getColumnIndex(DATA_SEND));
			String canceldata = query.getString(query
					.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query
					.getColumnIndex(DATA_CANCEL_SEND));
			String paydata = query.getString(query
					.getColumnIndex(DATA_PAY));
			String timeStr = query.getString(query.getColumnIndex("time"));
			String voucherId = query.getString(query.getColumnIndex("voucherId"));
			// An empty time is not copied, so info.time keeps whatever TradeInfo starts with.
			if(!TextUtils.isEmpty(timeStr)){
				info.time = timeStr;
			}
			info.itemId  = id;
			info.voucherId  = voucherId;
			info.status = status;
			info.querydata = querydata;
			info.senddata = senddata;
			info.canceldata = canceldata;
			info. payData = paydata;
			info.cancelsenddata = cancelsenddata;
			info.seqno = seqno;
			
			infos.add(info);
		}
		query.close();
		return infos;
	}
	/**
	 * 功能: 根据seqno查询交易流水
	 * 
	 * @param shopid
	 * @param itemid
	 * @return
	 */
	public TradeInfo queryTradeInfo(String shopid, String itemid,
			String seqno) {
		TradeInfo info;
		// The itemid argument plays no part in the lookup. Only the first row matching shopid and
		// seqno is returned, or null when none matches.
		if (shopid == null || seqno == null)
			return null;
		SQLiteDatabase db = getDB();
		Cursor query = db
				.query(_tableName, 
						null, 
						"shopid=? and seqno=?",
						new String[] {shopid, seqno}, null,
						null, null, null);
		if (query.moveToNext()) {
			info = new TradeInfo();
			String id = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query
					.getColumnIndex("status"));			
			String querydata = query.getString(query
					.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query
					.getColumnIndex(DATA_SEND));
			String canceldata = query.getString(query
					.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query
					.getColumnIndex(DATA_CANCEL_SEND));
			String paydata = query.getString(query
					.getColumnIndex(DATA_PAY));
			String timeStr = query.getString(query.getColumnIndex("time"));
			String voucherId = query.getString(query.getColumnIndex("voucherId"));
			if(!TextUtils.isEmpty(timeStr)){
				info.time = timeStr;
			}
			info.itemId  = id;
			info.voucherId  = voucherId;
			info.status = status;
			info.querydata = querydata;
			info.senddata = senddata;
			info.canceldata = canceldata;
			info. payData = paydata;
			info.seqno = seqno;
			info.cancelsenddata = cancelsenddata;
		}else{
			info = null;
		}
		query.close();
		return info;
	}
	/**
	 * 功能: 查询交易记录是否已经存在
	 * 
	 * @param shopid
	 * @param itemid
	 * @param seqno
	 * @return true表示已经存在，false表示不存在 
	 */
	private boolean queryDataExists(String shopid, String itemid,
			String seqno) {
		boolean hasSaved = false;
		SQLiteDatabase db = getDB();
		Cursor query = null;
		// When getDB returns null, no query runs and false is returned, which sends updateItemInfo
		// down its insert path.
		if (db != null) {
			query = db.query(_tableName, null, "shopid=? and seqno=?",
					new String[] { shopid,seqno }, null, null, null, null);
		}
		if(query != null)
		 hasSaved = query.moveToNext();
		if(query != null)
			 query.close();
		return hasSaved;
	}
	/**
	 * 功能: 保存交易返回的消息到已存在的交易流水
	 * 
	 * @param shopId
	 * @param itemId
	 * @param seqno
	 * @param data
	 */
	public void saveData(String shopId, String itemId,String seqno,
			DataType dataType, String data)  {
		SQLiteDatabase db = getDB();
		if (db != null) {
			ContentValues cv = new ContentValues();
			cv.put(getTypeStr(dataType), data);
			// For pay data, the response is parsed as JSON whose result field holds a nested JSON
			// string. Its voucherNo and dealDate are copied into voucherId and time, which is what
			// lets queryTradeInfoByVoucherId and queryAll find the row later.
			if(DataType.DATA_PAY == dataType){
				try {
					JSONObject json = new JSONObject(data);
					String result = json.getString("result");
					if(result != null && result.length() >0){
						JSONObject resultObject = new JSONObject(result);
						String voucherid = resultObject.getString("voucherNo");
						cv.put("voucherId", voucherid);
						// optString gives an empty string when dealDate is absent, and that empty
						// time makes the row a target of queryAll's purge.
						cv.put("time", resultObject.optString("dealDate"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Updates every row with this shopid and seqno; itemId is not part of the match.
			db.update(_tableName, cv,
					"shopid=? and seqno=?",
					new String[] { shopId,seqno });
		}
		
	}

	/**
	 * Sets only the status column for rows matching shopid and seqno, and returns false only when
	 * getDB gives null.
	 */
	public boolean updateItemStatus(String shopId, String itemId,
			String seqno, int status){
		boolean hasSaved = false;
		SQLiteDatabase db = getDB();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			long rows = db.update(_tableName, values, "shopid=? and seqno=?",
					new String[]{shopId, seqno});
			if (rows != -1) {
				hasSaved = true;
			}
		}
		return hasSaved;
	}

	/**
	 * Returns the senddata column of the first row matching shopid and seqno, or null when there
	 * is none; itemId is not used in the match.
	 */
	public String queryUploadFail(String shopId, String itemId,
			String seqno) {
		SQLiteDatabase db = getDB();
		Cursor query = db.query(_tableName, null,
				"shopid=? and seqno=?", new String[] { shopId, seqno }, null,
				null, null);
		TradeInfo info = null;
		String res = null;
		if (query.moveToNext()) {
			info = new TradeInfo();
			String itemid = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query.getColumnIndex("status"));
			String querydata = query.getString(query.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query.getColumnIndex(DATA_SEND));
			String canceldata = query
					.getString(query.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query.getColumnIndex(DATA_CANCEL_SEND));
			String timeStr = query.getString(query.getColumnIndex("time"));
			if (!TextUtils.isEmpty(timeStr)) {
				info.time = timeStr;
			}
			info.itemId = itemid;
			info.status = status;
			info.querydata = querydata;
			info.senddata = senddata;
			info.canceldata = canceldata;
			info.cancelsenddata = cancelsenddata;
			info.seqno = seqno;
			res = info.senddata;
		}
		query.close();
		return res;
	}

	/**
	 * Collects the seqno of every row under this shopid with status 2 or 7. This is the same
	 * status set as QueryType.UPLOAD_FAIL, but across all itemids.
	 */
	public ArrayList<String> queryAllUploadFail(String shopId) {
		SQLiteDatabase db = getDB();
		Cursor query = db.query(_tableName, null, "shopid=? and (status=? or status=?)",
				new String[]{shopId,String.valueOf(STATUS_PAY_OK),String.valueOf(STATUS_CANCEL_SEND_FAIL)}, null, null, null);
		ArrayList<String> infos = new ArrayList<String>();
		while (query.moveToNext()) {
			TradeInfo info = new TradeInfo();
			String itemid = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query.getColumnIndex("status"));
			String querydata = query.getString(query.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query.getColumnIndex(DATA_SEND));
			String canceldata = query
					.getString(query.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query.getColumnIndex(DATA_CANCEL_SEND));
			String timeStr = query.getString(query.getColumnIndex("time"));
			String seqno = query.getString(query.getColumnIndex("seqno"));
			if (!TextUtils.isEmpty(timeStr)) {
				info.time = timeStr;
			}
			info.itemId = itemid;
			info.status = status;
			info.querydata = querydata;
			info.senddata = senddata;
			info.canceldata = canceldata;
			info.cancelsenddata = cancelsenddata;
			info.seqno = seqno;
			infos.add(info.seqno);
		}
		query.close();
		return infos;
	}

	/**
	 * Formats as yyyy-MM-dd so it compares as a string prefix against the yyyy-MM-dd HH:mm:ss
	 * values in the time column.
	 */
	private String getCurrentDay(){
		return new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
	}
	/**
	 * This is the upper bound for queryAll. A full timestamp on the next day sorts after the bare
	 * date, so in practice only today's timestamps fall inside the BETWEEN range.
	 */
	private String getNextDay(){
		Calendar cd = Calendar.getInstance();
		cd.add(Calendar.DATE, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(cd.getTimeInMillis());
	}

	public ArrayList<TradeInfo> queryAll(String shopId){
		SQLiteDatabase db = getDB();
		// Purges older rows before reading, so after this call the table keeps only rows from
		// today onward. A timestamp from today sorts after the bare date and survives, while an
		// empty time sorts before it and is deleted.
		db.execSQL("delete from " + _tableName + " where time<'" + getCurrentDay() +"'");
		// status!=0 leaves out rows still at the query stage. Results come newest first by the
		// string order of time, which matches chronological order for the fixed-width format.
		Cursor query = db.query(_tableName, null, "shopid=? and status!=0 and time between ? and ? order by time desc",
				new String[]{shopId,getCurrentDay(),getNextDay()}, null, null, null);
		ArrayList<TradeInfo> infos = new ArrayList<TradeInfo>();

		while (query.moveToNext()) {
			TradeInfo info = new TradeInfo();
			String itemid = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query.getColumnIndex("status"));
			String querydata = query.getString(query.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query.getColumnIndex(DATA_SEND));
			String canceldata = query
					.getString(query.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query.getColumnIndex(DATA_CANCEL_SEND));
			String timeStr = query.getString(query.getColumnIndex("time"));
			String seqno = query.getString(query.getColumnIndex("seqno"));
			String voucherId = query.getString(query.getColumnIndex("voucherId"));
			if (!TextUtils.isEmpty(timeStr)) {
				info.time = timeStr;
			}
			info.itemId = itemid;
			info.status = status;
			info.querydata = querydata;
			info.senddata = senddata;
			info.canceldata = canceldata;
			info.cancelsenddata = cancelsenddata;
			info.seqno = seqno;
			info.voucherId = voucherId;
			infos.add(info);
		}
		query.close();
		return infos;
	}


	/**
	 * Deletes rows for every shop, not just one shopid.
	 */
	public void cleanAll(){
		SQLiteDatabase db = getDB();
		db.execSQL("delete from " + _tableName);
	}

	/**
	 * employeeID is matched against the shopid column. voucherId is filled only when saveData
	 * parsed a pay response, so rows without one cannot be found here. Unlike the other single-row
	 * reads, this one also fills payData.
	 */
	public TradeInfo queryTradeInfoByVoucherId(String employeeID, String queryId) {
		SQLiteDatabase db = getDB();
		Cursor query = db.query(_tableName, null, "shopid=? and voucherId=?",
				new String[]{employeeID,queryId}, null, null, null);
		TradeInfo info = null;
		if (query.moveToNext()) {
			info = new TradeInfo();
			String itemid = query.getString(query.getColumnIndex("itemid"));
			int status = query.getInt(query.getColumnIndex("status"));
			String querydata = query.getString(query.getColumnIndex(DATA_QUERY));
			String senddata = query.getString(query.getColumnIndex(DATA_SEND));
			String canceldata = query
					.getString(query.getColumnIndex(DATA_CANCEL));
			String cancelsenddata = query.getString(query.getColumnIndex(DATA_CANCEL_SEND));
			String timeStr = query.getString(query.getColumnIndex("time"));
			String seqno = query.getString(query.getColumnIndex("seqno"));
			String voucherId = query.getString(query.getColumnIndex("voucherId"));
			if (!TextUtils.isEmpty(timeStr)) {
				info.time = timeStr;
			}
			info.itemId = itemid;
			info.status = status;
			info.querydata = querydata;
			info.payData = query.getString(query.getColumnIndex(DATA_PAY));
			info.senddata = senddata;
			info.canceldata = canceldata;
			info.cancelsenddata = cancelsenddata;
			info.seqno = seqno;
			info.voucherId = voucherId;
		}
		query.close();
		return info;
	}
}
