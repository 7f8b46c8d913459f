/*
 * Runs one queued HTTP request over HttpURLConnection and reports the outcome as a string through
 * a shared Handler. get and post only store the method, URL, body and headers in fields and push
 * the instance to HttpAsyncConnectionManager. run then opens the connection, sends the request,
 * passes the body text or an error message to sendMessage, and calls didComplete on the manager.
 * Success bodies and error texts reach the same callBack, so a listener can tell them apart only
 * by content. Because request state lives in fields, each request needs its own instance.
 */
package com.chinaums.commondhjt.net;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chinaums.commondhjt.model.DHJTExcepMessage;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.NetTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpAsyncConnection3 implements Runnable {
    public String TAG = HttpAsyncConnection.class.getSimpleName();

    /**
     * handleMessage acts only on DID_SUCCEED, which is the only code sendMessage sends.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    /**
     * These private codes select the branch that run takes.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;

    private static String Tag = "HttpAsyncConnection";

    private CallbackListener listener;

    private String url;

    private int method;

    private ContentValues data;

    private ContentValues header;

    private String stringData;

    public interface CallbackListener {
        void callBack(String result);
    }


    /**
     * Stores the request in fields, then pushes this instance to the manager. run reads these
     * fields, so they must not change until the request completes.
     */
    public void create(int method, String url, ContentValues data, CallbackListener listener, ContentValues header){
        this.method = method;
        this.url = url;
        this.data = data;
        this.listener = listener;
        this.header = header;
        HttpAsyncConnectionManager.getInstance().push(this);
    }

    /**
     * The string-body variant sets an empty header set, so only the built-in POST headers are
     * sent.
     */
    public void create(int method, String url, String data, CallbackListener listener){
        this.method = method;
        this.url = url;
        this.stringData = data;
        this.listener = listener;
        this.header = new ContentValues();
        HttpAsyncConnectionManager.getInstance().push(this);
    }

    public void get(final String url, final CallbackListener listener) {
        // "" is passed as the body so that the string variant is used. The GET branch never sends
        // a body.
        create(GET, url, "", listener);
    }

    /**
     * 以 form 形式请求参数
     *
     * @param url
     * @param data
     * @param listener
     */
    public void post(final String url, final ContentValues data, final CallbackListener listener) {

        create(POST, url, data, listener, new ContentValues());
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

        create(POST, url, data, listener, header);
    }

    /**
     * The raw string is sent as-is instead of being form-encoded.
     */
    public void post(final String url, final String data, final CallbackListener listener) {
        create(POST, url, data, listener);
    }

    /**
     * One static handler serves every instance. Each message carries its own listener in
     * message.obj, which is how results are routed back to the right caller.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case DID_SUCCEED: {
                    HttpAsyncConnection3.CallbackListener listener = (HttpAsyncConnection3.CallbackListener) message.obj;
                    Bundle data = message.getData();
                    // A null listener or a null bundle drops the result.
                    if (listener != null && data != null) {
                        MyLog.i(Tag, "网络请求返回data------>" + data.toString());
                        String result = data.getString("callbackkey");
                        listener.callBack(result);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void run() {
        URL url = null;
        HttpURLConnection urlConn = null;

        // Connect and read each time out after 15000 ms, that is 15 seconds.
        try {
            url = new URL(this.url);
            urlConn = (HttpURLConnection) url.openConnection();
            //设置超时时间
            urlConn.setConnectTimeout(15000);
            //设置超时时间
            urlConn.setReadTimeout(15000);
        } catch (MalformedURLException e) {
            MyLog.e(TAG, DHJTExcepMessage.MALFORMEDURLEXCEPTION.getMsg());
            sendMessage(DHJTExcepMessage.MALFORMEDURLEXCEPTION.getMsg());
            e.printStackTrace();
        } catch (IOException e) {
            MyLog.e(TAG, DHJTExcepMessage.NETEXCEPTION.getMsg());
            sendMessage(DHJTExcepMessage.NETEXCEPTION.getMsg());
            e.printStackTrace();
        }
        // The failure has already been reported above. The manager is still told the request is
        // complete before run returns.
        if (urlConn == null) {
            HttpAsyncConnectionManager.getInstance().didComplete(this);
            return;
        }
        try {
            String result = null;
            switch (method) {

                case GET:
                    urlConn.setRequestMethod("GET");
                    // GET does not check the response code. For error statuses, getInputStream
                    // throws, and that lands in the IOException handler below.
                    InputStream inputStream = urlConn.getInputStream();
                    //流转换成字符数组。
                    byte[] bytes = NetTool.readInputStream(inputStream);
                    //字符数组转换成字符串
                    result = new String(bytes);
                    //将返回结果发送出去。
                    sendMessage(result);
                    break;
                case POST:
                    urlConn.setRequestMethod("POST");
                    urlConn.setRequestProperty("accept", "*/*");
                    urlConn.setRequestProperty("connection", "Keep-Alive");
                    urlConn.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
                    urlConn.setRequestProperty("User-Agent", "DHJTAndroidApp/"+ServerParams._version);
                    // The custom headers are applied after the defaults, and setRequestProperty
                    // replaces a value, so a custom header with the same name overrides a default.
                    if (header != null) {
                        for (String key : header.keySet()) {
                            urlConn.setRequestProperty(key, header.getAsString(key));
                        }
                    }
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    // A string body takes precedence. Otherwise the form values are joined by
                    // NetTool.parse2String.
                    String postParams = stringData != null ? stringData : NetTool.parse2String(data);//将参数拼接成string
                    byte[] postParamsBytes = postParams.getBytes();//将拼接好的string转换成 字节数组。

                    urlConn.getOutputStream().write(postParamsBytes);
                    int responseCode = urlConn.getResponseCode();
                    MyLog.e(Tag,"responseCode==="+responseCode+"");
                    // Statuses 200 to 399 are read. For example, 204 is accepted, while 404 throws
                    // ConnectException, an IOException that becomes the network-error message
                    // below.
                    if (responseCode > 199 && responseCode < 400) {
                        InputStream is = urlConn.getInputStream();
                        // The Accept-Encoding set above turns off transparent decompression.
                        if ("gzip".equalsIgnoreCase(urlConn.getContentEncoding())) {
                            is = new GZIPInputStream(is);
                        }
                        byte[] bytess = NetTool.readInputStream(is);
                        result = new String(bytess);
                        MyLog.e(Tag, "网络请求后返回参数：" + result);
                        sendMessage(result);
                    } else {

                        throw new ConnectException(DHJTExcepMessage.NETEXCEPTION.getMsg());
                    }
                    break;
                // PUT, DELETE and BITMAP send nothing and post no message, so the listener gets no
                // call, although completion is still reported.
                case PUT:
                    break;
                case DELETE:
                    break;
                case BITMAP:
                    break;
                default:
                    break;
            }
        } catch (ProtocolException e) {
            MyLog.e(TAG,"异常0"+DHJTExcepMessage.PROTOCOLEXCEPTION.getMsg()+";"+e.toString());

            sendMessage(DHJTExcepMessage.PROTOCOLEXCEPTION.getMsg());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.e(TAG,"异常1"+DHJTExcepMessage.NETEXCEPTION.getMsg()+";"+e.toString());
            sendMessage(DHJTExcepMessage.NETEXCEPTION.getMsg());
        }

        // Every caught outcome reaches these lines, so the connection is closed and the manager is
        // notified in each of those cases.
        urlConn.disconnect();
        HttpAsyncConnectionManager.getInstance().didComplete(this);
    }

    private void sendMessage(String result) {
        // Every result, error texts included, goes out as DID_SUCCEED, with the listener taken
        // from this instance.
        Message message = Message.obtain(handler, DID_SUCCEED, listener);
        Bundle data = new Bundle();
        data.putString("callbackkey", result);
        message.setData(data);
        handler.sendMessage(message);
    }
}
