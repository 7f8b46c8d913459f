package com.chinaums.commondhjt.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.utils.TextUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of perfer_table. Updates and single lookups match on shopid plus seqno only; the itemId
 * arguments take no part in those matches.
 */
public class PerferctDao extends BaseDao {
    /**
     * Stored in the status column. PAYED groups 4, 6 and 8, UPLOAD_FAIL groups 2 and 7, and
     * queryAll skips 0.
     */
    public static final int STATUS_QUERY = 0;
    public static final int STATUS_PAY_UNKNOW = 1;
    public static final int STATUS_PAY_OK = 2;
    public static final int STATUS_PAY_FAIL = 3;
    public static final int STATUS_SEND_OK = 4;
    public static final int STATUS_CANCEL_OK = 5;
    public static final int STATUS_CANCEL_FAIL = 6;
    public static final int STATUS_CANCEL_SEND_FAIL = 7;
    public static final int STATUS_CANCEL_UNKNOW = 8;

    /**
     * Column names; getTypeStr maps each DataType to one of them.
     */
    public static final String DATA_QUERY = "querydata";
    public static final String DATA_PAY = "paydata";
    public static final String DATA_SEND = "senddata";
    public static final String DATA_CANCEL = "canceldata";
    public static final String DATA_CANCEL_SEND = "cancelsenddata";

    public enum DataType {DATA_QUERY, DATA_PAY, DATA_SEND, DATA_CANCEL, DATA_CANCEL_SEND}


    public PerferctDao(Context ctx) {
        super(ctx);
        _tableName = "perfer_table";
    }


