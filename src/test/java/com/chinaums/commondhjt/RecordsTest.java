package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.QuerySendDataCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.view.ReActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Jobs 6, 7 and 8: local records, slips and order status, failed uploads; each after a card payOrder. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private static final String EMP = "E310100001";
    private final DHJTManager dm = DHJTManager.getInstance();
    /** Every answer in arrival order: the callback's name under "cb", a String answer under "text". */
    private final List<Bundle> got = new ArrayList<>();
    private final Recorder rec = new Recorder();
    private PerferctDao dao;

    private void login() throws Exception {
        assertTrue(HostApp.login("zhangwei01", "zw123456").startsWith("ok:"));
        dao = new PerferctDao(dm.getContext());
        dao.cleanAll();
    }

    private Bundle answer(int n) throws Exception {
        HostApp.await(() -> got.size() >= n);
        return got.get(n - 1);
    }

    private String query(String itemid) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        got.clear();
        dm.query(cv, rec);
        Bundle b = answer(1);
        assertEquals("query", b.getString("cb"));
        return b.getString("text");
    }

    private TradeInfo row(String seqno) {
        return dao.queryTradeInfo(EMP, null, seqno);
    }

    /** Queries and pays the waybill by card; returns the plugin's answer plus the record's seqno. */
    private Bundle payByCard(String itemid) throws Exception {
        PayParam pp = PayParam.createPayParam(query(itemid));
        pp.payType = 2;
        got.clear();
        dm.payOrder(pp, rec);
        HostApp.await(() -> row(pp.seqno).status == 4);
        Bundle paid = got.get(0);
        assertEquals("paid", paid.getString("cb"));
        paid.putString("seqno", pp.seqno);
        got.clear();
        return paid;
    }

    /**
     * Pays by card with the server going down between the sign service's answer and the upload: the
     * plugin pays, the upload gets no connection. The host app then starts again against a server.
     */
    private String failedUpload(String itemid) throws Exception {
        PayParam pp = PayParam.createPayParam(query(itemid));
        pp.payType = 2;
        got.clear();
        shadowOf(Looper.getMainLooper()).idle();
        dm.payOrder(pp, rec);
        long end = System.currentTimeMillis() + 10000;
        while ((shadowOf(Looper.getMainLooper()).isIdle() || !signed()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        HostApp.server.stop();
        assertEquals("fail", answer(2).getString("cb"));
        assertTrue(got.get(1).getString("text").startsWith("数据上送失败"));
        assertEquals("paid", got.get(0).getString("cb"));
        final boolean[] restored = new boolean[1];
        dm.init(HostApp.setUp(), new LoggingTimeout() {
            @Override
            public void outTime() {
            }

            @Override
            public void inTime() {
                restored[0] = true;
            }
        });
        assertTrue(restored[0]);
        got.clear();
        return pp.seqno;
    }

    private boolean signed() {
        for (Map<String, String> r : HostApp.server.requests()) {
            if (r.containsKey("signValue")) {
                return true;
            }
        }
        return false;
    }

    private int signfors(String seqno) {
        int n = 0;
        for (Map<String, String> r : HostApp.server.requests()) {
            n += "signfor".equals(r.get("action")) && seqno.equals(r.get("seqno")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void todaysPaidRecordsAreListedAndFoundByItemSeqnoAndVoucher() throws Exception {
        login();
        Bundle paid = payByCard("SD202310000001");
        String seqno = paid.getString("seqno");
        String voucher = paid.getString("voucherNo");
        String queried = PayParam.createPayParam(query("SD202310000002")).seqno;
        dao.updateItemInfo(EMP, "SD202310000007", "y" + seqno, new Timestamp(System.currentTimeMillis() - 86400000L),
                2, PerferctDao.DataType.DATA_QUERY, "{}");

        ArrayList<TradeInfo> today = dm.queryAllTrade();
        assertEquals(1, today.size());
        assertEquals(seqno, today.get(0).seqno);
        assertEquals("SD202310000001", today.get(0).itemId);
        assertEquals(4, today.get(0).status);
        assertEquals(voucher, today.get(0).voucherId);
        assertTrue(today.get(0).time.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertNull(row("y" + seqno));
        assertEquals(0, row(queried).status);

        ArrayList<TradeInfo> byItem = dm.queryTradeInfo("SD202310000001");
        assertEquals(1, byItem.size());
        assertEquals(seqno, byItem.get(0).seqno);

        TradeInfo bySeqno = dm.queryTradeInfoWithSeqno(seqno);
        assertEquals("SD202310000001", bySeqno.itemId);
        assertEquals(voucher, bySeqno.voucherId);
        assertEquals(voucher, new JSONObject(bySeqno.senddata).getString("voucherid"));

        TradeInfo byVoucher = dm.queryTradeInfoByVoucherId(voucher);
        assertEquals(seqno, byVoucher.seqno);
        JSONObject result = new JSONObject(new JSONObject(byVoucher.payData).getString("result"));
        assertEquals(paid.getString("orderId"), result.getString("orderId"));
        assertEquals("1250", result.getString("Amount"));
        assertNull(dm.queryTradeInfoByVoucherId("999999"));
    }

    @Test
    public void slipsAreReissuedAndOrderStatusIsSyncedFromThePlugin() throws Exception {
        login();
        String item = "SD202310000005";
        Bundle paid = payByCard(item);
        String seqno = paid.getString("seqno");
        String orderId = paid.getString("orderId");

        dm.reSendSign(seqno, rec);
        assertEquals("success", answer(2).getString("cb"));
        assertEquals("签购单补发成功", got.get(1).getString("resultInfo"));
        assertEquals("result", got.get(0).getString("cb"));
        assertEquals(orderId, got.get(0).getString("orderId"));

        got.clear();
        dm.queryOrderInfo(1, false, item, rec);
        assertEquals("result", answer(1).getString("cb"));
        assertEquals(orderId, got.get(0).getString("orderId"));
        assertEquals("1", got.get(0).getString("payState"));
        HostApp.idle(300);
        assertEquals(1, got.size());

        got.clear();
        dm.queryOrderInfo(2, true, paid.getString("voucherNo"), rec);
        assertEquals("success", answer(2).getString("cb"));
        assertEquals(orderId, got.get(0).getString("orderId"));
        assertEquals("签购单补发成功", got.get(1).getString("resultInfo"));

        // A record left at status 1 whose order the plugin paid: saved as paid, uploaded, status 4.
        dao.updateItemStatus(EMP, item, seqno, 1);
        int uploads = signfors(seqno);
        got.clear();
        dm.queryOrderInfo(item, (ArtificialSendCallback) rec);
        assertEquals("success", answer(1).getString("cb"));
        HostApp.await(() -> row(seqno).status == 4 && signfors(seqno) == uploads + 1);

        dao.updateItemStatus(EMP, item, seqno, 1);
        got.clear();
        dm.queryOrderInfoWithSeqno(seqno, rec);
        assertEquals("success", answer(1).getString("cb"));
        HostApp.await(() -> row(seqno).status == 4 && signfors(seqno) == uploads + 2);

        got.clear();
        dm.queryUmsOrderInfo(paid.getString("merOrderId"), rec);
        assertEquals("success", answer(1).getString("cb"));
        assertEquals(orderId, got.get(0).getString("orderId"));
    }

    @Test
    public void ordersUnknownLocallyOrToThePluginAreReportedAsSuch() throws Exception {
        login();
        dm.queryOrderInfo(2, true, "999999", rec);
        assertEquals("result", answer(1).getString("cb"));
        assertEquals("签购单查询失败（本地数据库中无对应记录）", got.get(0).getString("queryResult"));
        dm.reSendSign("no-such-seqno", rec);
        assertEquals("fail", answer(2).getString("cb"));
        assertEquals("本地无交易记录", got.get(1).getString("message"));

        // Queried but never paid: the plugin knows no such order, so the record is marked failed (3).
        String seqno = PayParam.createPayParam(query("SD202310000003")).seqno;
        dm.queryOrderInfoWithSeqno(seqno, rec);
        assertEquals("success", answer(2).getString("cb"));
        assertEquals("0", got.get(1).getString("payState"));
        assertEquals(3, row(seqno).status);
        dm.queryUmsOrderInfo("20990101-SD202310000003-1", rec);
        assertEquals("fail", answer(3).getString("cb"));
        HostApp.idle(300);
        assertEquals(3, got.size());
    }

    @Test
    public void reActivityReprintsThePaidSlipWhenTheCourierSaysYes() throws Exception {
        login();
        Bundle paid = payByCard("SD202310000006");
        Bundle params = new Bundle();
        for (String key : Arrays.asList("orderId", "billsMID", "billsTID")) {
            params.putString(key, paid.getString(key));
        }
        Intent intent = new Intent(dm.getContext(), ReActivity.class).putExtra("params", params);
        ActivityController<ReActivity> screen = Robolectric.buildActivity(ReActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printer, true, "UTF-8"));
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(screen.get().isFinishing());
            HostApp.await(() -> screen.get().isFinishing());
        } finally {
            System.setOut(out);
        }
        String printed = printer.toString("UTF-8");
        assertTrue(printed, printed.contains("签购单 重打印"));
        assertTrue(printed, printed.contains("凭证号 " + paid.getString("voucherNo")));
    }

    @Test
    public void failedUploadsAreListedAndSentAgain() throws Exception {
        login();
        String a = failedUpload("SD202310000007");
        String b = failedUpload("SD202310000008");
        assertEquals(2, row(a).status);
        assertEquals(2, row(b).status);

        dm.querySendData(rec);
        assertEquals("success", answer(1).getString("cb"));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(got.get(0).getStringArrayList("data")));

        got.clear();
        dm.querySendData("SD202310000007", rec);
        assertEquals("success", answer(1).getString("cb"));
        List<String> data = got.get(0).getStringArrayList("data");
        assertEquals(1, data.size());
        JSONObject send = new JSONObject(data.get(0));
        assertEquals(a, send.getString("seqno"));
        assertEquals("9.90", send.getString("money"));

        got.clear();
        dm.artificialSend(a, rec);
        assertEquals("success", answer(1).getString("cb"));
        assertEquals(4, row(a).status);
        assertEquals(1, signfors(a));

        got.clear();
        dm.uploadPayOk(0, "SD202310000008", rec);
        assertEquals("success", answer(1).getString("cb"));
        assertEquals(4, row(b).status);
        assertEquals(1, signfors(b));

        got.clear();
        dm.querySendData("SD202310000007", rec);
        assertEquals("fail", answer(1).getString("cb"));
        dm.querySendData(rec);
        assertEquals("fail", answer(2).getString("cb"));
        assertEquals("1", got.get(1).getString("code"));
        dm.uploadPayOk(0, "SD202310000004", rec);
        assertEquals("上送失败，本地无记录。", answer(3).getString("text"));
    }

    /** Records every answer of the callbacks these jobs use. */
    private class Recorder implements QueryCallBack, PayOrderCallBack, QueryOrderCallBack, ArtificialSendCallback,
            QuerySendDataCallBack, ClientCallback {
        private void add(String cb, Bundle b, String text) {
            Bundle n = b == null ? new Bundle() : new Bundle(b);
            n.putString("cb", cb);
            n.putString("text", text);
            got.add(n);
        }

        @Override
        public void onSuccess(String result) {
            add("query", null, result);
        }

        @Override
        public void onFail(String msg) {
            add("fail", null, msg);
        }

        @Override
        public void onNetError() {
            add("net", null, null);
        }

        @Override
        public void onUploadSuccess(String result) {
            add("uploaded", null, result);
        }

        @Override
        public void onPaySuccess(Bundle bundle) {
            add(bundle.getString("voucherNo") != null ? "paid" : "upload", bundle, null);
        }

        @Override
        public void success(Bundle bundle) {
            add("success", bundle, null);
        }

        @Override
        public void fail(Bundle bundle) {
            add("fail", bundle, null);
        }

        @Override
        public void OnQueryResult(Bundle bundle) {
            add("result", bundle, null);
        }

        @Override
        public void onNetError(String error) {
            add("net", null, error);
        }

        @Override
        public void onSuccess(Bundle bundle) {
            add("success", bundle, null);
        }

        @Override
        public void onFail(Bundle bundle) {
            add("fail", bundle, null);
        }

        @Override
        public void success(String result) {
            add("success", null, result);
        }

        @Override
        public void fail(String msg) {
            add("fail", null, msg);
        }
    }
}
