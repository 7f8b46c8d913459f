package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.view.ReActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 5 and 9: cancel (with the cancel upload and its status rules), returns and refunds. */
@RunWith(RobolectricTestRunner.class)
public class CancelRefundTest {
    private final DHJTManager dm = DHJTManager.getInstance();
    private final List<String> answers = new ArrayList<>();
    private Application app;

    @Test
    public void cancelBySeqnoVoidsTheCardPaymentAndUploadsTheCancel() throws Exception {
        login();
        String seqno = payByCard("SD202310000001");

        dm.cancelTransaction(3, seqno, cancel());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("cancel", answers.get(0));
        assertEquals("uploaded:撤销成功", answers.get(1));
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(seqno));

        Map<String, String> upload = lastRequest();
        assertEquals("cancelsignfor", upload.get("action"));
        assertEquals(seqno, upload.get("seqno"));
        assertEquals("12.50", upload.get("money"));
        assertTrue(query("SD202310000001").contains("\"code\":0"));

        dm.payInQuick(1, "SD202310000006", "23.40", null, pay(), null);
        HostApp.await(() -> answers.size() == 3);
        assertEquals("paid", answers.get(2));
        ContentValues memo = new ContentValues();
        memo.put("reason", "客户拒收");
        final String[] reply = new String[1];
        dm.quickCancelQuery("SD202310000006", memo, new QueryCallBack() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFail(String msg) {
                reply[0] = "fail:" + msg;
            }

            @Override
            public void onNetError() {
                reply[0] = "net";
            }
        });
        HostApp.await(() -> reply[0] != null);
        assertEquals("true", new JSONObject(reply[0]).getString("quicksignfor"));
        assertEquals("quickcancel", lastRequest().get("action"));
        assertEquals("客户拒收", lastRequest().get("reason"));
    }

    @Test
    public void cancelFindsThePaymentByItemOrVoucher() throws Exception {
        login();
        String bySeqno5 = payByCard("SD202310000005");
        String voucher = dm.queryTradeInfoWithSeqno(bySeqno5).voucherId;
        String bySeqno6 = payByCard("SD202310000006");
        String bySeqno7 = payByCard("SD202310000007");

        dm.cancelTransaction(2, voucher, new ContentValues(), cancel());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno5));

        answers.clear();
        dm.cancelTransaction(1, "SD202310000006", cancel());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno6));

        answers.clear();
        dm.cancelTransaction(1, "SD202310000007", new ContentValues(), cancel());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno7));

        // a cancelled record is no longer "paid": not found by item, refused (cancelNOT) by voucher
        answers.clear();
        int sent = HostApp.server.requests().size();
        dm.cancelTransaction(1, "SD202310000006", cancel());
        dm.cancelTransaction(2, voucher, cancel());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("[fail:未查询到记录, not]", answers.toString());
        assertEquals(sent, HostApp.server.requests().size());
    }

    @Test
    public void aFailedCancelUploadLeavesStatus7UntilItIsSentAgain() throws Exception {
        login();
        String seqno = payByCard("SD202310000008");
        final String url = ServerParams.getInstance().url;
        final int[] whilePluginAnswers = new int[1];
        try {
            dm.cancelTransaction(3, seqno, cancel(() -> {
                whilePluginAnswers[0] = status(seqno);
                ServerParams.getInstance().url = url + "-down"; // the server refuses the cancel upload
            }));
            HostApp.await(() -> answers.size() == 2);
        } finally {
            ServerParams.getInstance().url = url;
        }
        assertEquals(PerferctDao.STATUS_CANCEL_UNKNOW, whilePluginAnswers[0]);
        assertEquals("cancel", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("fail:未知的地址"));
        assertEquals(PerferctDao.STATUS_CANCEL_SEND_FAIL, status(seqno));

        dm.artificialSend(seqno, sent());
        HostApp.await(() -> answers.size() == 3);
        assertEquals("sent", answers.get(2));
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(seqno));
        assertEquals("cancelsignfor", lastRequest().get("action"));
        assertEquals(seqno, lastRequest().get("seqno"));
    }

    @Test
    public void aPaidWaybillIsReturnedAndRefundedOnce() throws Exception {
        login();
        String sale = payByCard("SD202310000005");

        dm.returnQuery("SD202310000006", returned());
        HostApp.await(() -> answers.size() == 1);
        assertEquals("fail:运单SD202310000006未缴费，不能退货", answers.get(0));
        dm.returnQuery("SD202310000005", returned());
        HostApp.await(() -> answers.size() == 2);
        assertEquals("success", answers.get(1));
        Bundle ret = returnReply;
        assertEquals("18.60", ret.getString("amount"));

        dm.refund(app, ret, refunded());
        HostApp.await(() -> answers.size() == 3);
        assertEquals("refunded:退货成功", answers.get(2));
        HostApp.await(() -> status(ret.getString("seqno")) == PerferctDao.STATUS_SEND_OK);
        Map<String, String> upload = lastRequest();
        assertEquals("returnsignfor", upload.get("action"));
        assertEquals("SD202310000005", upload.get("orig_itemid"));
        assertEquals("18.60", upload.get("money"));
        assertEquals(ret.getString("seqno"), upload.get("seqno"));

        // the same mer_order_id again: the plugin answers 商户订单号重复 and the slip question opens
        shadowOf(app).clearNextStartedActivities();
        dm.refund(app, ret, refunded());
        HostApp.await(() -> answers.size() == 4);
        assertTrue(answers.get(3), answers.get(3).startsWith("refunded"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ReActivity.class.getName(), started.getComponent().getClassName());
        // started from the application context: a real device throws without a new task
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(started.getBundleExtra("params"));

        // a refunded sale can no longer be voided: the plugin refuses and the record goes 4 -> 6
        dm.cancelTransaction(3, sale, cancel());
        HostApp.await(() -> answers.size() == 5);
        assertEquals("fail:原交易已撤销或已退货", answers.get(4));
        assertEquals(PerferctDao.STATUS_CANCEL_FAIL, status(sale));
    }

    // -- helpers --------------------------------------------------------------------------------

    private void login() throws Exception {
        assertTrue(HostApp.login("zhangwei01", "zw123456").startsWith("ok:"));
        app = (Application) dm.getContext();
        // rows of earlier tests share waybills and voucher numbers (the plugin restarts at 000001)
        new PerferctDao(app).cleanAll();
    }

    private int status(String seqno) {
        return dm.queryTradeInfoWithSeqno(seqno).status;
    }

    private Map<String, String> lastRequest() {
        List<Map<String, String>> requests = HostApp.server.requests();
        return requests.get(requests.size() - 1);
    }

    private String query(String itemid) throws Exception {
        final String[] reply = new String[1];
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        dm.query(cv, new QueryCallBack() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFail(String msg) {
                reply[0] = "fail:" + msg;
            }

            @Override
            public void onNetError() {
                reply[0] = "net";
            }
        });
        HostApp.await(() -> reply[0] != null);
        return reply[0];
    }

    /** Queries and pays the waybill by card; returns its seqno once the sign-for is uploaded (status 4). */
    private String payByCard(String itemid) throws Exception {
        PayParam pp = PayParam.createPayParam(query(itemid));
        pp.payType = 2;
        final String[] failed = new String[1];
        dm.payOrder(pp, new PayOrderCallBack() {
            @Override
            public void onUploadSuccess(String result) {
            }

            @Override
            public void onPaySuccess(Bundle bundle) {
            }

            @Override
            public void onFail(String msg) {
                failed[0] = "fail:" + msg;
            }

            @Override
            public void onNetError() {
                failed[0] = "net";
            }
        });
        HostApp.await(() -> failed[0] != null || status(pp.seqno) == PerferctDao.STATUS_SEND_OK);
        assertEquals(null, failed[0]);
        return pp.seqno;
    }

    private CancelCallback cancel() {
        return cancel(() -> {
        });
    }

    private CancelCallback cancel(Runnable onCancel) {
        return new CancelCallback() {
            @Override
            public void onCancelSuccess(Bundle bundle) {
                onCancel.run();
                answers.add("cancel");
            }

            @Override
            public void onCancelFail(Bundle bundle) {
                String msg = bundle.getString("message");
                answers.add("fail:" + (msg != null ? msg : bundle.getString("resultInfo")));
            }

            @Override
            public void onCancelAndUploadSuccess(String result) {
                answers.add("uploaded:" + result);
            }

            @Override
            public void cancelNOT() {
                answers.add("not");
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        };
    }

    private DHJTCallBack pay() {
        return new DHJTCallBack() {
            @Override
            public void onSuccess(Bundle bundle) {
                answers.add("paid");
            }

            @Override
            public void onFail(Bundle bundle) {
                answers.add("fail:" + bundle.getString("message"));
            }

            @Override
            public void querySuccess(String result) {
            }

            @Override
            public void queryFail(String msg) {
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        };
    }

    private Bundle returnReply;

    private ArtificialSendCallback returned() {
        return new ArtificialSendCallback() {
            @Override
            public void success(Bundle bundle) {
                returnReply = bundle;
                answers.add("success");
            }

            @Override
            public void fail(Bundle bundle) {
                answers.add("fail:" + bundle.getString("message"));
            }

            @Override
            public void onNetError(String error) {
                answers.add("net");
            }
        };
    }

    private ArtificialSendCallback sent() {
        return new ArtificialSendCallback() {
            @Override
            public void success(Bundle bundle) {
                answers.add("sent");
            }

            @Override
            public void fail(Bundle bundle) {
                answers.add("fail:" + bundle.getString("message"));
            }

            @Override
            public void onNetError(String error) {
                answers.add("net");
            }
        };
    }

    private RefundCallBack refunded() {
        return new RefundCallBack() {
            @Override
            public void success(Bundle bundle) {
                answers.add("refunded:" + bundle.getString("message"));
            }

            @Override
            public void fail(Bundle bundle) {
                answers.add("fail:" + bundle.getString("message"));
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        };
    }
}
