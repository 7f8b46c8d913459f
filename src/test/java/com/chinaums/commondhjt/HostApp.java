/*
 * Shared test setup. setUp gives the Robolectric application a granted phone-state permission, a
 * device id, a package versionName and a connected Wi-Fi network, and starts a fresh CodServer
 * whose base url goes into the dhjt.server property. login builds on setUp with init and loginSZ,
 * and query and pay drive a waybill through the manager to an uploaded payment. await and idle
 * pump the main looper so that callbacks posted there run while background work goes on.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.service.DHJTManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cardplugin.CardPlugin;
import codserver.CodServer;

/**
 * The host courier app's part, for the tests and the example: a phone with READ_PHONE_STATE, a
 * device id and a connected network, an installed app with a versionName, and the server
 * stand-in on 127.0.0.1 that the dhjt.server setting points at.
 */
public class HostApp {
    /**
     * Static so that helpers and tests can read its recorded requests; every setUp replaces it.
     */
    public static CodServer server;

    /** Starts a fresh server stand-in and plugin memory, then readies the phone and the app. */
    public static Application setUp() throws IOException {
        // The previous server is stopped before a new one starts, so requests of different tests
        // never mix.
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system pick a free port; baseUrl then reports the chosen one.
        server = CodServer.start(0);
        System.setProperty("dhjt.server", server.baseUrl());
        // Clears the plugin's memory, so the voucher numbers and merchant orders of earlier tests
        // are forgotten.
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
        // The condition is checked before each pass, so one that is already true returns without
        // idling.
        while (!done.call() && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, where callbacks posted from other threads
            // are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to progress between passes.
            Thread.sleep(5);
        }
        // Evaluated once more after the loop, so a condition met on the last pass still passes,
        // while a timeout fails with a message.
        assertTrue("no answer in time", done.call());
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Unlike await this always runs for the full time; tests use it to show that nothing more
        // arrives.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** setUp, init, then loginSZ with the given account; returns the answer ("ok:…" or "fail:…"). */
    public static String login(String account, String password) throws Exception {
        Application app = setUp();
        // init gets a throwaway collector; only the login's answer is returned.
        DHJTManager.getInstance().init(app, new Answers());
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("password", password);
        Answers answer = new Answers();
        DHJTManager.getInstance().loginSZ(cv, answer);
        return answer.next();
    }

    /** Logs in the courier zhangwei01, as every test of a logged-in call does first. */
    public static void login() throws Exception {
        // Asserting here stops a test at once if the login fails.
        assertTrue(login("zhangwei01", "zw123456").startsWith("ok:"));
    }

    /**
     * Wraps a waybill number in the ContentValues form that query takes.
     */
    public static ContentValues item(String itemid) {
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        return cv;
    }

    /** The host's own query of a waybill; returns the reply (which carries the seqno). */
    public static String query(String itemid) throws Exception {
        Answers answer = new Answers();
        DHJTManager.getInstance().query(item(itemid), answer);
        // A reply that does not start with "{" fails the assertion with the reply as its message.
        String reply = Answers.ok(answer.next());
        assertTrue(reply, reply.startsWith("{"));
        return reply;
    }

    /**
     * Queries the waybill and pays it through payOrder (1 cash, 2 card, ...); waits for the
     * sign-for upload (status 4). Returns the plugin's answer (empty for cash) plus the seqno.
     */
    public static Bundle pay(String itemid, int payType) throws Exception {
        DHJTManager dm = DHJTManager.getInstance();
        // The PayParam is built from the query reply, so it carries that query's seqno.
        PayParam pp = PayParam.createPayParam(query(itemid));
        pp.payType = payType;
        Answers answers = new Answers();
        dm.payOrder(pp, answers);
        // Any "fail:" or "net" answer ends the wait early instead of running out the ten seconds.
        Callable<Boolean> failed = () -> answers.stream().anyMatch(a -> a.startsWith("fail:") || a.equals("net"));
        // Status 4 is reached after the sign-for upload succeeds.
        await(() -> failed.call() || dm.queryTradeInfoWithSeqno(pp.seqno).status == 4);
        // On failure the message lists all answers received.
        assertFalse(answers.toString(), failed.call());
        Bundle paid = new Bundle();
        // Cash (1) has no plugin answer to check or return, so only other types assert the
        // six-digit voucher and take its bundle.
        if (payType != 1) {
            assertTrue(answers.get(0), answers.get(0).matches("paid:\\d{6}"));
            paid = answers.bundle(0);
        }
        // For cash the returned bundle holds only this seqno.
        paid.putString("seqno", pp.seqno);
        return paid;
    }

    public static Map<String, String> lastRequest() {
        List<Map<String, String>> all = server.requests();
        // Throws if the server has received no request yet.
        return all.get(all.size() - 1);
    }
}
