/*
 * Defines the SQLite database schema: three tables, one for per-item data, a problem-type
 * catalogue, and a per-shop problem history. A single static helper instance is shared by every
 * DAO through getHelper(). Tables are created only when the database file is first made. The
 * version number is what triggers onUpgrade.
 */
package com.chinaums.commondhjt.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.chinaums.commondhjt.service.DHJTManager;

public class DbHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 2;
    public static final String DB_NAME = "shop.db";
    public static final String PERFER_TABLE_NAME = "perfer_table";
    public static final String PROBLEM_TABLE_NAME = "problem_table";
    private static final String CREATE_PERFER_TABLE = "create table "
            + PERFER_TABLE_NAME + "(itemid text,seqno text,voucherId text,shopid text,status int,time timestamp,querydata text,paydata text,senddata text,canceldata text,cancelsenddata text)";

    private static final String CREATE_PROBLEM_TABLE = "create table "
            + PROBLEM_TABLE_NAME + "(version text,type text,code text,info text)";

    public static final String PROBLEM_HISTORY_TABLE = "problem_histroy_table";
    private static final String CREATE_PROBLEM_HISTROY_TABLE = "create table " + PROBLEM_HISTORY_TABLE + "(shopid text,itemid text,status text,memo text,code text)";
    /**
     * Built when the class is first loaded, using whatever context DHJTManager returns at that
     * moment, so that context must already be available before any DAO touches the database.
     */
    private static DbHelper helper = new DbHelper(DHJTManager.getInstance().getContext());

    public static DbHelper getHelper() {
        return helper;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist, so a schema change here does not reach
     * installs that already have the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PERFER_TABLE);
        db.execSQL(CREATE_PROBLEM_TABLE);
        db.execSQL(CREATE_PROBLEM_HISTROY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
