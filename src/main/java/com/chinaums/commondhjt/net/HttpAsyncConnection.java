/*
 * Sends HTTP requests through one shared OkHttp client. get enqueues a bare request and hands
 * either the body or the IOException message to the listener from OkHttp's callback thread. post
 * builds a form body from the non-empty values and adds fixed app and device headers, then the
 * process-wide headers from initHeaders, and last the per-call headers. It runs the call in an
 * AsyncTask whose onPostExecute delivers either the body text or the failure. Any HTTP status that
 * returns a body goes to callBack, and only IOExceptions reach onFail.
 */
package com.chinaums.commondhjt.net;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.NetTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpAsyncConnection {
    public String TAG = HttpAsyncConnection.class.getSimpleName();

    /**
     * This field is static, so the map stored last by initHeaders applies to every later post from
     * any instance. initHeaders keeps the caller's map reference rather than a copy.
     */
    private static Map<String, String> headers;

    private static String Tag = "HttpAsyncConnection";
    /**
     * A single client is built once with the builder defaults and is shared by all instances and
     * calls.
     */
    private static OkHttpClient client;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        client = builder.build();
    }

    public static void initHeaders(Map<String, String> headers) {
        HttpAsyncConnection.headers = headers;
    }

    public interface CallbackListener {
        void callBack(String result);

        void onFail(String msg, Throwable e);
    }
    public void get(String url, final CallbackListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // get sends none of the default or extra headers that post adds.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for any HTTP status, so error pages reach callBack too.
                String string = response.body().string();
                listener.callBack(string);
            }
        });
    }

    /**
     * 以 form 形式请求参数
     *
     * @param url
     * @param data
     * @param listener
     */
    public void post(final String url, final ContentValues data, final CallbackListener listener){
        post(url, data, listener, null);
    }
    /**
     * 以 form 形式请求参数
     *
     * @param url
     * @param data
     * @param listener
     * @param header
     */

    public void post(final String url, final ContentValues data, final CallbackListener listener, ContentValues header) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // When data is null, no body is set and the request keeps OkHttp's default GET method.
        if (data != null) {
            FormBody.Builder fb = new FormBody.Builder();

            for (String key : data.keySet()) {
                // Null and empty values are skipped. For example, {a:"1", b:""} sends only a=1.
                if (data.get(key) != null && data.get(key).toString().length() > 0) {
                    fb.add(key, data.get(key).toString());
                }
            }
            FormBody build = fb.build();
            builder.post(build);
            MyLog.e("request_params", data.toString());
        }

        builder.addHeader("accept", "*/*");
        // header() replaces any earlier value with the same name, while addHeader on the line
        // above appends.
        builder.header("connection", "Keep-Alive");
        builder.header("Accept-Encoding", "gzip,deflate,sdch");
        builder.header("User-Agent", "DHJTAndroidApp/" + ServerParams._version);
        try {
            // The app name is URL-encoded so that non-ASCII names fit in a header value. A null
            // name sends the literal fallback instead.
            builder.header("App-Name",DHJTManager.getInstance().getAppname() == null ? "DhjtPlugin" : URLEncoder.encode(DHJTManager.getInstance().getAppname(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.header("App-Version",DHJTManager.getInstance().getAppVersion());
        builder.header("Os-Name","Android");
        builder.header("Secret-Id", "Android");
        builder.header("Os-Version", Build.VERSION.RELEASE);
        builder.header("Bundle-Id",DHJTManager.getInstance().getContext().getPackageName());
        builder.header("Plugin-Version","4.1.0");
        try {
            builder.header("Plugin-Name",URLEncoder.encode("DhjtPlugin","utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.header("Device-Model",Build.MODEL);
        builder.header("Device-SN", ServerParams.IMEI);
        // Headers are applied in a fixed order: defaults first, then the global map, then the
        // per-call values. Because header() replaces, a per-call header overrides a global one
        // with the same name, and a global one overrides the defaults.
        if (headers != null){
            for (String key: headers.keySet()){
                builder.header(key, headers.get(key));
            }
        }
        if (header != null){
            for (String key: header.keySet()){
                builder.header(key, header.getAsString(key));
            }
        }
        Call call = client.newCall(builder.build());
        // The blocking execute runs in doInBackground, off the main thread. onPostExecute then
        // runs on the main thread, so listener code there can touch the UI.
        new AsyncTask<Call, Intent, Object>() {
            @Override
            protected Object doInBackground(Call... params) {
                try {
                    Response resp = params[0].execute();
                    // The Accept-Encoding set above turns off OkHttp's transparent decompression.
                    return "gzip".equalsIgnoreCase(resp.header("Content-Encoding"))
                            ? new String(NetTool.readInputStream(new GZIPInputStream(resp.body().byteStream())), "UTF-8")
                            : resp.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception is returned as the result, so onPostExecute can recognise a
                    // failure by its type.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object res) {
                // A null listener silently drops both outcomes.
                if (res instanceof String) {
                    String resStr = (String) res;
                    MyLog.d(Tag,resStr);
                    if (listener != null) {
                        listener.callBack(resStr);
                    }
                } else if (res instanceof Exception) {
                    Exception e = (Exception) res;
                    if (listener != null) {
                        listener.onFail(e.getMessage(), e);
                    }
                }
            }
        }.execute(call);
    }
}
