/*
 * Stores, per shop, the problem recorded against each item, keyed by the pair of shopid and
 * itemid. Reads turn the status column into the Status enum. The stored code is resolved through
 * ProblemDao, and an empty ProblemType stands in when the code is not in the catalogue. update
 * writes a row, replacing the existing one for the same shopid and itemid or inserting a new one.
 */
package com.chinaums.commondhjt.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;

import java.util.ArrayList;

public class ProblemHistroyDao extends BaseDao{

    public ProblemHistroyDao(Context ctx) {
        super(ctx);
        _tableName = DbHelper.PROBLEM_HISTORY_TABLE;
    }

    public ArrayList<ProblemHistroy> queryAll(String shopId) {
        Cursor result = getDB().query(_tableName, null, "shopid=?", new String[]{shopId}, null, null, null, null);
        ArrayList<ProblemHistroy> list = new ArrayList<ProblemHistroy>();
        while(result.moveToNext()){
            ProblemHistroy his = new ProblemHistroy();
            his.itemid = result.getString(result.getColumnIndex("itemid"));
            // Only 0 maps to UN_SENDED; any other stored value, such as 1 or 2, reads back as
            // SENDED.
            his.status = result.getInt(result.getColumnIndex("status")) == 0 ? Status.UN_SENDED : Status.SENDED;
            his.memo = result.getString(result.getColumnIndex("memo"));
            // A new ProblemDao and a new catalogue query are made for every history row.
            his.type = (new ProblemDao(mCtx)).getTypeWithCode(result.getString(result.getColumnIndex("code")));
            if(his.type == null){
                his.type = new ProblemType();
            }
            list.add(his);
        }
        result.close();
        return list;
    }

    /**
     * Returns the first matching row, or null when the shop has no row for this item.
     */
    public ProblemHistroy query(String shopId,String itemid) {
        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, "shopid=? and itemid=?", new String[]{shopId,itemid}, null, null, null, null);
        ProblemHistroy his = null;
        while(result.moveToNext()){
            his = new ProblemHistroy();
            his.itemid = result.getString(result.getColumnIndex("itemid"));
            his.status = result.getInt(result.getColumnIndex("status")) == 0 ? Status.UN_SENDED : Status.SENDED;
            his.memo = result.getString(result.getColumnIndex("memo"));
            his.type = (new ProblemDao(mCtx)).getTypeWithCode(result.getString(result.getColumnIndex("code")));
            if(his.type == null){
                his.type = new ProblemType();
            }
            break;
        }
        result.close();
        return his;
    }

    public void clean(String shopid) {
        getDB().delete(_tableName, "shopid=?", new String[]{shopid});
    }

    public enum Status{
        SENDED,UN_SENDED
    }

    /**
     * Performs an upsert. It first checks for a row with the same shopid and itemid, updating it
     * if found and inserting otherwise. For example, SENDED is written as "1", and reading it back
     * gives 1, which maps to SENDED again. his.type must not be null, because its code is read
     * here.
     */
    public void update(String shopid,ProblemHistroy his) {
        ContentValues cv = new ContentValues();
        cv.put("shopid", shopid);
        cv.put("itemid", his.itemid);
        cv.put("status", his.status == Status.SENDED ? "1" : "0");
        cv.put("memo", his.memo);
        cv.put("code", his.type.code);
        if(query(shopid,his.itemid) != null){
            getDB().update(_tableName, cv, "shopid=? and itemid=?", new String[]{shopid,his.itemid});
        }else{
            getDB().insert(_tableName, null, cv);
        }
    }
}
