/*
 * Checks the manager's payment calls: payOrder by card, QR and cash, payInNormal, payInQuick,
 * payInMerge, payInSplit and payOrderWithUms. It also covers amount bounds, plugin refusals,
 * duplicate merchant orders and refused uploads. Before every test HostApp.login gives a fresh
 * server, a reset plugin and a logged-in manager. Each test drives one call and waits on the
 * shared Answers collector. It then checks the stored record's status (1 before the plugin
 * answers, 2 paid, 3 failed, 4 uploaded) and the server's requests, which sent and last filter by
 * action.
 */
package com.chinaums.commondhjt;

import static com.chinaums.commondhjt.HostApp.login;
import static com.chinaums.commondhjt.HostApp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.view.ReActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pay (payOrder, payInNormal, payInQuick, payInMerge, payInSplit, payOrderWithUms) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The same singleton that HostApp logs in.
     */
    private final DHJTManager dm = DHJTManager.getInstance();
    private final Answers answers = new Answers();

    @Before
    public void logIn() throws Exception {
        // Runs before every test, so no test sees another's records on the server or vouchers in
        // the plugin.
        login();
    }

    private PayParam payParam(String reply, int payType) {
        // The reply's seqno keys the record, so two PayParams built from one reply pay the same
        // record.
        PayParam pp = PayParam.createPayParam(reply);
        pp.payType = payType;
        return pp;
    }

    /** Waits for a DHJTCallBack's card payment: its query, the plugin's voucher, then the upload. */
    private void awaitCardPayment() throws Exception {
        // Three answers: the query, the plugin's six-digit voucher, then the upload's result.
        answers.await(3);
        assertEquals("query", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).matches("ok:\\d{6}"));
        assertEquals("ok:上送成功", answers.get(2));
    }

    private static String seqno(String reply) throws Exception {
        return new JSONObject(reply).getString("seqno");
    }

    private TradeInfo record(String seqno) {
        return dm.queryTradeInfoWithSeqno(seqno);
    }

    /** The requests of one action that reached the server, in order. */
    private static List<Map<String, String>> sent(String action) {
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> r : HostApp.server.requests()) {
            // && binds tighter than ||, so "sign" also matches any request carrying a signValue
            // field whatever its action, while other names match the action field only.
            if (action.equals(r.get("action")) || "sign".equals(action) && r.containsKey("signValue")) {
                hits.add(r);
            }
        }
        return hits;
    }

    private static Map<String, String> last(String action) {
        List<Map<String, String>> hits = sent(action);
        // An empty result fails with the action's name instead of an index error.
        assertFalse("no " + action + " request", hits.isEmpty());
        return hits.get(hits.size() - 1);
    }

    @Test
    public void payOrderByCardAndQrSignsPaysSavesAndUploads() throws Exception {
        String reply = query("SD202310000001");
        final String seqno = seqno(reply);
        final List<String> whenPaid = new ArrayList<>();
        // The wrapper records its check first, then passes every answer on to the shared
        // collector.
        dm.payOrder(payParam(reply, 2), new Answers(answers, "") {
            @Override
            public void onPaySuccess(Bundle bd) {
                // Only the plugin's payment answer carries voucherNo; the later upload answer is
                // skipped.
                if (bd.getString("voucherNo") != null) {
                    TradeInfo t = record(seqno);
                    // Records the status and whether the plugin's orderId is already in the stored
                    // payData at callback time; "2:true" means it was saved before the callback.
                    whenPaid.add(t.status + ":" + t.payData.contains(bd.getString("orderId")));
                }
                super.onPaySuccess(bd);
            }
        });
        // Read as soon as payOrder returns: the record already exists at status 1 before the
        // plugin answers.
        assertEquals(1, record(seqno).status);
        answers.await(2);
        String voucher = answers.get(0).substring("paid:".length());
        assertEquals(6, voucher.length());
        assertEquals("paid:上送成功", answers.get(1));
        assertEquals(Collections.singletonList("2:true"), whenPaid);
        TradeInfo paid = record(seqno);
        assertEquals(4, paid.status);
        assertEquals(voucher, paid.voucherId);
        assertEquals("898110070120101", last("sign").get("billsMID"));
        // The signed data holds the amount in fen: 12.50 becomes 1250.
        assertTrue(last("sign").get("signValue").contains("\"amount\":\"1250\""));
        Map<String, String> up = last("signfor");
        assertEquals(seqno, up.get("seqno"));
        // Type 2 is sent as two digits, "02"; the QR type 88 below goes out as "88".
        assertEquals("02", up.get("paytype"));
        assertEquals(voucher, up.get("posno"));
        assertEquals("12.50", up.get("money"));
        assertEquals("17.50", up.get("actualmoney"));

        answers.clear();
        reply = query("SD202310000005");
        dm.payOrder(payParam(reply, 88), answers);
        answers.await(2);
        assertTrue(answers.get(0), answers.get(0).matches("paid:\\d{6}"));
        // The QR type's signed data contains POSMPAY, which the card payment above is not checked
        // for.
        assertTrue(last("sign").get("signValue").contains("POSMPAY"));
        assertEquals("88", last("signfor").get("paytype"));
        assertEquals("18.60", last("signfor").get("money"));
        assertEquals(4, record(seqno(reply)).status);
    }

    @Test
    public void payOrderInCashUploadsAtOnceWithoutThePlugin() throws Exception {
        String reply = query("SD202310000001");
        PayParam pp = payParam(reply, 1);
        // The param's money is set to 1.00, yet the upload below still carries 12.50 for this
        // waybill.
        pp.money = "1.00";
        dm.payOrder(pp, answers);
        answers.await(1);
        assertTrue(answers.get(0), answers.get(0).startsWith("upload:{"));
        // No request carried signValue, so a cash payment never asks for a signature.
        assertTrue(sent("sign").isEmpty());
        Map<String, String> up = last("signfor");
        assertEquals("01", up.get("paytype"));
        assertEquals("12.50", up.get("money"));
        assertEquals(4, record(seqno(reply)).status);

        // An upload answered with no JSON fails, and the record stays at 3.
        String other = query("SD202310000002");
        String url = ServerParams.getInstance().url;
        // The "-down" url answers 404 with no JSON, which fails the upload; finally restores the
        // url.
        ServerParams.getInstance().url = url + "-down";
        try {
            dm.payOrder(payParam(other, 1), answers);
            answers.await(2);
        } finally {
            ServerParams.getInstance().url = url;
        }
        assertEquals("fail:404 Not Found", answers.get(1));
        // Status 3 marks the failed cash upload.
        assertEquals(3, record(seqno(other)).status);
    }

    @Test
    public void payInNormalAnswersOnceTheCashUploadIsAcceptedOrRejected() throws Exception {
        // Two couriers pay one waybill at once: both queries pass, the second upload is refused.
        dm.payInNormal(1, "SD202310000007", answers.tagged("a:"));
        dm.payInNormal(1, "SD202310000007", answers.tagged("b:"));
        answers.await(2);
        // Sorting orders the answers by tag, whatever order they arrived in.
        Collections.sort(answers);
        assertTrue(answers.get(0), answers.get(0).startsWith("a:ok:{"));
        assertEquals("b:fail:运单SD202310000007已完成缴费", answers.get(1));
        // Both calls queried and both uploaded; the refusal came only from the server on the
        // second upload.
        assertEquals(2, sent("query").size());
        assertEquals(2, sent("signfor").size());
        // The first signfor, the accepted one, left its record at status 4.
        assertEquals(4, record(sent("signfor").get(0).get("seqno")).status);
    }

    @Test
    public void payInQuickEncodesTheMemosInKeyOrder() throws Exception {
        Map<String, String> memos = new LinkedHashMap<>();
        memos.put("abc", "xy");
        memos.put("key", "中文");
        dm.payInQuick(1, "SD202310000005", "30.00", answers, memos);
        answers.await(1);
        assertTrue(answers.get(0), answers.get(0).startsWith("ok:{"));
        // The memo is "sum" plus the entry count 02, then for each entry the three-letter key, a
        // two-digit length and the value: abc, 02, xy, then key, 04, 中文.
        assertEquals("sum02abc02xykey04中文", last("quickquery").get("memo"));
        Map<String, String> up = last("quicksignfor");
        assertEquals("sum02abc02xykey04中文", up.get("memo"));
        assertEquals("30.00", up.get("money"));
        assertEquals(4, record(up.get("seqno")).status);

        // Adding a four-character key makes the next call throw, with a message that begins with
        // that key.
        memos.put("long", "x");
        try {
            dm.payInQuick(1, "SD202310000006", "10.00", answers, memos);
            fail("a key of four characters was taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("long"));
        }
    }

    @Test
    public void payInMergeUploadsTheMergedRecordAsMergesignfor() throws Exception {
        dm.payInMerge(1, new ArrayList<>(Arrays.asList("SD202310000005", "SD202310000006")), answers);
        answers.await(2);
        assertEquals("query", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("ok:{"));
        Map<String, String> cash = last("mergesignfor");
        // 42.00 is the sum of the two waybills, 18.60 and 23.40.
        assertEquals("42.00", cash.get("money"));
        assertEquals(4, record(cash.get("seqno")).status);

        answers.clear();
        // Parameters created for the mergequery action, passed through the overload that takes
        // them.
        ContentValues cv = ServerParams.getInstance().createParams(dm.getContext(), "mergequery");
        dm.payInMerge(2, new ArrayList<>(Arrays.asList("SD202310000007", "SD202310000008")), cv, answers);
        awaitCardPayment();
        Map<String, String> card = last("mergesignfor");
        // 75.90 is the sum of waybills 07 and 08.
        assertEquals("75.90", card.get("money"));
        assertEquals("02", card.get("paytype"));
        assertEquals(4, record(card.get("seqno")).status);

        // The dao's own merge payment, with too few waybills, fails at once.
        answers.clear();
        // Checked without waiting, so the dao refuses a single waybill synchronously.
        dm.mUnionPayDao.payInMerge(1, Collections.singletonList("SD202310000001"), answers);
        assertEquals(Collections.singletonList("fail:合并支付至少需要两个运单"), answers);
    }

    @Test
    public void payInSplitPaysAPartAndUploadsItAs007() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("itemid", "SD202310000004");
        cv.put("money", "50.00");
        // Pays a given part, 50.00, of waybill 04 by card.
        dm.payInSplit(2, cv, answers);
        awaitCardPayment();
        Map<String, String> up = last("007");
        assertEquals("SD202310000004", up.get("itemid"));
        assertEquals("50.00", up.get("money"));
        assertEquals("02", up.get("paytype"));
        TradeInfo t = record(up.get("seqno"));
        assertEquals(4, t.status);
        // substring(3) drops "ok:", leaving the voucher that the record stores.
        assertEquals(answers.get(1).substring(3), t.voucherId);
        // The stored payData is JSON with a result field.
        assertTrue(new JSONObject(t.payData).has("result"));
    }

    @Test
    public void payOrderWithUmsPaysThroughThePluginOnce() throws Exception {
        // The amount 9.90 reaches the plugin as 990 fen, which the answer's Amount shows.
        dm.payOrderWithUms("SD202310000007", "9.90", 2, "T-1", "898110070110001", "11000001", "E310100001", answers);
        answers.await(1);
        assertTrue(answers.get(0), answers.get(0).startsWith("ok:"));
        assertEquals("success:990", answers.bundle(0).getString("payStatus") + ":" + answers.bundle(0).getString("Amount"));
        assertEquals("898110070110001", last("sign").get("billsMID"));
        // The same merchant order id again, which the plugin refuses as a duplicate.
        dm.payOrderWithUms("SD202310000007", "9.90", 2, "T-1", "898110070110001", "11000001", "E310100001", answers);
        answers.await(2);
        assertEquals("fail:支付失败:商户订单号重复", answers.get(1));
    }

    @Test
    public void modifyAmtBoundsTheCollectedAmount() throws Exception {
        String capped = query("SD202310000002");
        PayParam pp = payParam(capped, 1);
        pp.money = "40.00";
        dm.payOrder(pp, answers);
        pp.money = "0";
        // Each refusal is checked without awaiting, so all three are answered synchronously,
        // before any request.
        dm.payOrder(pp, answers);
        PayParam floor = payParam(query("SD202310000003"), 1);
        floor.money = "80.00";
        dm.payOrder(floor, answers);
        // Waybill 02 refuses 40.00 as above its collection amount and 0 as not positive, while
        // waybill 03 refuses 80.00 as below its amount, so the bound's direction depends on the
        // waybill.
        assertEquals(Arrays.asList("fail:实收金额应小于或等于代收款金额", "fail:金额应大于0", "fail:实收金额应大于或等于代收款金额"),
                answers);
        // None of the refused amounts produced an upload.
        assertTrue(sent("signfor").isEmpty());

        answers.clear();
        pp.money = "30.00";
        // The same param, now at 30.00, lies within waybill 02's bound and is uploaded as given.
        dm.payOrder(pp, answers);
        answers.await(1);
        assertTrue(answers.get(0), answers.get(0).startsWith("upload:"));
        assertEquals("30.00", last("signfor").get("money"));
    }

    @Test
    public void aPluginRefusalMarksTheRecordFailedAndUploadsNothing() throws Exception {
        // Less than a fen rounds to an amount of 0, which the plugin refuses.
        String reply = query("SD202310000002");
        PayParam pp = payParam(reply, 2);
        // Under one fen: it rounds to 0, which the plugin refuses.
        pp.money = "0.001";
        dm.payOrder(pp, answers);
        // Still 1 right after the call; the refusal moves it to 3.
        assertEquals(1, record(seqno(reply)).status);
        answers.await(1);
        assertEquals("fail:金额不是整数分", answers.get(0));
        assertEquals(3, record(seqno(reply)).status);
        // Waits 300 ms so that a late upload, if any, would show up.
        HostApp.idle(300);
        assertTrue(sent("signfor").isEmpty());

        // A signing service that answers no JSON fails the payment before the plugin opens.
        String unsigned = query("SD202310000003");
        // Points every request, signing included, at a /down path that answers no JSON; finally
        // restores the base url.
        System.setProperty("dhjt.server", HostApp.server.baseUrl() + "/down");
        try {
            dm.payOrder(payParam(unsigned, 2), answers);
            answers.await(2);
        } finally {
            System.setProperty("dhjt.server", HostApp.server.baseUrl());
        }
        assertEquals("fail:签名失败", answers.get(1));
        assertTrue(sent("signfor").isEmpty());
    }

    @Test
    public void aDuplicateMerchantOrderIsReUploadedFromTheStoredPayData() throws Exception {
        String reply = query("SD202310000006");
        String seqno = seqno(reply);
        dm.payOrder(payParam(reply, 2), answers);
        answers.await(2);
        String paid = answers.get(0);

        answers.clear();
        // Reusing the reply reuses the seqno and so the merchant order, which the plugin refuses
        // as a duplicate.
        dm.payOrder(payParam(reply, 2), answers);
        // Waits for one answer, a second signfor and status 4 together.
        HostApp.await(() -> answers.size() == 1 && sent("signfor").size() == 2 && record(seqno).status == 4);
        // The answer repeats the first payment's, and the re-upload is for the same seqno.
        assertEquals(paid, answers.get(0));
        assertEquals(seqno, sent("signfor").get(1).get("seqno"));
        Application app = (Application) dm.getContext();
        // The duplicate also starts ReActivity.
        assertEquals(ReActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without the stored pay data the plugin's order is saved again, and reported once.
        new PerferctDao(app).saveData("E310100001", "SD202310000006", seqno, PerferctDao.DataType.DATA_PAY, "");
        answers.clear();
        dm.payOrder(payParam(reply, 2), answers);
        HostApp.await(() -> sent("signfor").size() == 3 && record(seqno).status == 4);
        // Idling 300 ms more shows that no second answer follows.
        HostApp.idle(300);
        assertEquals(Collections.singletonList(paid), answers);
        // The plugin's order was written back into payData.
        assertTrue(record(seqno).payData.contains(answers.bundle(0).getString("orderId")));
    }

    @Test
    public void aRejectedUploadAfterACardPaymentReachesOnFail() throws Exception {
        // Two queries of one waybill: one is paid in cash, so the card payment of the other is refused on upload.
        String first = query("SD202310000008");
        String second = query("SD202310000008");
        // The cash payment of the second query runs first, so the waybill is already paid when the
        // card upload arrives.
        dm.payOrder(payParam(second, 1), answers.tagged("cash:"));
        answers.await(1);
        dm.payOrder(payParam(first, 2), answers.tagged("card:"));
        answers.await(3);
        assertTrue(answers.get(1), answers.get(1).matches("card:paid:\\d{6}"));
        assertEquals("card:fail:数据上送失败:运单SD202310000008已完成缴费", answers.get(2));
        TradeInfo t = record(seqno(first));
        // Status stays 2: the plugin paid, the upload was refused, and the pay data is kept.
        assertEquals(2, t.status);
        assertNotNull(t.payData);
    }
}
