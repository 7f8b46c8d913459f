/*
 * Reads and writes the problem-type catalogue table, where each row holds a version, type, code
 * and info. Rows are added one at a time with insert, and clean wipes the whole table.
 * getCurrentVersion reads the version from the first row, which assumes all rows share one
 * version. getTypeWithCode is the lookup that ProblemHistroyDao uses to attach a type to each
 * history row.
 */
package com.chinaums.commondhjt.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chinaums.commondhjt.bean.ProblemType;

import java.util.ArrayList;

public class ProblemDao extends BaseDao{

    public ProblemDao(Context ctx) {
        super(ctx);
        _tableName = DbHelper.PROBLEM_TABLE_NAME;
    }

    public void insert(String version, String type, String code, String info) {
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        cv.put("type", type);
        cv.put("code", code);
        cv.put("info", info);
        getDB().insert(_tableName, null, cv);
    }

    /**
     * Returns the version column of the first row in the query order, or "0.00" if the table is
     * empty; the loop breaks after one row.
     */
    public String getCurrentVersion() {
        SQLiteDatabase db = getDB();
        Cursor result = db.query(_tableName, null, null, null, null, null, null);
        String ver = "0.00";
        while(result.moveToNext()){
            ver = result.getString(result.getColumnIndex("version"));
            break;
        }
        result.close();
        return ver;
    }

    public void clean() {
        getDB().delete(_tableName, null, null);
    }

    public ArrayList<ProblemType> getAllProblem() {
        Cursor result = getDB().query(_tableName, null, null, null, null, null, null);
        ArrayList<ProblemType> list = new ArrayList<ProblemType>();
        while(result.moveToNext()){
            ProblemType type = new ProblemType();
            type.code = result.getString(result.getColumnIndex("code"));
            type.info = result.getString(result.getColumnIndex("info"));
            type.type = result.getString(result.getColumnIndex("type"));
            list.add(type);
        }
        result.close();
        return list;
    }
    
    /**
     * Returns the first row whose code matches, or null if there is none. The code field is copied
     * from the argument rather than read from the cursor.
     */
    public ProblemType getTypeWithCode(String code){
        Cursor result = getDB().query(_tableName, null, "code=?", new String[]{code}, null, null, null);
        ProblemType type = null;
        while(result.moveToNext()){
            type = new ProblemType();
            type.code = code;
            type.type = result.getString(result.getColumnIndex("type"));
            type.info = result.getString(result.getColumnIndex("info"));
            break;
        }
        result.close();
        return type;
    }

    /**
     * Counts rows by running a full-table query and reading the cursor size.
     */
    public int getTotalCount() {
        Cursor result = getDB().query(_tableName, null, null, null, null, null, null);
        int count = result.getCount();
        result.close();
        return count;
    }
}
