/*
 * Exercises voiding, returning and refunding of card payments under Robolectric, against the local
 * CodServer that HostApp starts. Each test first calls the login helper, which restarts the server
 * and the card plugin and empties the local records. It then pays one or more waybills by card
 * through HostApp.pay, so that a record at status 4 exists to act on. Results arrive as strings in
 * a shared Answers collector, awaited by count. They are checked together with the record status
 * read back through queryTradeInfoWithSeqno and the last request the server received.
 */
package com.chinaums.commondhjt;

import static com.chinaums.commondhjt.HostApp.lastRequest;
import static com.chinaums.commondhjt.HostApp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.view.ReActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Cancel (with the cancel upload and its status rules), returns and refunds. */
@RunWith(RobolectricTestRunner.class)
public class CancelRefundTest {
    /**
     * The manager is a singleton, so this field and HostApp drive the same instance and its login
     * state.
     */
    private final DHJTManager dm = DHJTManager.getInstance();
    /**
     * Indices into this collector keep counting across calls within a test unless clear() is
     * called, which is why later awaits ask for 3, 4 or 5 answers.
     */
    private final Answers answers = new Answers();
    /**
     * Set by login(), so status() and the dao calls that need a context must come after it.
     */
    private Application app;

    @Test
    public void cancelBySeqnoVoidsTheCardPaymentAndUploadsTheCancel() throws Exception {
        login();
        String seqno = payByCard("SD202310000001");

        // The first argument picks how the second is looked up: 3 takes a seqno here, while the
        // next test uses 2 with a voucher number and 1 with a waybill number.
        dm.cancelTransaction(3, seqno, answers);
        // Two answers are expected: the plugin's void, then the result of uploading it.
        answers.await(2);
        assertEquals("cancel", answers.get(0));
        assertEquals("uploaded:撤销成功", answers.get(1));
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(seqno));

        Map<String, String> upload = lastRequest();
        assertEquals("cancelsignfor", upload.get("action"));
        assertEquals(seqno, upload.get("seqno"));
        // The cancel upload carries the original sale's amount, 12.50 for this waybill.
        assertEquals("12.50", upload.get("money"));
        assertTrue(query("SD202310000001").contains("\"code\":0"));

