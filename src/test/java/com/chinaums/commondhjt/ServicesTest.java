/*
 * Exercises the DHJTManager services that go through the card plugin, along with the server's
 * transaction history. The plugin services are device id, payment, balance, settlement slip and
 * daily statistics. Every manager call answers into one shared Answers collector, which the test
 * reads back by index. Payments made with HostApp.pay return their result directly and add nothing
 * to Answers, so the counts passed to await cover only the manager calls. The plugin prints its
 * slips instead of answering, so they are checked by capturing System.out.
 */
package com.chinaums.commondhjt;

import static com.chinaums.commondhjt.HostApp.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.chinaums.commondhjt.service.DHJTManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The plugin's services and the transaction history from the server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * These waybills are paid with payment types 2 and 1; the slip and history checks below tie
     * the first to the 12.50 card line and the second to the 18.60 cash line.
     */
    private static final String CARD = "SD202310000001";
    private static final String CASH = "SD202310000005";
    private final DHJTManager dm = DHJTManager.getInstance();
    private final Answers answers = new Answers();
    /**
     * This is today's date in yyyyMMdd, the day format that printBalance and queryHistory take.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** Runs the action with System.out captured until the text holds the marker; returns the text. */
    private String printed(Runnable action, String marker) throws Exception {
        // The old stream is kept so that the finally block restores it even when the action or the
        // wait throws. The capturing PrintStream autoflushes and uses UTF-8, so the Chinese slip
        // text comes back intact.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            action.run();
            // The action only starts the printing. Waiting for the marker lets the output arrive,
            // and the short idle afterwards gives lines printed after the marker time to reach the
            // buffer.
            HostApp.await(() -> buf.toString("UTF-8").contains(marker));
            HostApp.idle(100);
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void pluginServicesAnswerFromThePluginAndPrintTheDaysTotals() throws Exception {
        HostApp.login();

        dm.getDeviceId(answers);
        answers.await(1);
        assertEquals("ok", answers.get(0));
        assertEquals("STANDIN-POS-0001", answers.bundle(0).getString("deviceId"));

        // setDevice hands the login's merchant and terminal to the plugin, which then pays for
        // them when a payment names none.
        dm.setDevice();
        dm.payOrderWithUms("SV-" + System.nanoTime(), "1.00", 2, "seq-1", "", "", "E310100001", answers);
        answers.await(2);
        assertTrue(answers.get(1), answers.get(1).startsWith("ok:"));
        assertEquals("898110070110001/11000001", answers.bundle(1).getString("billsMID") + "/" + answers.bundle(1).getString("billsTID"));

        // HostApp.pay hands back the plugin's bundle, so the voucher number can be found on the
        // slip later; Answers stays at two entries.
        String voucher = pay(CARD, 2).getString("voucherNo");
        pay(CASH, 1);
        assertEquals(2, answers.size());

        dm.balanceQuery(answers);
        answers.await(3);
        // The balance is the opening 100000000 fen less 100 for the 1.00 order and 1250 for the
        // card payment, which gives 99998650. The cash payment does not touch it.
        assertEquals("balance:" + (100000000L - 100 - 1250), answers.get(2));

        // The slip is caught from standard output until its title appears.
        String slip = printed(() -> dm.printBalance(today, answers), "结算总计单");
        assertEquals("printBalance answers nothing on success", 3, answers.size());
        assertTrue(slip, slip.contains("*text l 北京朝阳网点\n"));
        assertTrue(slip, slip.contains("*text l 898110070110001\n"));
        assertTrue(slip, slip.contains("交易日期(DATE):" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(slip, slip.contains("*text l 刷卡消费         1      12.50\n"));
        assertTrue(slip, slip.contains("*text l 现金消费         1      18.60\n"));
        assertTrue(slip, slip.contains("*text l 刷卡撤销         0      (0.00)\n"));
        // The totals are 1 + 1 = 2 sales and 12.50 + 18.60 = 31.10. The 1.00 plugin order from
        // this test is not among them.
        assertTrue(slip, slip.contains("*text l 合计             2     31.10\n"));
        // The card sale is listed by its voucher number and masked card number.
        assertTrue(slip, slip.contains("*text l " + voucher + " S 622202******0001 12.50\n"));
        assertTrue(slip, slip.contains("*text l 1                    18.60 \n"));

        // A day with no trades is the one case in which printBalance answers, and it answers with
        // a failure.
        dm.printBalance("20000101", answers);
        answers.await(4);
        assertEquals("fail:当前日期无交易记录", answers.get(3));

        // The plugin counts today's standing card payments of this operator: the two above.
        String stat = printed(() -> dm.printUmsStat(), "结算统计");
        // 13.50 is the 1.00 order plus the 12.50 card payment.
        assertTrue(stat, stat.contains("操作员 E310100001\n消费笔数 2\n消费金额 13.50"));
    }

    @Test
    public void historyListsTheServersRecordsByItemAndByDatePage() throws Exception {
        HostApp.login();
        // Before any payment, today's history fails with the same message as a day that has no
        // trades.
        dm.queryHistory(1, 10, today, answers);
        answers.await(1);
        assertEquals("fail:当前日期无交易记录", answers.get(0));

        String voucher = pay(CARD, 2).getString("voucherNo");
        pay(CASH, 1);

        // Each query by waybill answers once, so each await raises the expected count by one. The
        // third waybill was never paid, so it fails.
        dm.queryHistory(CARD, answers);
        answers.await(2);
        dm.queryHistory(CASH, answers);
        answers.await(3);
        dm.queryHistory("SD202310000007", answers);
        answers.await(4);
        // Answers.ok gives the payload of an ok answer, here a JSON array of that waybill's
        // records.
        JSONArray card = new JSONArray(Answers.ok(answers.get(1)));
        assertEquals(1, card.length());
        // The pay_type "02" matches the payment type 2 that was given to pay.
        assertEquals("02", card.getJSONObject(0).getString("pay_type"));
        assertEquals("12.50", card.getJSONObject(0).getString("amount"));
        assertEquals(voucher, card.getJSONObject(0).getString("vouch_no"));
        assertEquals("01", new JSONArray(Answers.ok(answers.get(2))).getJSONObject(0).getString("pay_type"));
        assertEquals("18.60", new JSONArray(Answers.ok(answers.get(2))).getJSONObject(0).getString("amount"));
        assertEquals("fail:当前日期无交易记录", answers.get(3));

        // By date: page number, records per page, day (yyyyMMdd).
        dm.queryHistory(1, 10, today, answers);
        answers.await(5);
        JSONObject all = new JSONObject(Answers.ok(answers.get(4)));
        // totalcount comes back as a string and counts both payments.
        assertEquals("2", all.getString("totalcount"));
        assertEquals(2, all.getJSONArray("recordarray").length());

        // With one record per page, page 1 holds the card payment and page 2 the cash one, the
        // order in which they were paid.
        dm.queryHistory(1, 1, today, answers);
        answers.await(6);
        dm.queryHistory(2, 1, today, answers);
        answers.await(7);
        JSONArray page1 = new JSONObject(Answers.ok(answers.get(5))).getJSONArray("recordarray");
        JSONArray page2 = new JSONObject(Answers.ok(answers.get(6))).getJSONArray("recordarray");
        assertEquals(1, page1.length());
        assertEquals(1, page2.length());
        assertEquals(CARD, page1.getJSONObject(0).getString("itemid"));
        assertEquals(CASH, page2.getJSONObject(0).getString("itemid"));
        assertNotEquals(page1.toString(), page2.toString());

        dm.queryHistory(1, 10, "20000101", answers);
        answers.await(8);
        assertEquals("fail:当前日期无交易记录", answers.get(7));
    }
}
