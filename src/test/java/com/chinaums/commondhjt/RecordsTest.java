/*
 * Checks the manager's local trade records after card payments made through HostApp.pay, and the
 * calls that list, look up, reprint, resync and upload those records again. login() also opens a
 * PerferctDao on the manager's context and empties it, so each test starts with an empty store.
 * The server's request log is not emptied, so uploads are counted per seqno with signfors. Store
 * status is 0 after a query, 1 when set by hand as pending, 2 after a failed upload, 3 for an
 * order the plugin never paid, and 4 once uploaded.
 */
package com.chinaums.commondhjt;

import static com.chinaums.commondhjt.HostApp.pay;
import static com.chinaums.commondhjt.HostApp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.PayParam;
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

/** Local records, slips and order status, failed uploads; each after a card payOrder. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Key under which login() leaves the employee; every store lookup here uses it.
     */
    private static final String EMP = "E310100001";
    private final DHJTManager dm = DHJTManager.getInstance();
    private final Answers answers = new Answers();
    private PerferctDao dao;

    private void login() throws Exception {
        HostApp.login();
        dao = new PerferctDao(dm.getContext());
        // Empties the store after login, so earlier tests' payments do not change the record
        // counts.
        dao.cleanAll();
    }

    /** Waits for n answers; returns the tag of answer n (its text up to the first ':'). */
    private String answer(int n) throws Exception {
        // Answers arrive asynchronously; n counts from 1 here, while answers.bundle(i) counts from
        // 0, so answer(n) pairs with bundle(n-1).
        HostApp.await(() -> answers.size() >= n);
        return answers.get(n - 1).split(":", 2)[0];
    }

    private TradeInfo row(String seqno) {
        // Looks up a record by employee and seqno only.
        return dao.queryTradeInfo(EMP, null, seqno);
    }

    /**
     * Pays by card with the server going down between the sign service's answer and the upload: the
     * plugin pays, the upload gets no connection. The host app then starts again against a server.
     */
    private String failedUpload(String itemid) throws Exception {
        PayParam pp = PayParam.createPayParam(query(itemid));
        // payType 2 is the card payment used throughout this file.
        pp.payType = 2;
        shadowOf(Looper.getMainLooper()).idle();
        dm.payOrder(pp, answers);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds until the main looper has queued work and the server has
        // seen a request carrying signValue. Only then is the server stopped, so the following
        // upload finds no connection.
        while ((shadowOf(Looper.getMainLooper()).isIdle() || !signed()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        HostApp.server.stop();
        // Two answers: first paid: with a six-digit value, then a fail for the upload.
        assertEquals("fail", answer(2));
        assertTrue(answers.get(1), answers.get(1).startsWith("fail:数据上送失败"));
        assertTrue(answers.get(0), answers.get(0).matches("paid:\\d{6}"));
        // Starting again on a fresh host app answers inTime; clearing the answers lets the next
        // payment count from 1 again.
        dm.init(HostApp.setUp(), answers);
        assertTrue(answers.toString(), answers.contains("inTime"));
        answers.clear();
        return pp.seqno;
    }

    private boolean signed() {
        for (Map<String, String> r : HostApp.server.requests()) {
            // The sign service's request is the only one here known to carry signValue.
            if (r.containsKey("signValue")) {
                return true;
            }
        }
        return false;
    }

    private int signfors(String seqno) {
        int n = 0;
        for (Map<String, String> r : HostApp.server.requests()) {
            // Counts the signfor uploads recorded for this seqno, across everything the server has
            // seen.
            n += "signfor".equals(r.get("action")) && seqno.equals(r.get("seqno")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void todaysPaidRecordsAreListedAndFoundByItemSeqnoAndVoucher() throws Exception {
        login();
        Bundle paid = pay("SD202310000001", 2);
        String seqno = paid.getString("seqno");
        String voucher = paid.getString("voucherNo");
        String queried = PayParam.createPayParam(query("SD202310000002")).seqno;
        // Updates a seqno that has no row, stamped one day (86400000 ms) earlier; the null lookup
        // below shows this adds no record.
        dao.updateItemInfo(EMP, "SD202310000007", "y" + seqno, new Timestamp(System.currentTimeMillis() - 86400000L),
                2, PerferctDao.DataType.DATA_QUERY, "{}");

        ArrayList<TradeInfo> today = dm.queryAllTrade();
        // One record, though a second waybill was also queried today: only the paid one is listed.
        assertEquals(1, today.size());
        assertEquals(seqno, today.get(0).seqno);
        assertEquals("SD202310000001", today.get(0).itemId);
        assertEquals(4, today.get(0).status);
        assertEquals(voucher, today.get(0).voucherId);
        // The record's time begins with today's date in yyyy-MM-dd form.
        assertTrue(today.get(0).time.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertNull(row("y" + seqno));
        assertEquals(0, row(queried).status);

        ArrayList<TradeInfo> byItem = dm.queryTradeInfo("SD202310000001");
        assertEquals(1, byItem.size());
        assertEquals(seqno, byItem.get(0).seqno);

        TradeInfo bySeqno = dm.queryTradeInfoWithSeqno(seqno);
        assertEquals("SD202310000001", bySeqno.itemId);
        assertEquals(voucher, bySeqno.voucherId);
        // The voucher number is also in the send data, under voucherid.
        assertEquals(voucher, new JSONObject(bySeqno.senddata).getString("voucherid"));

        TradeInfo byVoucher = dm.queryTradeInfoByVoucherId(voucher);
        assertEquals(seqno, byVoucher.seqno);
        // payData's result field is itself a JSON string; Amount 1250 is the 12.50 of this waybill
        // in cents.
        JSONObject result = new JSONObject(new JSONObject(byVoucher.payData).getString("result"));
        assertEquals(paid.getString("orderId"), result.getString("orderId"));
        assertEquals("1250", result.getString("Amount"));
        assertNull(dm.queryTradeInfoByVoucherId("999999"));
    }

    @Test
    public void slipsAreReissuedAndOrderStatusIsSyncedFromThePlugin() throws Exception {
        login();
        String item = "SD202310000005";
        Bundle paid = pay(item, 2);
        String seqno = paid.getString("seqno");
        String orderId = paid.getString("orderId");

        // reSendSign answers twice: result with the order's bundle, then success with the reissue
        // message.
        dm.reSendSign(seqno, answers);
        assertEquals("success", answer(2));
        assertEquals("签购单补发成功", answers.bundle(1).getString("resultInfo"));
        assertEquals("result", answer(1));
        assertEquals(orderId, answers.bundle(0).getString("orderId"));

        answers.clear();
        // With 1, false and the waybill, only the result answer comes, with payState 1; the idle
        // shows that no reissue answer follows.
        dm.queryOrderInfo(1, false, item, answers);
        assertEquals("result", answer(1));
        assertEquals(orderId, answers.bundle(0).getString("orderId"));
        assertEquals("1", answers.bundle(0).getString("payState"));
        HostApp.idle(300);
        assertEquals(1, answers.size());

        answers.clear();
        // With 2, true and the voucher number, the order is found and the slip is reissued as
        // well, giving a second answer.
        dm.queryOrderInfo(2, true, paid.getString("voucherNo"), answers);
        assertEquals("success", answer(2));
        assertEquals(orderId, answers.bundle(0).getString("orderId"));
        assertEquals("签购单补发成功", answers.bundle(1).getString("resultInfo"));

        // A record left at status 1 whose order the plugin paid: saved as paid, uploaded, status 4.
        dao.updateItemStatus(EMP, item, seqno, 1);
        // Baseline count, so each resync below must add exactly one upload.
        int uploads = signfors(seqno);
        answers.clear();
        dm.queryOrderInfo(item, answers);
        assertEquals("success", answer(1));
        // Waits until the record is back at status 4 and exactly one more signfor is recorded.
        HostApp.await(() -> row(seqno).status == 4 && signfors(seqno) == uploads + 1);

        // Reset to 1 again to repeat the resync through the seqno, which must add a second upload.
        dao.updateItemStatus(EMP, item, seqno, 1);
        answers.clear();
        dm.queryOrderInfoWithSeqno(seqno, answers);
        assertEquals("success", answer(1));
        HostApp.await(() -> row(seqno).status == 4 && signfors(seqno) == uploads + 2);

        answers.clear();
        // Lookup by the merchant order id returned from the payment.
        dm.queryUmsOrderInfo(paid.getString("merOrderId"), answers);
        assertEquals("success", answer(1));
        assertEquals(orderId, answers.bundle(0).getString("orderId"));
    }

    @Test
    public void ordersUnknownLocallyOrToThePluginAreReportedAsSuch() throws Exception {
        login();
        // An unknown voucher answers result with a message saying the local store has no record,
        // not a fail.
        dm.queryOrderInfo(2, true, "999999", answers);
        assertEquals("result", answer(1));
        assertEquals("签购单查询失败（本地数据库中无对应记录）", answers.bundle(0).getString("queryResult"));
        // An unknown seqno answers twice, the second being a fail whose bundle carries the
        // message.
        dm.reSendSign("no-such-seqno", answers);
        assertEquals("fail", answer(2));
        assertEquals("本地无交易记录", answers.bundle(1).getString("message"));

        // Queried but never paid: the plugin knows no such order, so the record is marked failed (3).
        String seqno = PayParam.createPayParam(query("SD202310000003")).seqno;
        dm.queryOrderInfoWithSeqno(seqno, answers);
        // Third answer in all: the plugin reports payState 0, and the record moves to status 3.
        assertEquals("success", answer(3));
        assertEquals("0", answers.bundle(2).getString("payState"));
        assertEquals(3, row(seqno).status);
        // A merchant order the plugin does not know fails; the idle shows that nothing more
        // arrives.
        dm.queryUmsOrderInfo("20990101-SD202310000003-1", answers);
        assertEquals("fail", answer(4));
        HostApp.idle(300);
        assertEquals(4, answers.size());
    }

    @Test
    public void reActivityReprintsThePaidSlipWhenTheCourierSaysYes() throws Exception {
        login();
        Bundle paid = pay("SD202310000006", 2);
        Bundle params = new Bundle();
        // The order id and the two bill ids from the payment go in the params extra.
        for (String key : Arrays.asList("orderId", "billsMID", "billsTID")) {
            params.putString(key, paid.getString(key));
        }
        Intent intent = new Intent(dm.getContext(), ReActivity.class).putExtra("params", params);
        ActivityController<ReActivity> screen = Robolectric.buildActivity(ReActivity.class, intent).setup();
        // The confirmation dialog is shown as soon as the activity is set up.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The reprint is written to System.out here, so it is captured as UTF-8; the finally block
        // restores the stream even if an assertion fails.
        System.setOut(new PrintStream(printer, true, "UTF-8"));
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The screen does not finish at once on the click; printing completes first, so the
            // test waits for it.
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
        // Both records stay at status 2 after their failed uploads.
        assertEquals(2, row(a).status);
        assertEquals(2, row(b).status);

        dm.querySendData(answers);
        assertEquals("ok", answer(1));
        // Both seqnos are listed, in no fixed order, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(answers.bundle(0).getStringArrayList("data")));

        answers.clear();
        // By waybill, only that record's send data comes back, as JSON carrying its seqno and
        // money of 9.90.
        dm.querySendData("SD202310000007", answers);
        assertEquals("ok", answer(1));
        List<String> data = answers.bundle(0).getStringArrayList("data");
        assertEquals(1, data.size());
        JSONObject send = new JSONObject(data.get(0));
        assertEquals(a, send.getString("seqno"));
        assertEquals("9.90", send.getString("money"));

        // Send data that no longer parses: one failure, the record stays to be sent again.
        String stored = row(a).senddata;
        dao.saveData(EMP, "SD202310000007", a, PerferctDao.DataType.DATA_SEND, "");
        answers.clear();
        dm.artificialSend(a, answers);
        assertEquals("fail", answer(1));
        assertEquals("数据上送失败:本地交易数据读取失败", answers.bundle(0).getString("message"));
        // A failed read posts nothing and leaves the record at 2.
        assertEquals(2, row(a).status);
        dao.saveData(EMP, "SD202310000007", a, PerferctDao.DataType.DATA_SEND, stored);

        answers.clear();
        dm.artificialSend(a, answers);
        assertEquals("success", answer(1));
        assertEquals(4, row(a).status);
        // The failed read posted nothing, so the one signfor recorded for this seqno is this send.
        assertEquals(1, signfors(a));

        // An empty stored carriage counts as 0.
        JSONObject sendB = new JSONObject(row(b).senddata);
        sendB.put("carriage", "");
        dao.saveData(EMP, "SD202310000008", b, PerferctDao.DataType.DATA_SEND, sendB.toString());
        answers.clear();
        dm.uploadPayOk(0, "SD202310000008", answers);
        assertEquals("ok", answer(1));
        // With carriage blank, actualmoney is 66.00: the blank counted as 0 rather than failing
        // the upload.
        assertEquals("66.00", HostApp.lastRequest().get("actualmoney"));
        assertEquals(4, row(b).status);
        assertEquals(1, signfors(b));

        answers.clear();
        // Once both are uploaded nothing is left to send, so both the lookup by waybill and the
        // overall lookup fail, the overall one with code 1.
        dm.querySendData("SD202310000007", answers);
        assertEquals("fail", answer(1));
        dm.querySendData(answers);
        assertEquals("fail", answer(2));
        assertEquals("1", answers.bundle(1).getString("code"));
        // A waybill with no local record fails with a plain text answer; it is the third answer in
        // the list.
        dm.uploadPayOk(0, "SD202310000004", answers);
        HostApp.await(() -> answers.size() >= 3);
        assertEquals("fail:上送失败，本地无记录。", answers.get(2));
    }
}
