/*
 * Process-wide singleton holding the server address and the logged-in employee's ids, which other
 * classes read and write directly, ClientDao when it saves a login. createUnCheckParams starts
 * every request with an action, a message id and a millisecond reference; createParams first
 * requires an employee id. resetParams reloads the ids from preferences written by the last login,
 * so a restarted app can go on without logging in again.
 */
package com.chinaums.commondhjt.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.SPUtils;

/**
 * 请求服务器所需的公共参数与登录信息
 */
public class ServerParams {
    public static String IMEI;
    public static String _version;

    private static ServerParams mServerParams;

    public String url;
    public boolean _isProd_for_mpos;
    public long _Current;
    public String _employeeID;
    public String _shopID_for_mpos;
    public String _mobileID_for_mpos;
    public String _siteName;

    private ServerParams() {
    }

    public static synchronized ServerParams getInstance() {
        if (mServerParams == null) {
            mServerParams = new ServerParams();
        }
        return mServerParams;
    }

    /**
     * 需要登录信息的请求参数
     * @throws NoShopIdException 尚未登录
     */
    public ContentValues createParams(Context ctx, String action) throws NoShopIdException {
        // Only the employee id is checked; shop and terminal ids may still be empty here.
        if (TextUtils.isEmpty(_employeeID)) {
            throw new NoShopIdException();
        }
        return createUnCheckParams(ctx, action);
    }

    /**
     * 不检查登录信息的请求参数
     */
    public ContentValues createUnCheckParams(Context ctx, String action) {
        ContentValues cv = new ContentValues();
        cv.put("action", action);
        cv.put("id_message", DHJTManager.getInstance().createMessageId());
        // The reference is the current time in milliseconds, so requests built in the same
        // millisecond share it.
        cv.put("id_ref", String.valueOf(System.currentTimeMillis()));
        return cv;
    }

    /**
     * 从最近一次登录保存的信息中恢复参数
     * @return 恢复成功为true
     */
    public boolean resetParams(Context ctx) {
        // SPUtils gives an empty string for a missing key, so a device with no saved login returns
        // false and leaves every field unchanged.
        String employeeID = new SPUtils("DHJTServer", ctx).getString("lastEmployeeID");
        if (TextUtils.isEmpty(employeeID)) {
            return false;
        }
        SPUtils user = new SPUtils(employeeID, ctx);
        if (TextUtils.isEmpty(user.getString("billsMID"))) {
            return false;
        }
        _employeeID = employeeID;
        _shopID_for_mpos = user.getString("billsMID");
        _mobileID_for_mpos = user.getString("billsTID");
        _siteName = user.getString("sitename");
        return true;
    }
}
