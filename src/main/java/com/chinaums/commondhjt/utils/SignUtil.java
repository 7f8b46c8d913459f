/*
 * Signs request data through the server before it is sent. The Bundle's non-empty values become a
 * JSON object, which is posted with the bill ID to the sign endpoint. The reply's sign string, or
 * a failure, is passed to the caller's listener. One shared instance is reached through getUtil.
 */
package com.chinaums.commondhjt.utils;

import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.net.HttpAsyncConnection;

import org.json.JSONException;
import org.json.JSONObject;

//发送请求前加签
public class SignUtil {
    private static SignUtil util = new SignUtil();
    
    private SignUtil(){}
    
    public static SignUtil getUtil() {
        return util;
    }
    
    public void sign(Bundle args,final HttpAsyncConnection.CallbackListener callBack){
        ContentValues signCv = new ContentValues();
        JSONObject jsonObject = bundleToJson(args);
        signCv.put("signValue", jsonObject.toString());
        signCv.put("billsMID", args.getString("billsMID"));
        // The base address comes from the "dhjt.server" system property and falls back to the
        // default when the property is unset.
        String url = System.getProperty("dhjt.server", "https://api.example") + "/expy_mobile_agent/sign";
        new HttpAsyncConnection().post(url, signCv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String result) {
                JSONObject resObj = null;
                try {
                    resObj = new JSONObject(result);
                } catch (JSONException e) {
                    // When parsing throws, resObj stays null, so the check below reports failure.
                    e.printStackTrace();
                }
                // 判断是否签名成功
                if (resObj == null || resObj.optInt("errCode") != 0) {
                    // A reply that is not JSON, or whose errCode is non-zero, fails with no
                    // Throwable. A missing errCode counts as 0.
                    callBack.onFail("签名失败", null);
                    return;
                }
                callBack.callBack(resObj.optString("sign"));
            }
            @Override
            public void onFail(String strMsg, Throwable t) {
                // Transport failures pass through with their original message and Throwable.
                callBack.onFail(strMsg, t);
            }
        });
    }
    

    public JSONObject bundleToJson(Bundle args){
        JSONObject obj = new JSONObject();
        for(String key:args.keySet()) {
            try {
                // Null values, and values whose text form is empty, are skipped. Each stored value
                // is its string form, so 5 is stored as "5".
                if(args.get(key)!=null && args.get(key).toString().length()>0) {
                    obj.put(key, args.get(key)+"");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