        // A quick payment of another waybill gives the quick cancel below a paid record to query.
        dm.payInQuick(1, "SD202310000006", "23.40", null, answers, null);
        answers.await(3);
        assertTrue(answers.get(2), answers.get(2).startsWith("ok:"));
        ContentValues memo = new ContentValues();
        memo.put("reason", "客户拒收");
        dm.quickCancelQuery("SD202310000006", memo, answers);
        answers.await(4);
        // Answers.ok strips the success prefix so that the rest parses as JSON.
        assertEquals("true", new JSONObject(Answers.ok(answers.get(3))).getString("quicksignfor"));
        assertEquals("quickcancel", lastRequest().get("action"));
        assertEquals("客户拒收", lastRequest().get("reason"));
    }

    @Test
    public void cancelFindsThePaymentByItemOrVoucher() throws Exception {
        login();
        String bySeqno5 = payByCard("SD202310000005");
        // The voucher number is read from the stored record, since payByCard returns only the
        // seqno.
        String voucher = dm.queryTradeInfoWithSeqno(bySeqno5).voucherId;
        String bySeqno6 = payByCard("SD202310000006");
        String bySeqno7 = payByCard("SD202310000007");

        // Lookup by voucher, through the overload that also takes extra parameters (empty here).
        dm.cancelTransaction(2, voucher, new ContentValues(), answers);
        answers.await(2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno5));

        answers.clear();
        dm.cancelTransaction(1, "SD202310000006", answers);
        answers.await(2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno6));

        answers.clear();
        dm.cancelTransaction(1, "SD202310000007", new ContentValues(), answers);
        answers.await(2);
        assertEquals("[cancel, uploaded:撤销成功]", answers.toString());
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(bySeqno7));

        // a cancelled record is no longer "paid": not found by item, refused (cancelNOT) by voucher
        answers.clear();
        // Request count before the two refused cancels; comparing it afterwards proves that
        // neither reached the server.
        int sent = HostApp.server.requests().size();
        dm.cancelTransaction(1, "SD202310000006", answers);
        dm.cancelTransaction(2, voucher, answers);
        answers.await(2);
        // The two lookups answer differently: by item the record is not found, by voucher the
        // answer is "not".
        assertEquals("[fail:未查询到记录, not]", answers.toString());
        assertEquals(sent, HostApp.server.requests().size());
    }

    @Test
    public void aFailedCancelUploadLeavesStatus7UntilItIsSentAgain() throws Exception {
        login();
        String seqno = payByCard("SD202310000008");
        final String url = ServerParams.getInstance().url;
        // A one-element array lets the anonymous callback hand the status it saw back to the test.
        final int[] whilePluginAnswers = new int[1];
        try {
            // The wrapper forwards to the shared collector, so its answers still land in answers
            // while onCancelSuccess is intercepted between the plugin's void and the upload.
            dm.cancelTransaction(3, seqno, new Answers(answers, "") {
                @Override
                public void onCancelSuccess(Bundle bundle) {
                    // Read after the plugin has answered but before the upload, when the record is
                    // expected at STATUS_CANCEL_UNKNOW.
                    whilePluginAnswers[0] = status(seqno);
                    // Switching the url at this point makes only the upload fail, with a 404,
                    // while the void itself has already succeeded.
                    ServerParams.getInstance().url = url + "-down"; // the server refuses the cancel upload
                    super.onCancelSuccess(bundle);
                }
            });
            answers.await(2);
        } finally {
            // Restored in finally, so a failed wait does not leave later calls pointed at the
            // failing url.
            ServerParams.getInstance().url = url;
        }
        assertEquals(PerferctDao.STATUS_CANCEL_UNKNOW, whilePluginAnswers[0]);
        assertEquals("cancel", answers.get(0));
        assertEquals("fail:404 Not Found", answers.get(1));
        assertEquals(PerferctDao.STATUS_CANCEL_SEND_FAIL, status(seqno));

        // The stored cancel has lost its time: it is sent with the time of the resend.
        JSONObject cancel = new JSONObject(dm.queryTradeInfoWithSeqno(seqno).canceldata);
        // Removing dealDate and saving the cancel data back means the resend must supply the date
        // itself, which the last assertion compares with today in yyyyMMdd form.
        cancel.remove("dealDate");
        new PerferctDao(app).saveData("E310100001", "SD202310000008", seqno, PerferctDao.DataType.DATA_CANCEL, cancel.toString());
        // artificialSend uploads the stored cancel again; on success the record moves from
        // STATUS_CANCEL_SEND_FAIL to STATUS_CANCEL_OK.
        dm.artificialSend(seqno, answers);
        answers.await(3);
        assertEquals("success", answers.get(2));
        assertEquals(PerferctDao.STATUS_CANCEL_OK, status(seqno));
        assertEquals("cancelsignfor", lastRequest().get("action"));
        assertEquals(seqno, lastRequest().get("seqno"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), lastRequest().get("canceldate"));
    }

    @Test
    public void aPaidWaybillIsReturnedAndRefundedOnce() throws Exception {
        login();
        String sale = payByCard("SD202310000005");

        // Waybill 06 was never paid in this test, so its return is refused at once.
        dm.returnQuery("SD202310000006", answers);
        answers.await(1);
        assertEquals("fail:运单SD202310000006未缴费，不能退货", answers.get(0));
        dm.returnQuery("SD202310000005", answers);
        answers.await(2);
        assertEquals("success", answers.get(1));
        Bundle ret = answers.bundle(1);
        // The return amount equals the sale's 18.60.
        assertEquals("18.60", ret.getString("amount"));

        // refund answers once the plugin has refunded, and the returnsignfor upload follows
        // asynchronously, so the test then waits on the return record's status rather than on
        // another answer.
        dm.refund(app, ret, answers);
        answers.await(3);
        assertEquals("success:退货成功", answers.get(2));
        HostApp.await(() -> status(ret.getString("seqno")) == PerferctDao.STATUS_SEND_OK);
        Map<String, String> upload = lastRequest();
        assertEquals("returnsignfor", upload.get("action"));
        assertEquals("SD202310000005", upload.get("orig_itemid"));
        assertEquals("18.60", upload.get("money"));
        assertEquals(ret.getString("seqno"), upload.get("seqno"));

        // the same mer_order_id again: the plugin answers 商户订单号重复 and the slip question opens
        shadowOf(app).clearNextStartedActivities();
        // Earlier activity starts were cleared just before, so the activity read below can only
        // come from this second refund.
        dm.refund(app, ret, answers);
        answers.await(4);
        // The duplicate refund still answers with success; the difference shows only in the
        // activity it starts.
        assertTrue(answers.get(3), answers.get(3).startsWith("success"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ReActivity.class.getName(), started.getComponent().getClassName());
        // started from the application context: a real device throws without a new task
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The refund's parameters reach ReActivity under the "params" extra.
        assertNotNull(started.getBundleExtra("params"));

        // a refunded sale can no longer be voided: the plugin refuses and the record goes 4 -> 6
        dm.cancelTransaction(3, sale, answers);
        answers.await(5);
        assertEquals("fail:原交易已撤销或已退货", answers.get(4));
        // The refused void moves the sale's record to STATUS_CANCEL_FAIL instead of leaving it at
        // 4.
        assertEquals(PerferctDao.STATUS_CANCEL_FAIL, status(sale));
    }

    // -- helpers --------------------------------------------------------------------------------

    private void login() throws Exception {
        // Restarts the server and the plugin and logs in, which sets up the manager whose context
        // is read next; the clean-up must follow it.
        HostApp.login();
        app = (Application) dm.getContext();
        // rows of earlier tests share waybills and voucher numbers (the plugin restarts at 000001)
        new PerferctDao(app).cleanAll();
    }

    private int status(String seqno) {
        // Each call reads the stored record anew, so it reflects changes that callbacks made in
        // the meantime.
        return dm.queryTradeInfoWithSeqno(seqno).status;
    }

    /** Payment by card (see HostApp.pay); returns the record's seqno. */
    private static String payByCard(String itemid) throws Exception {
        // Type 2 is card; HostApp.pay returns only once the record is at status 4, so the seqno
        // always names an uploaded sale.
        return HostApp.pay(itemid, 2).getString("seqno");
    }
}
