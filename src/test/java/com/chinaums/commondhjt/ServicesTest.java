package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.service.DHJTManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 10 and 11: the plugin's services and the transaction history from the server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String CARD = "SD202310000001";
    private static final String CASH = "SD202310000005";
    private final DHJTManager dm = DHJTManager.getInstance();
    private final List<String> answers = new ArrayList<>();
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** Queries the waybill and pays it through payOrder; waits for the upload; returns the card voucher (or null). */
    private String pay(String itemid, int payType) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("itemid", itemid);
        final String[] reply = new String[1];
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
        final PayParam pp = PayParam.createPayParam(reply[0]);
        pp.payType = payType;
        final String[] voucher = new String[1];
        dm.payOrder(pp, new PayOrderCallBack() {
            @Override
            public void onUploadSuccess(String result) {
            }

            @Override
            public void onPaySuccess(Bundle bd) {
                if (bd.getString("voucherNo") != null) {
                    voucher[0] = bd.getString("voucherNo");
                }
            }

            @Override
            public void onFail(String msg) {
                answers.add("payFail:" + msg);
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        });
        HostApp.await(() -> dm.queryTradeInfoWithSeqno(pp.seqno) != null && dm.queryTradeInfoWithSeqno(pp.seqno).status == 4);
        return voucher[0];
    }

    private QueryHistroyCallback history() {
        return new QueryHistroyCallback() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onFail(String msg) {
                answers.add("fail:" + msg);
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        };
    }

    private DHJTCallBack balance() {
        return new DHJTCallBack() {
            @Override
            public void onSuccess(Bundle bundle) {
                answers.add("success");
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

    /** Runs the action with System.out captured until the text holds the marker; returns the text. */
    private String printed(Runnable action, String marker) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            action.run();
            HostApp.await(() -> buf.toString("UTF-8").contains(marker));
            HostApp.idle(100);
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void pluginServicesAnswerFromThePluginAndPrintTheDaysTotals() throws Exception {
        assertTrue(HostApp.login("zhangwei01", "zw123456").startsWith("ok:"));

        dm.getDeviceId(new GetDeviceIdCallBack() {
            @Override
            public void onSuccess(Bundle bundle) {
                answers.add("device:" + bundle.getString("deviceId"));
            }

            @Override
            public void onFail(Bundle bundle) {
                answers.add("fail");
            }

            @Override
            public void onNetError() {
                answers.add("net");
            }
        });
        HostApp.await(() -> answers.size() == 1);
        assertEquals("device:STANDIN-POS-0001", answers.get(0));

        // setDevice hands the login's merchant and terminal to the plugin, which then pays for
        // them when a payment names none.
        dm.setDevice();
        dm.payOrderWithUms("SV-" + System.nanoTime(), "1.00", 2, "seq-1", "", "", "E310100001",
                new AutoQuickPayCallBack() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        answers.add("paid:" + bundle.getString("billsMID") + "/" + bundle.getString("billsTID"));
                    }

                    @Override
                    public void onFail(String msg) {
                        answers.add("fail:" + msg);
                    }

                    @Override
                    public void onNetError() {
                        answers.add("net");
                    }
                });
        HostApp.await(() -> answers.size() == 2);
        assertEquals("paid:898110070110001/11000001", answers.get(1));

        String voucher = pay(CARD, 2);
        pay(CASH, 1);
        assertEquals(2, answers.size());

        dm.balanceQuery(new BalanceQueryCallBack() {
            @Override
            public void onQuerySuccess(Bundle bundle) {
                answers.add("balance:" + bundle.getString("balance"));
            }

            @Override
            public void onFail(String msg) {
                answers.add("fail:" + msg);
            }

            @Override
            public void onNetWorkError() {
                answers.add("net");
            }
        });
        HostApp.await(() -> answers.size() == 3);
        assertEquals("balance:" + (100000000L - 100 - 1250), answers.get(2));

        String slip = printed(() -> dm.printBalance(today, balance()), "结算总计单");
        assertEquals("printBalance answers nothing on success", 3, answers.size());
        assertTrue(slip, slip.contains("*text l 北京朝阳网点\n"));
        assertTrue(slip, slip.contains("*text l 898110070110001\n"));
        assertTrue(slip, slip.contains("交易日期(DATE):" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(slip, slip.contains("*text l 刷卡消费         1      12.50\n"));
        assertTrue(slip, slip.contains("*text l 现金消费         1      18.60\n"));
        assertTrue(slip, slip.contains("*text l 刷卡撤销         0      (0.00)\n"));
        assertTrue(slip, slip.contains("*text l 合计             2     31.10\n"));
        assertTrue(slip, slip.contains("*text l " + voucher + " S 622202******0001 12.50\n"));
        assertTrue(slip, slip.contains("*text l 1                    18.60 \n"));

        dm.printBalance("20000101", balance());
        HostApp.await(() -> answers.size() == 4);
        assertEquals("fail:当前日期无交易记录", answers.get(3));

        // The plugin counts today's standing card payments of this operator: the two above.
        String stat = printed(() -> dm.printUmsStat(), "结算统计");
        assertTrue(stat, stat.contains("操作员 E310100001\n消费笔数 2\n消费金额 13.50"));
    }

    @Test
    public void historyListsTheServersRecordsByItemAndByDatePage() throws Exception {
        assertTrue(HostApp.login("zhangwei01", "zw123456").startsWith("ok:"));
        dm.queryHistory(1, 10, today, history());
        HostApp.await(() -> answers.size() == 1);
        assertEquals("fail:当前日期无交易记录", answers.get(0));

        String voucher = pay(CARD, 2);
        pay(CASH, 1);

        dm.queryHistory(CARD, history());
        HostApp.await(() -> answers.size() == 2);
        dm.queryHistory(CASH, history());
        HostApp.await(() -> answers.size() == 3);
        dm.queryHistory("SD202310000007", history());
        HostApp.await(() -> answers.size() == 4);
        JSONArray card = new JSONArray(answers.get(1));
        assertEquals(1, card.length());
        assertEquals("02", card.getJSONObject(0).getString("pay_type"));
        assertEquals("12.50", card.getJSONObject(0).getString("amount"));
        assertEquals(voucher, card.getJSONObject(0).getString("vouch_no"));
        assertEquals("01", new JSONArray(answers.get(2)).getJSONObject(0).getString("pay_type"));
        assertEquals("18.60", new JSONArray(answers.get(2)).getJSONObject(0).getString("amount"));
        assertEquals("fail:当前日期无交易记录", answers.get(3));

        // By date: page number, records per page, day (yyyyMMdd).
        dm.queryHistory(1, 10, today, history());
        HostApp.await(() -> answers.size() == 5);
        JSONObject all = new JSONObject(answers.get(4));
        assertEquals("2", all.getString("totalcount"));
        assertEquals(2, all.getJSONArray("recordarray").length());

        dm.queryHistory(1, 1, today, history());
        HostApp.await(() -> answers.size() == 6);
        dm.queryHistory(2, 1, today, history());
        HostApp.await(() -> answers.size() == 7);
        JSONArray page1 = new JSONObject(answers.get(5)).getJSONArray("recordarray");
        JSONArray page2 = new JSONObject(answers.get(6)).getJSONArray("recordarray");
        assertEquals(1, page1.length());
        assertEquals(1, page2.length());
        assertEquals(CARD, page1.getJSONObject(0).getString("itemid"));
        assertEquals(CASH, page2.getJSONObject(0).getString("itemid"));
        assertNotEquals(page1.toString(), page2.toString());

        dm.queryHistory(1, 10, "20000101", history());
        HostApp.await(() -> answers.size() == 8);
        assertEquals("fail:当前日期无交易记录", answers.get(7));
    }
}
