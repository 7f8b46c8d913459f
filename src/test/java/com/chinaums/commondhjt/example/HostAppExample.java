/*
 * Walks through one courier's day as a host app would use the library. The steps are setup and
 * init, login with loginSZ, a waybill query, a card payment built from the query's answer, a
 * listing of today's stored trades and the settlement slip. Each callback writes one line into a
 * single-slot mailbox. waitForAnswer blocks until that slot is filled, then prints and empties it,
 * so each call must have answered before the next one is made.
 */
package com.chinaums.commondhjt.example;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.HostApp;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A courier app's use of the library, run under Robolectric against the server stand-in:
 * mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * This slot holds the latest callback text; null means no answer is waiting.
     */
    private final String[] answer = new String[1];

    @Test
    public void courierDay() throws Exception {
        Application app = HostApp.setUp();
        DHJTManager dm = DHJTManager.getInstance();
        dm.setAppname("快递员助手");
        // init answers during the call itself, and its callbacks only print, so nothing is awaited
        // here.
        dm.init(app, new LoggingTimeout() {
            @Override
            public void outTime() {
                System.out.println("init: outTime (login needed)");
            }

            @Override
            public void inTime() {
                System.out.println("init: inTime");
            }
        });

        ContentValues account = new ContentValues();
        account.put("account", "zhangwei01");
        account.put("password", "zw123456");
        dm.loginSZ(account, new ClientCallback() {
            @Override
            public void success(String result) {
                answer("login: " + result);
            }

            @Override
            public void fail(String msg) {
                answer("login failed: " + msg);
            }

            @Override
            public void onNetError() {
                answer("login: no network");
            }
        });
        waitForAnswer();

        ContentValues waybill = new ContentValues();
        waybill.put("itemid", "SD202310000001");
        dm.query(waybill, new QueryCallBack() {
            @Override
            public void onSuccess(String result) {
                answer("waybill: " + result);
            }

            @Override
            public void onFail(String msg) {
                answer("query failed: " + msg);
            }

            @Override
            public void onNetError() {
                answer("query: no network");
            }
        });
        // The reply still carries the "waybill: " prefix added by onSuccess; the prefix is cut off
        // below to leave the server's result.
        String reply = waitForAnswer();

        // createPayParam builds the payment from the query's result text. payType 2 is the card
        // payment, as the message in onPaySuccess states.
        PayParam pp = PayParam.createPayParam(reply.substring("waybill: ".length()));
        pp.payType = 2;
        dm.payOrder(pp, new PayOrderCallBack() {
            @Override
            public void onUploadSuccess(String result) {
                answer("uploaded: " + result);
            }

            @Override
            public void onPaySuccess(Bundle bd) {
                // called for the payment, then again with the upload's answer
                if (bd.getString("voucherNo") != null) {
                    // Amount is given in fen.
                    answer("paid by card, voucher " + bd.getString("voucherNo") + ", amount " + bd.getString("Amount") + " fen");
                }
            }

            @Override
            public void onFail(String msg) {
                answer("payment failed: " + msg);
            }

            @Override
            public void onNetError() {
                answer("payment: no network");
            }
        });
        waitForAnswer();

        // This waits until the first of today's stored trades has status 4, so the list is printed
        // only once the trade has reached that state.
        HostApp.await(() -> dm.queryAllTrade().size() > 0 && dm.queryAllTrade().get(0).status == 4);
        for (TradeInfo info : dm.queryAllTrade()) {
            System.out.println("today's trade: item " + info.itemId + ", voucher " + info.voucherId + ", status " + info.status + ", time " + info.time);
        }

        // printBalance answers only a failure; on success the plugin prints the settlement slip
        dm.printBalance(new SimpleDateFormat("yyyyMMdd").format(new Date()), new DHJTCallBack() {
            @Override
            public void onSuccess(Bundle bundle) {
            }

            @Override
            public void onFail(Bundle bundle) {
                answer("settlement failed: " + bundle.getString("message"));
            }

            @Override
            public void querySuccess(String result) {
            }

            @Override
            public void queryFail(String msg) {
            }

            @Override
            public void onNetError() {
                answer("settlement: no network");
            }
        });
        // Success sends no answer, so there is nothing to wait for; a fixed 2 seconds of idling
        // gives the slip time to print.
        HostApp.idle(2000);
    }

    private void answer(String text) {
        // This overwrites any earlier text that has not yet been taken.
        answer[0] = text;
    }

    private String waitForAnswer() throws Exception {
        // This polls until a callback fills the slot. Clearing it afterwards lets the next wait
        // see only a new answer.
        HostApp.await(() -> answer[0] != null);
        String text = answer[0];
        answer[0] = null;
        System.out.println(text);
        return text;
    }
}