    /**
     * Upsert. If a row with shopId and seqno exists, the payload goes into that type's column,
     * status is set, and the result of the status update is returned; time then changes only
     * through a DATA_PAY payload. Otherwise a row is inserted with every payload column empty
     * except the one for type. Returns false when the database cannot be opened or the insert
     * fails.
     */
    public boolean updateItemInfo(String shopId, String itemId, String seqno,
                                  Timestamp time, int status, DataType type, String array) {
        boolean issave = false;
        boolean isExisit = queryDataExists(shopId, itemId, seqno);
        if (isExisit) {
            saveData(shopId, itemId, seqno, type, array);
            return updateItemStatus(shopId, itemId, seqno, status);
        }

        SQLiteDatabase db = getDB();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("shopid", shopId);
            values.put("itemid", itemId);
            values.put("status", status);
            values.put("voucherId", "");//初始时候没有，只有支付完成后才有
            values.put(DATA_QUERY, "");
            values.put(DATA_PAY, "");
            values.put(DATA_SEND, "");
            values.put(DATA_CANCEL, "");
            values.put(DATA_CANCEL_SEND, "");
            values.put("seqno", seqno);

            // An empty time sorts before any date, so queryAll deletes such a row on its next run
            // unless a pay payload has filled in dealDate.
            values.put("time", "");
            if (time != null) {
                // Must match getCurrentDay so the text comparisons in queryAll hold. A value "D
                // 09:30:00" lies between "D" and the next day's "yyyy-MM-dd", because a longer
                // string with the same prefix sorts after the prefix.
                DateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                values.put("time", format.format(time));
            }

            // Replaces the empty default set above for the chosen column.
            values.put(getTypeStr(type), array);
            // 返回新插入行号，如果返回-1,表示插入失败
            long result = db.insert(_tableName, null, values);
            if (result != -1) {
                issave = true;
            }
        }
        return issave;
    }


    /**
     * Maps each DataType to the column that holds its JSON payload.
     */
    private String getTypeStr(DataType type) {
        String typeStr = "";
        if (type == DataType.DATA_CANCEL)
            typeStr = DATA_CANCEL;
        else if (type == DataType.DATA_CANCEL_SEND)
            typeStr = DATA_CANCEL_SEND;
        else if (type == DataType.DATA_PAY)
            typeStr = DATA_PAY;
        else if (type == DataType.DATA_QUERY)
            typeStr = DATA_QUERY;
        else if (type == DataType.DATA_SEND)
            typeStr = DATA_SEND;
        return typeStr;
    }

    public enum QueryType {ALL, PAYED, PAY_UNKNOW, CANCELED, UPLOAD_FAIL, CANCEL_UNKOW}

    /**
     * Returns null only when shopid or empID is null, otherwise a list that may be empty. empID is
     * matched against itemid. A status-8 row appears under both PAYED and CANCEL_UNKOW.
     */
    public ArrayList<TradeInfo> queryAllTrade(String shopid, String empID, QueryType type) {
        if (shopid == null || empID == null)
            return null;

        SQLiteDatabase db = getDB();
        Cursor result = null;
        if (type == QueryType.ALL) {
            result = db.query(_tableName, null, "shopid=? and itemid=?",
                    new String[]{shopid, empID}, null, null, null, null);
        } else if (type == QueryType.PAYED) {
            //取消未知、上送成功、取消失败
            result = db.query(_tableName, null, "shopid=? and itemid=? and (status=? or status=? or status=?)",
                    new String[]{shopid, empID, STATUS_CANCEL_UNKNOW + "", STATUS_SEND_OK + "", STATUS_CANCEL_FAIL + ""}, null, null, null, null);
        } else if (type == QueryType.CANCELED) {
            //取消成功
            result = db.query(_tableName, null, "shopid=? and itemid=? and status=?",
                    new String[]{shopid, empID, STATUS_CANCEL_OK + ""}, null, null, null, null);
        } else if (type == QueryType.PAY_UNKNOW) {
            //支付未知
            result = db.query(_tableName, null, "shopid=? and itemid=? and status=?",
                    new String[]{shopid, empID, STATUS_PAY_UNKNOW + ""}, null, null, null, null);
        } else if (type == QueryType.CANCEL_UNKOW) {
            // Cancel unknown, status 8 only.
            result = db.query(_tableName, null, "shopid=? and itemid=? and status=?",
                    new String[]{shopid, empID, STATUS_CANCEL_UNKNOW + ""}, null, null, null, null);
        } else if (type == QueryType.UPLOAD_FAIL) {
            //上送失败
            result = db.query(_tableName, null, "shopid=? and itemid=? and (status=? or status=?)",
                    new String[]{shopid, empID, STATUS_PAY_OK + "", STATUS_CANCEL_SEND_FAIL + ""}, null, null, null, null);
        }

        ArrayList<TradeInfo> listTradeInfo = new ArrayList<TradeInfo>();
        while (result.moveToNext()) {
            TradeInfo info = new TradeInfo();
            String itemId = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String seq = result.getString(result.getColumnIndex("seqno"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String paydata = result.getString(result.getColumnIndex(DATA_PAY));
            String timestamp = result.getString(result.getColumnIndex("time"));
            String voucherId = result.getString(result.getColumnIndex("voucherId"));

            // info.time stays at its default when the column is empty.
            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = itemId;
            info.voucherId = voucherId;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.payData = paydata;
            info.cancelsenddata = cancelsenddata;
            info.seqno = seq;

            listTradeInfo.add(info);
        }
        result.close();
        return listTradeInfo;
    }

    /**
     * Matches on shopid and seqno; itemid is ignored. Returns the first row or null, and null at
     * once when shopid or seqno is null. seqno on the result is the argument, not the column
     * value.
     */
    public TradeInfo queryTradeInfo(String shopid, String itemid, String seqno) {
        if (shopid == null || seqno == null)
            return null;

        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, "shopid=? and seqno=?",
                new String[]{shopid, seqno}, null, null, null, null);
        TradeInfo info = null;
        if (result.moveToNext()) {
            info = new TradeInfo();
            String id = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String paydata = result.getString(result.getColumnIndex(DATA_PAY));
            String timestamp = result.getString(result.getColumnIndex("time"));
            String voucherId = result.getString(result.getColumnIndex("voucherId"));
            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = id;
            info.voucherId = voucherId;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.payData = paydata;
            info.seqno = seqno;
            info.cancelsenddata = cancelsenddata;
        }

        result.close();
        return info;
    }

    @SuppressWarnings("all")
    private boolean queryDataExists(String shopid, String itemid, String seqno) {
        SQLiteDatabase db = getDB();
        Cursor result = null;
        if (db != null) {
            result = db.query(_tableName, null,
                    "shopid=? and seqno=?", new String[]{shopid, seqno},
                    null, null, null, null);
        }

        boolean queryResult = false;
        if (result != null) {
            if (result.moveToNext()) {
                queryResult = true;
            }
            result.close();
        }

        return queryResult;
    }


    @SuppressWarnings("all")
    public void saveData(String shopId, String itemId, String seqno, DataType dataType, String jsonData) {
        SQLiteDatabase db = getDB();
        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put(getTypeStr(dataType), jsonData);
            if (DataType.DATA_PAY == dataType) {
                try {
                    JSONObject object = new JSONObject(jsonData);
                    String result = object.getString("result");
                    if (result != null && result.length() > 0) {
                        JSONObject ob = new JSONObject(result);
                        String voucherid = ob.getString("voucherNo");
                        cv.put("voucherId", voucherid);
                        cv.put("time", ob.optString("dealDate"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            db.update(_tableName, cv, "shopid=? and seqno=?", new String[]{shopId, seqno});
        }
    }

    /**
     * Sets status on the rows with shopId and seqno. Returns false when the database cannot be
     * opened.
     */
    public boolean updateItemStatus(String shopId, String itemId, String seqno,
                                    int status) {
        boolean issave = false;
        SQLiteDatabase db = getDB();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            long result = db.update(_tableName, values,
                    "shopid=? and seqno=?", new String[]{shopId, seqno});
            if (result != -1) {
                issave = true;
            }
        }
        return issave;
    }


    /**
     * senddata of the first row for shopid and seqno, or null when no row matches.
     */
    public String queryUploadFail(String shopid, String itemid, String seqno) {
        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, "shopid=? and seqno=?",
                new String[]{shopid, seqno}, null, null, null);

        TradeInfo info = null;
        if (result.moveToNext()) {
            info = new TradeInfo();
            String seq = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String timestamp = result.getString(result.getColumnIndex("time"));

            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = seq;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.cancelsenddata = cancelsenddata;
            info.seqno = seqno;
        }
        result.close();
        return ((info == null) ? null : info.senddata);
    }

    /**
     * itemids, not seqnos, of the shop's rows awaiting upload: status 2 (paid, not sent) or 7
     * (cancel send failed). An itemid with several such rows appears once per row.
     */
    public ArrayList<String> queryAllUploadFail(String shopId) {
        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, "shopid=? and (status=? or status=?)",
                new String[]{shopId, STATUS_PAY_OK + "", STATUS_CANCEL_SEND_FAIL + ""}, null, null, null);
        TradeInfo info = null;
        ArrayList<String> listTradeInfo = new ArrayList<String>();
        while (result.moveToNext()) {
            info = new TradeInfo();
            String itemid = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String timestamp = result.getString(result.getColumnIndex("time"));
            String seqno = result.getString(result.getColumnIndex("seqno"));

            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = itemid;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.cancelsenddata = cancelsenddata;
            info.seqno = seqno;
            listTradeInfo.add(info.itemId);
        }

        result.close();
        return listTradeInfo;
    }


    /**
     * Lower bound for today's rows, as "yyyy-MM-dd" text.
     */
    private String getCurrentDay() {
        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        String day = formater.format(System.currentTimeMillis());
        return day;
    }

    /**
     * Calendar.add rolls over month and year ends. The result is the upper bound of queryAll's
     * BETWEEN.
     */
    private String getNextDay() {
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cd.getTimeInMillis());
    }

    //清除非当日数据
    public ArrayList<TradeInfo> queryAll(String shopId) {
        SQLiteDatabase db = getDB();
        // Runs before the select and clears rows of every shop, not just shopId, whose time text
        // sorts before today, including empty times. The list below therefore holds only today's
        // rows.
        db.execSQL("delete from " + _tableName + " where time<'" + getCurrentDay() + "'");
        // The ORDER BY rides inside the selection string; also passing an orderBy argument would
        // give two ORDER BY clauses. Status 0 (query only) rows are left out, and the newest come
        // first.
        Cursor result = db.query(_tableName, null, "shopid=? and status!=0 and time between ? and ? order by time desc",
                new String[]{shopId, getCurrentDay(), getNextDay()}, null, null, null, null);
        ArrayList<TradeInfo> listTradeInfo = new ArrayList<TradeInfo>();
        while (result.moveToNext()) {
            TradeInfo info = new TradeInfo();
            String itemid = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String timestamp = result.getString(result.getColumnIndex("time"));
            String seqno = result.getString(result.getColumnIndex("seqno"));
            String voucherId = result.getString(result.getColumnIndex("voucherId"));

            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = itemid;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.cancelsenddata = cancelsenddata;
            info.seqno = seqno;
            info.voucherId = voucherId;
            listTradeInfo.add(info);
        }

        result.close();
        return listTradeInfo;
    }

    /**
     * Deletes every row for every shop.
     */
    public void cleanAll() {
        SQLiteDatabase db = getDB();
        db.execSQL("delete from " + _tableName);
    }

    /**
     * employeeID is matched against shopid. voucherId is "" until a pay payload sets it, so a
     * queryId of "" matches any unpaid row, and the first one is returned.
     */
    public TradeInfo queryTradeInfoByVoucherId(String employeeID, String queryId) {
        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, "shopid=? and voucherId=?",
                new String[]{employeeID, queryId}, null, null, null);
        TradeInfo info = null;
        if (result.moveToNext()) {
            info = new TradeInfo();
            String itemid = result.getString(result.getColumnIndex("itemid"));
            int status = result.getInt(result.getColumnIndex("status"));
            String querydata = result.getString(result.getColumnIndex(DATA_QUERY));
            String senddata = result.getString(result.getColumnIndex(DATA_SEND));
            String canceldata = result.getString(result.getColumnIndex(DATA_CANCEL));
            String cancelsenddata = result.getString(result.getColumnIndex(DATA_CANCEL_SEND));
            String timestamp = result.getString(result.getColumnIndex("time"));
            String seqno = result.getString(result.getColumnIndex("seqno"));
            String voucherId = result.getString(result.getColumnIndex("voucherId"));

            if (!TextUtils.isEmpty(timestamp)) {
                info.time = timestamp;
            }
            info.itemId = itemid;
            info.status = status;
            info.querydata = querydata;
            info.senddata = senddata;
            info.canceldata = canceldata;
            info.cancelsenddata = cancelsenddata;
            info.seqno = seqno;
            info.voucherId = voucherId;
        }
        result.close();
        return info;
    }
}
