/*
 * Base class for the table DAOs: keeps a context and a table name that subclasses set, and returns
 * the shared writable database from DbHelper, or null if opening it throws.
 */
package com.chinaums.commondhjt.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {
    public Context mCtx;
    public String _tableName;

    public BaseDao(Context ctx) {
        mCtx = ctx;
    }


    public SQLiteDatabase getDB() {
        try {
            return DbHelper.getHelper().getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
