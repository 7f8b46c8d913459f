/*
 * Drives the manager singleton's waybill queries and raw posting calls against HostApp's local
 * server, and collects every callback as tagged text in an Answers queue. Most tests log in, make
 * a call, and read answers in order with next() or wait with HostApp.await. They then check the
 * reply JSON, the form the server recorded (through lastRequest or the server's request list), and
 * the record stored under the reply's seqno. In that record, signForType is 0 for query, 1 for
 * quickquery, 2 for a merge and 4 for a split. The singleton and ServerParams keep state from one
 * test to the next, so the tests count requests before and after a call rather than from zero.
 */
package com.chinaums.commondhjt;

import static com.chinaums.commondhjt.HostApp.item;
import static com.chinaums.commondhjt.HostApp.lastRequest;
import static com.chinaums.commondhjt.HostApp.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.bean.TradeInfo;
import com.chinaums.commondhjt.model.PayParam;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection3;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The waybill queries (query, quickquery, mergequery in both forms, splitQuery) and
 * the other calls (postWithMyAction, createMessageId, the older HttpAsyncConnection3), then the
 * rules they rest on: the waybill length check, no network, not logged in, and a waybill already
 * signed for.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    /**
     * Employee id that login() leaves in the parameters; every form posted after login is expected
     * to carry it as employeeid.
     */
    private static final String EMPLOYEE = "E310100001";
    /**
     * Failure text every call reports when no employee id is held, checked in the no-login test.
     */
    private static final String NOT_LOGGED_IN = "本地参数获取失败！（需要重新登录）";
    /**
     * Failure text for a waybill longer than thirty characters, reported before anything is
     * posted.
     */
    private static final String TOO_LONG = "运单号不能超过30位";
    /**
     * Failure text for a merge of fewer than two waybills: the message of the thrown exception in
     * one form, and the onFail payload in the other.
     */
    private static final String TOO_FEW = "合并支付至少需要两个运单";

    /**
     * The manager is a singleton shared by every test in the run, so each test sets up what it
     * needs through login() or init rather than relying on a fresh instance.
     */
    private final DHJTManager dm = DHJTManager.getInstance();
    /**
     * One per test instance; it receives every callback as "tag:payload" text in the order the
     * callbacks arrive.
     */
    private final Answers answers = new Answers();

    // ---- helpers -------------------------------------------------------------------------

    /** The JSON of an "ok:" answer; fails the test on any other answer. */
    private static JSONObject ok(String answer) throws Exception {
        // Parses the payload so that fields such as seqno, money and itemid can be read directly.
        return new JSONObject(Answers.ok(answer));
    }

    private static int posted() {
        // Counts all requests the test server has recorded so far; tests compare it before and
        // after a call to show whether anything was posted.
        return HostApp.server.requests().size();
    }

    /** The stored record of a query answer, found by the answer's seqno. */
    private TradeInfo record(JSONObject reply) {
        // The reply's seqno is the key the manager stores a query under; if it is missing, the
        // assertion message names it.
        TradeInfo info = dm.queryTradeInfoWithSeqno(reply.optString("seqno"));
        assertNotNull("no stored record for seqno " + reply.optString("seqno"), info);
        return info;
    }

    private static String thirtyChars() {
        // Exactly thirty characters, the longest id the length check lets through; the server does
        // not know it, so a query of it fails at the server and not locally.
        return "SD2023100000000000000000000001";
    }

    // ---- waybill queries ----------------------------------------------------------

    @Test
    public void queryAnswersTheWaybillAndStoresItsRecord() throws Exception {
        // Without login() the manager fails every query locally, as the no-login test shows.
        login();
        ContentValues cv = item("SD202310000001");
        // An extra value from the caller; it is expected back unchanged in the reply.
        cv.put("memo", "放门口");
        dm.query(cv, answers);
        JSONObject reply = ok(answers.next());
        assertEquals(0, reply.getInt("code"));
        assertEquals("SD202310000001", reply.getString("itemid"));
        assertEquals("12.50", reply.getString("money"));
        assertEquals("陈晓明", reply.getString("addressee"));
        assertEquals("放门口", reply.getString("memo"));
        assertTrue(reply.getString("seqno").length() > 0);

        // The form actually posted: the manager adds action and employeeid, osType is expected as
        // 01, and id_message is the six-digit counter checked in the createMessageId test.
        Map<String, String> sent = lastRequest();
        assertEquals("query", sent.get("action"));
        assertEquals("SD202310000001", sent.get("itemid"));
        assertEquals(EMPLOYEE, sent.get("employeeid"));
        assertEquals("01", sent.get("osType"));
        assertTrue(sent.get("id_message"), sent.get("id_message").matches("\\d{6}"));

        // After a plain query the stored record keeps status 0, and its querydata holds the reply
        // plus signForType 0.
        TradeInfo info = record(reply);
        assertEquals("SD202310000001", info.itemId);
        assertEquals(reply.getString("seqno"), info.seqno);
        assertEquals(0, info.status);
        JSONObject stored = new JSONObject(info.querydata);
        assertEquals(0, stored.getInt("signForType"));
        assertEquals("12.50", stored.getString("money"));
        assertEquals(reply.getString("mer_order_id"), stored.getString("mer_order_id"));
    }

    @Test
    public void quickqueryTakesTheGivenMoneyAndStoresSignForType1() throws Exception {
        login();
        ContentValues cv = item("SD202310000002");
        // quickquery takes the money from the caller rather than from the server, and both the
        // posted form and the reply carry it.
        cv.put("money", "30.00");
        dm.quickquery(cv, answers);
        JSONObject reply = ok(answers.next());
        assertEquals("SD202310000002", reply.getString("itemid"));
        assertEquals("30.00", reply.getString("money"));
        // A quick query's reply is expected to carry modify_amt "2".
        assertEquals("2", reply.getString("modify_amt"));

        Map<String, String> sent = lastRequest();
        assertEquals("quickquery", sent.get("action"));
        assertEquals("30.00", sent.get("money"));
        assertEquals(EMPLOYEE, sent.get("employeeid"));

        TradeInfo info = record(reply);
        assertEquals("SD202310000002", info.itemId);
        assertEquals(0, info.status);
        JSONObject stored = new JSONObject(info.querydata);
        // signForType 1 marks a record made by quickquery.
        assertEquals(1, stored.getInt("signForType"));
        assertEquals("30.00", stored.getString("money"));
    }

    @Test
    public void splitQueryAnswersTheFirstBillOfASplitWaybill() throws Exception {
        login();
        // splitQuery posts action P074 rather than an action named like the other queries.
        dm.splitQuery(item("SD202310000004"), answers);
        JSONObject reply = ok(answers.next());
        assertEquals("SD202310000004", reply.getString("itemid"));
        assertEquals("200.00", reply.getString("money"));
        // The answer is for the first bill (bill_seq 1), and its memo is itself a JSON string
        // carrying the cansplit flag.
        assertEquals("1", reply.getString("bill_seq"));
        assertEquals("true", new JSONObject(reply.getString("memo")).getString("cansplit"));
        assertEquals("P074", lastRequest().get("action"));
        assertEquals(EMPLOYEE, lastRequest().get("employeeid"));

        TradeInfo info = record(reply);
        assertEquals("SD202310000004", info.itemId);
        assertEquals(0, info.status);
        // signForType 4 marks a split query's record.
        assertEquals(4, new JSONObject(info.querydata).getInt("signForType"));
    }

    @Test
    public void mergequeryChainsTheWaybillsAndAnswersTheirSum() throws Exception {
        login();
        // The children's money, each from its own query.
        List<String> children = Arrays.asList("SD202310000005", "SD202310000006", "SD202310000007");
        // BigDecimal keeps the sum exact; the three children's money must add up to 51.90, which
        // the merge total must then equal.
        BigDecimal sum = BigDecimal.ZERO;
        for (String child : children) {
            dm.query(item(child), answers);
            sum = sum.add(new BigDecimal(ok(answers.next()).getString("money")));
        }
        assertEquals("51.90", sum.toPlainString());

        // Taken before the merge, so the subList below holds only the merge's own requests.
        int before = posted();
        dm.mergequery(new ArrayList<>(children), answers);
        // A merge answers three times (total, then vitemid, then the final reply), so the test
        // waits for all three or for any failure instead of a single next().
        HostApp.await(() -> answers.size() == 3 || answers.stream().anyMatch(a -> a.startsWith("fail:")));
        assertEquals("total:" + sum.toPlainString(), answers.get(0));
        // The merge's own id is expected to start with HB; it is taken from the second answer and
        // compared with every later step.
        assertTrue(answers.get(1), answers.get(1).startsWith("vitemid:HB"));
        String vitemid = answers.get(1).substring("vitemid:".length());
        JSONObject reply = ok(answers.get(2));
        assertEquals(vitemid, reply.getString("vitemid"));
        assertEquals(sum.toPlainString(), reply.getString("mergemoney"));

        // One request per child: flag 0 starts the chain, 1 adds, 2 closes it.
        List<Map<String, String>> sent = HostApp.server.requests().subList(before, posted());
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("mergequery", sent.get(i).get("action"));
            assertEquals(children.get(i), sent.get(i).get("itemid"));
            assertEquals(String.valueOf(i), sent.get(i).get("flag"));
            // The first step's empty vitemid is not sent (empty values are left off the form).
            assertEquals(i == 0 ? null : vitemid, sent.get(i).get("vitemid"));
            assertEquals(EMPLOYEE, sent.get(i).get("employeeid"));
        }
        // The first request carries the whole child list as a JSON array string.
        assertEquals(new JSONArray(children).toString(), sent.get(0).get("childItems"));

        // Stored under the merge's id, with the total and every child.
        TradeInfo info = record(reply);
        // The record is stored under the merge's vitemid, not under any child's id.
        assertEquals(vitemid, info.itemId);
        assertEquals(0, info.status);
        JSONObject stored = new JSONObject(info.querydata);
        assertEquals(2, stored.getInt("signForType"));
        assertEquals(sum.toPlainString(), stored.getString("money"));
        assertEquals(new JSONArray(children).toString(), stored.getString("childItems"));
    }

    @Test
    public void mergequeryOfFewerThanTwoWaybillsThrowsMergeSizeException() throws Exception {
        login();
        int before = posted();
        // Both an empty list and a single waybill are too few; this two-argument form throws at
        // once instead of calling back.
        for (List<String> items : Arrays.<List<String>>asList(new ArrayList<String>(),
                new ArrayList<>(Collections.singletonList("SD202310000005")))) {
            try {
                dm.mergequery(items, answers);
                fail("no MergeSizeException for " + items);
            } catch (MergeSizeException e) {
                assertEquals(TOO_FEW, e.getMessage());
            }
        }
        // Waits a while longer to show that no late callback arrives and nothing reaches the
        // server.
        HostApp.idle(200);
        assertTrue(answers.toString(), answers.isEmpty());
        assertEquals(before, posted());
    }

    @Test
    public void mergequeryWithParamsReportsTooFewWaybillsThroughOnFail() throws Exception {
        login();
        int before = posted();
        // The form with params reports the same rule through the callback instead of throwing,
        // whether params is null or empty.
        dm.mergequery(new ArrayList<>(Collections.singletonList("SD202310000005")), null, answers);
        assertEquals(Collections.singletonList("fail:" + TOO_FEW), answers);
        answers.clear();
        dm.mergequery(new ArrayList<String>(), new ContentValues(), answers);
        assertEquals(Collections.singletonList("fail:" + TOO_FEW), answers);
        answers.clear();
        HostApp.idle(200);
        assertEquals(before, posted());

        // With two waybills and the caller's params (built as createParams builds them, plus a
        // memo), the chain is flag 0 then flag 2, and the memo goes on both.
        Context ctx = dm.getContext();
        // createParams builds the standard form for an action; the merge is expected to keep the
        // caller's extra memo on every step.
        ContentValues cv = ServerParams.getInstance().createParams(ctx, "mergequery");
        cv.put("memo", "同一收件人");
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000001", "SD202310000002")), cv, answers);
        HostApp.await(() -> answers.size() == 3 || answers.stream().anyMatch(a -> a.startsWith("fail:")));
        // 12.50 for the first waybill plus 35.00 for the second (the money the server answers for
        // it in the HttpAsyncConnection3 test) gives 47.50.
        assertEquals("total:47.50", answers.get(0));
        JSONObject reply = ok(answers.get(2));
        assertEquals("47.50", reply.getString("mergemoney"));
        List<Map<String, String>> sent = HostApp.server.requests().subList(before, posted());
        assertEquals(2, sent.size());
        // With only two children there is no middle step: flag 0, then flag 2, with no flag 1.
        assertEquals("0", sent.get(0).get("flag"));
        assertEquals("2", sent.get(1).get("flag"));
        for (Map<String, String> s : sent) {
            assertEquals("mergequery", s.get("action"));
            assertEquals("同一收件人", s.get("memo"));
        }
        assertEquals(2, new JSONObject(record(reply).querydata).getInt("signForType"));
    }

    // ---- other calls -------------------------------------------------------------

    @Test
    public void postWithMyActionHandsOnTheServersAnswer() throws Exception {
        login();
        ContentValues cv = new ContentValues();
        cv.put("employeeid", EMPLOYEE);
        cv.put("itemid", "SD202310000001");
        // The action name is not checked locally; whatever the server answers, even a non-zero
        // code, is handed on under the result: tag.
        dm.postWithMyAction(cv, "nosuchaction", answers);
        String answer = answers.next();
        assertTrue(answer, answer.startsWith("result:"));
        JSONObject reply = new JSONObject(answer.substring("result:".length()));
        assertTrue("code should be non-zero: " + reply, reply.getInt("code") != 0);
        assertEquals("未知的action: nosuchaction", reply.getString("msg"));
        Map<String, String> sent = lastRequest();
        assertEquals("nosuchaction", sent.get("action"));
        assertEquals("SD202310000001", sent.get("itemid"));
        // A custom action still gets the six-digit id_message the manager adds.
        assertTrue(sent.get("id_message"), sent.get("id_message").matches("\\d{6}"));

        // A known action gets its ordinary answer, passed on as it came.
        dm.postWithMyAction(cv, "query", answers);
        answer = answers.next();
        assertTrue(answer, answer.startsWith("result:"));
        reply = new JSONObject(answer.substring("result:".length()));
        assertEquals(0, reply.getInt("code"));
        // The same money that query gets for this waybill, so the reply was passed on unchanged.
        assertEquals("12.50", reply.getString("money"));
    }

    @Test
    public void createMessageIdCountsInSixDigitsAndWrapsAfter999999() throws Exception {
        // Only setUp and init, with no login: the counter lives in the DHJTServer preferences and
        // needs nothing but a context.
        Application app = HostApp.setUp();
        dm.init(app, new Answers());
        SPUtils sp = new SPUtils("DHJTServer", app);

        // The stored value is the last id handed out; each call adds one, stores it and returns it
        // padded to six digits. From 41 that gives 000042, then 000043, leaving 43 stored.
        sp.putLong("MessageID", 41);
        assertEquals("000042", dm.createMessageId());
        assertEquals("000043", dm.createMessageId());
        assertEquals(43, sp.getLong("MessageID"));

        // From 999998 the next id is 999999; the count then wraps to 000000 instead of reaching
        // seven digits, and goes on to 000001 with 1 stored.
        sp.putLong("MessageID", 999998);
        assertEquals("999999", dm.createMessageId());
        assertEquals("000000", dm.createMessageId());
        assertEquals("000001", dm.createMessageId());
        assertEquals(1, sp.getLong("MessageID"));

        // Each request carries the next id as id_message.
        login();
        // The preferences are opened again from the manager's context after login and primed at
        // 999999, so the query's id_message must show the wrap to 000000.
        sp = new SPUtils("DHJTServer", dm.getContext());
        sp.putLong("MessageID", 999999);
        dm.query(item("SD202310000001"), answers);
        ok(answers.next());
        assertEquals("000000", lastRequest().get("id_message"));
    }

    @Test
    public void httpAsyncConnection3GetAndPostReachTheirListeners() throws Exception {
        login();
        // The agent endpoint on the test server; the other calls take the full URL from the
        // caller.
        String agent = HostApp.server.baseUrl() + "/expy_mobile_agent/agent";

        // get carries all its parameters in the query string; the listener receives the raw
        // response body.
        new HttpAsyncConnection3().get(agent + "?action=query&employeeid=" + EMPLOYEE + "&itemid=SD202310000001",
                result -> answers.add("get:" + result));
        String answer = answers.next();
        assertTrue(answer, answer.startsWith("get:"));
        JSONObject reply = new JSONObject(answer.substring("get:".length()));
        assertEquals(0, reply.getInt("code"));
        assertEquals("SD202310000001", reply.getString("itemid"));
        assertEquals("query", lastRequest().get("action"));

        ContentValues cv = new ContentValues();
        cv.put("action", "query");
        cv.put("employeeid", EMPLOYEE);
        cv.put("itemid", "SD202310000002");
        cv.put("memo", "旧接口");
        // post with ContentValues sends them as form fields; the reply echoes the memo, and this
        // waybill's money is 35.00.
        new HttpAsyncConnection3().post(agent, cv, result -> answers.add("post:" + result));
        answer = answers.next();
        assertTrue(answer, answer.startsWith("post:"));
        reply = new JSONObject(answer.substring("post:".length()));
        assertEquals(0, reply.getInt("code"));
        assertEquals("35.00", reply.getString("money"));
        assertEquals("旧接口", reply.getString("memo"));
        assertEquals("SD202310000002", lastRequest().get("itemid"));
        List<Map<String, String>> heads = HostApp.server.headers();
        // The newest recorded headers show the user agent this class sends.
        assertEquals("DHJTAndroidApp/1.0.0", heads.get(heads.size() - 1).get("user-agent"));

        // A string body is sent as it is, and a request's own header reaches the server.
        new HttpAsyncConnection3().post(agent, "action=query&employeeid=" + EMPLOYEE + "&itemid=SD202310000003",
                result -> answers.add("string:" + result));
        answer = answers.next();
        assertTrue(answer, answer.startsWith("string:"));
        assertEquals("SD202310000003", new JSONObject(answer.substring("string:".length())).getString("itemid"));
        assertEquals("SD202310000003", lastRequest().get("itemid"));
        ContentValues header = new ContentValues();
        header.put("X-Courier", "h3");
        // The four-argument post adds the given values as request headers; the server's record
        // keys them in lower case.
        new HttpAsyncConnection3().post(agent, cv, result -> answers.add("header:" + result), header);
        assertTrue(answers.next().startsWith("header:{"));
        heads = HostApp.server.headers();
        assertEquals("h3", heads.get(heads.size() - 1).get("x-courier"));

        // More requests than the manager runs at once: each still reaches its own listener.
        List<String> ids = Arrays.asList("SD202310000001", "SD202310000002", "SD202310000003",
                "SD202310000005", "SD202310000007", "SD202310000008");
        for (String id : ids) {
            ContentValues one = new ContentValues();
            one.put("action", "query");
            one.put("employeeid", EMPLOYEE);
            one.put("itemid", id);
            // Each listener captures its own id, so an answer delivered to the wrong listener
            // would show up as an itemid mismatch below.
            new HttpAsyncConnection3().post(agent, one, result -> answers.add(id + "=" + result));
        }
        // Completion order is not fixed, so the test waits for the count and then checks the
        // answers as a set.
        HostApp.await(() -> answers.size() == ids.size());
        Set<String> heard = new HashSet<>();
        for (String a : answers) {
            String id = a.substring(0, a.indexOf('='));
            JSONObject r = new JSONObject(a.substring(a.indexOf('=') + 1));
            assertEquals(id, r.getString("itemid"));
            heard.add(id);
        }
        // Six answers and a six-element set together mean each listener heard exactly once.
        assertEquals(new HashSet<>(ids), heard);
        answers.clear();

        // A status outside 200..399 reaches the listener as the network error text.
        new HttpAsyncConnection3().post(HostApp.server.baseUrl() + "/nowhere", cv, result -> answers.add("post:" + result));
        assertEquals("post:网络连接错误", answers.next());

        // A URL without a scheme answers its error and frees its slot: after more such calls than
        // the manager runs at once, a good request still answers.
        for (int i = 0; i < 4; i++) {
            new HttpAsyncConnection3().get("127.0.0.1/expy_mobile_agent/agent", result -> answers.add("bad:" + result));
            // Each bad URL must answer and release its slot; otherwise, after four of them, the
            // good post below could not be served.
            assertEquals("bad:请求地址错误", answers.next());
        }
        new HttpAsyncConnection3().post(agent, cv, result -> answers.add("post:" + result));
        // The same cv as the earlier post, so the server answers 35.00 again.
        assertEquals("35.00", new JSONObject(answers.next().substring("post:".length())).getString("money"));
    }

    // ---- the rules the calls rest on -----------------------------------------------------

    @Test
    public void thirtyCharactersReachTheServerAndThirtyOneFailBeforeAnyPost() throws Exception {
        login();
        String thirty = thirtyChars();
        String thirtyOne = thirty + "1";
        assertEquals(30, thirty.length());
        assertEquals(31, thirtyOne.length());

        // Thirty characters go to the server, which does not know the waybill.
        dm.query(item(thirty), answers);
        // The server's unknown-waybill message is passed on after the fail: tag.
        assertEquals("fail:运单不存在: " + thirty, answers.next());
        assertEquals("query", lastRequest().get("action"));
        assertEquals(thirty, lastRequest().get("itemid"));
        dm.quickquery(item(thirty), answers);
        assertEquals("fail:运单不存在: " + thirty, answers.next());
        assertEquals("quickquery", lastRequest().get("action"));
        dm.splitQuery(item(thirty), answers);
        assertEquals("fail:运单不存在: " + thirty, answers.next());
        assertEquals("P074", lastRequest().get("action"));
        dm.mergequery(new ArrayList<>(Arrays.asList(thirty, "SD202310000001")), answers);
        // In a merge the failing child's id is quoted in front of the server's message, and the
        // chain stops at the first child, whose request is the last one sent.
        assertEquals("fail:\"" + thirty + "\"运单不存在: " + thirty, answers.next());
        assertEquals(thirty, lastRequest().get("itemid"));

        // Thirty-one fail at once and nothing is posted.
        int before = posted();
        dm.query(item(thirtyOne), answers);
        dm.quickquery(item(thirtyOne), answers);
        dm.splitQuery(item(thirtyOne), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000001", thirtyOne)), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList(thirtyOne, "SD202310000001")), null, answers);
        // Five identical failures in call order; both merge forms check every child, whether the
        // long one comes first or second.
        assertEquals(Collections.nCopies(5, "fail:" + TOO_LONG), answers);
        // The extra wait shows that no late callback arrives and nothing reaches the server.
        HostApp.idle(200);
        assertEquals(5, answers.size());
        assertEquals(before, posted());
    }

    @Test
    public void withoutANetworkEveryCallAnswersOnNetErrorAndPostsNothing() throws Exception {
        login();
        // The shadowed connectivity service reports no active network, and every call checks this
        // before posting.
        shadowOf((ConnectivityManager) dm.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        int before = posted();
        dm.query(item("SD202310000001"), answers);
        dm.quickquery(item("SD202310000001"), answers);
        dm.splitQuery(item("SD202310000004"), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000005", "SD202310000006")), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000005", "SD202310000006")), null, answers);
        dm.postWithMyAction(item("SD202310000001"), "query", answers);
        // Every call answers with the bare tag net and no payload, postWithMyAction included.
        assertEquals(Collections.nCopies(6, "net"), answers);
        HostApp.idle(200);
        assertEquals(6, answers.size());
        assertEquals(before, posted());
    }

    @Test
    public void withoutALoginEveryQueryFailsAndPostsNothing() throws Exception {
        // A fresh application with no login() call.
        Application app = HostApp.setUp();
        dm.init(app, new Answers());
        // ServerParams outlives a test in this sandbox: clear what an earlier login left.
        ServerParams.getInstance()._employeeID = null;
        int before = posted();
        dm.query(item("SD202310000001"), answers);
        dm.quickquery(item("SD202310000001"), answers);
        dm.splitQuery(item("SD202310000004"), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000005", "SD202310000006")), answers);
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000005", "SD202310000006")), null, answers);
        // The history and balance calls fail the same way, which makes eight answers in all.
        dm.queryHistory(1, 10, "20231001", answers);
        dm.queryHistory("SD202310000001", answers);
        dm.printBalance("20231001", answers);
        assertEquals(Collections.nCopies(8, "fail:" + NOT_LOGGED_IN), answers);
        HostApp.idle(200);
        assertEquals(8, answers.size());
        assertEquals(before, posted());
        // Nothing was stored, so a lookup by any seqno yields null.
        assertNull(dm.queryTradeInfoWithSeqno("1"));
    }

    @Test
    public void aWaybillSignedForFailsItsQueryWithTheServersMessage() throws Exception {
        login();
        dm.query(item("SD202310000003"), answers);
        String reply = answers.next();
        JSONObject queried = ok(reply);

        // Signed for through the library: a cash payment of the queried waybill.
        PayParam pp = PayParam.createPayParam(reply.substring("ok:".length()));
        // A payType of 1 is posted as paytype 01 in the signfor upload checked below.
        pp.payType = 1;
        dm.payOrder(pp, answers);
        // A successful sign-for upload answers under the upload: tag.
        String upload = answers.next();
        assertTrue(upload, upload.startsWith("upload:"));
        Map<String, String> sent = lastRequest();
        assertEquals("signfor", sent.get("action"));
        assertEquals("SD202310000003", sent.get("itemid"));
        assertEquals(queried.getString("seqno"), sent.get("seqno"));
        assertEquals("01", sent.get("paytype"));
        // After the upload the stored query record moves from status 0 to 4.
        assertEquals(4, record(queried).status);

        // The server's refusal for a paid waybill; every query kind passes it on unchanged.
        String paid = "运单SD202310000003已完成缴费";
        dm.query(item("SD202310000003"), answers);
        assertEquals("fail:" + paid, answers.next());
        dm.quickquery(item("SD202310000003"), answers);
        assertEquals("fail:" + paid, answers.next());
        dm.splitQuery(item("SD202310000003"), answers);
        assertEquals("fail:" + paid, answers.next());
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000003", "SD202310000001")), answers);
        // In a merge the paid child's id is quoted in front of the message, as for an unknown
        // child.
        assertEquals("fail:\"SD202310000003\"" + paid, answers.next());
        // A paid waybill later in a merge chain fails the step that adds it.
        dm.mergequery(new ArrayList<>(Arrays.asList("SD202310000001", "SD202310000003")), answers);
        assertEquals("fail:\"SD202310000003\"" + paid, answers.next());
        // Each call answered exactly once, and next() consumed them all, so nothing is left.
        HostApp.idle(200);
        assertTrue(answers.toString(), answers.isEmpty());
    }
}
