package com.chinaums.commondhjt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.service.DHJTManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.concurrent.Callable;

import cardplugin.CardPlugin;
import codserver.CodServer;

/**
 * The host courier app's part, for the tests and the example: a phone with READ_PHONE_STATE, a
 * device id and a connected network, an installed app with a versionName, and the server
 * stand-in on 127.0.0.1 that the dhjt.server setting points at.
 */
public class HostApp {
    public static CodServer server;

    /** Starts a fresh server stand-in and plugin memory, then readies the phone and the app. */
    public static Application setUp() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = CodServer.start(0);
        System.setProperty("dhjt.server", server.baseUrl());
        CardPlugin.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    /** Runs the main looper until done answers true, for at most ten seconds. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer in time", done.call());
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** setUp, init, then loginSZ with the given account; returns the answer ("ok:…" or "fail:…"). */
    public static String login(String account, String password) throws Exception {
        Application app = setUp();
        DHJTManager.getInstance().init(app, new LoggingTimeout() {
            @Override
            public void outTime() {
            }

            @Override
            public void inTime() {
            }
        });
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("password", password);
        final String[] answer = new String[1];
        DHJTManager.getInstance().loginSZ(cv, new ClientCallback() {
            @Override
            public void success(String result) {
                answer[0] = "ok:" + result;
            }

            @Override
            public void fail(String msg) {
                answer[0] = "fail:" + msg;
            }

            @Override
            public void onNetError() {
                answer[0] = "net";
            }
        });
        await(() -> answer[0] != null);
        return answer[0];
    }
}
