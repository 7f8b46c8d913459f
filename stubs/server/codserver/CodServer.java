// Stands in for the cash-on-delivery server and its signing service, which can't be had here.
// Accounts, waybills and problem types come from the class path resource /codserver/data.json;
// every answer is built from that data and from what this instance has recorded.
package codserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

public class CodServer {

    private static final String AGENT = "/expy_mobile_agent/agent";
    private static final String SIGN = "/expy_mobile_agent/sign";
    private static final String SIGN_KEY = "codserver-sign-key";
    private static final List<String> SIGN_FOR = Arrays.asList("signfor", "quicksignfor", "mergesignfor", "returnsignfor", "007");
    private static final List<String> OTHER = Arrays.asList("query", "quickquery", "P074", "mergequery", "returnquery",
            "quickcancel", "P099", "problem");
    private static final List<String> WAYBILL_KEYS = Arrays.asList("modify_amt", "liquidate_tenantno", "liquidate_posno",
            "mobile", "addressee", "carriage", "tenantno", "tenantname", "tenantorderid");
    /** seqno, vitemid and order ids stay unique across instances, so a client's local records never collide. */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> waybills = new LinkedHashMap<>();
    /** vitemid of a merge chain -> its waybill ids. */
    private final Map<String, List<String>> merges = new HashMap<>();
    /** seqno of an answered query -> the mer_order_id it was given. */
    private final Map<String, String> orders = new HashMap<>();
    /** Sign-fors, returns and cancels in arrival order; "active" is "false" once cancelled or returned. */
    private final List<Map<String, String>> txns = new ArrayList<>();
    private final List<Map<String, String>> problems = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final List<Map<String, String>> headers = new ArrayList<>();

    private CodServer(int port) throws IOException {
        InputStream in = CodServer.class.getResourceAsStream("/codserver/data.json");
        if (in == null) {
            throw new IOException("/codserver/data.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement w : data.getAsJsonArray("waybills")) {
            waybills.put(w.getAsJsonObject().get("itemid").getAsString(), w.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CodServer start(int port) throws IOException {
        return new CodServer(port);
    }

    public static void main(String[] args) throws IOException {
        CodServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Map<String, String>> headers() {
        return new ArrayList<>(headers);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        Map<String, String> head = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            head.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
        }
        String path = ex.getRequestURI().getPath();
        JsonObject reply;
        synchronized (this) {
            requests.add(form);
            headers.add(head);
            try {
                reply = AGENT.equals(path) ? agent(form) : SIGN.equals(path) ? sign(form) : null;
            } catch (RuntimeException e) {
                reply = error(1, "请求数据错误: " + e);
            }
        }
        // Any other path gets a web server's plain page, not JSON.
        byte[] body = (reply == null ? "404 Not Found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json;charset=UTF-8");
        if (head.getOrDefault("accept-encoding", "").contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(AGENT.equals(path) || SIGN.equals(path) ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        String text = (query == null ? "" : query + "&") + new String(buf.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private JsonObject agent(Map<String, String> f) {
        String action = f.getOrDefault("action", "");
        if ("loginSZ".equals(action) || "logging".equals(action)) {
            return login(f);
        }
        String cancelled = action.startsWith("cancel") ? action.substring("cancel".length()) : null;
        if (!OTHER.contains(action) && !SIGN_FOR.contains(action) && !SIGN_FOR.contains(cancelled)) {
            return error(1, "未知的action: " + action);
        }
        if (f.get("employeeid") == null) {
            return error(1, "缺少参数: employeeid");
        }
        if (find(data.getAsJsonArray("accounts"), "employeeid", f.get("employeeid")) == null) {
            return error(1, "员工不存在: " + f.get("employeeid"));
        }
        if (!"P099".equals(action) && f.get("itemid") == null) {
            return error(1, "缺少参数: itemid");
        }
        switch (action) {
            case "query":
            case "quickquery":
            case "P074":
                return query(action, f);
            case "mergequery":
                return mergeQuery(f);
            case "returnquery":
                return returnQuery(f);
            case "quickcancel":
                return quickCancel(f);
            case "P099":
                return history(f);
            case "problem":
                return problem(f);
            default:
                return cancelled != null ? cancel(action, f) : signFor(action, f);
        }
    }

    private JsonObject login(Map<String, String> f) {
        if (f.get("account") == null || f.get("password") == null) {
            return error(1, "缺少参数: account/password");
        }
        JsonObject account = find(data.getAsJsonArray("accounts"), "account", f.get("account"));
        if (account == null) {
            return error(1, "账号不存在");
        }
        if (!account.get("password").getAsString().equals(f.get("password"))) {
            return error(1, "密码错误");
        }
        JsonObject r = ok("登录成功");
        for (Map.Entry<String, JsonElement> e : account.entrySet()) {
            if (!"password".equals(e.getKey())) {
                r.add(e.getKey(), e.getValue());
            }
        }
        r.add("problemversion", data.get("problemversion"));
        r.add("problemtypes", data.get("problemtypes").deepCopy());
        return r;
    }

    /** query, quickquery and P074 (split query). */
    private JsonObject query(String action, Map<String, String> f) {
        String itemid = f.get("itemid");
        JsonObject w = waybills.get(itemid);
        if (w == null) {
            return error(1, "运单不存在: " + itemid);
        }
        if (paid(itemid)) {
            return error(2, "运单" + itemid + "已完成缴费");
        }
        BigDecimal money = new BigDecimal(w.get("money").getAsString());
        if ("quickquery".equals(action) && f.get("money") != null) {
            money = new BigDecimal(f.get("money"));
        }
        if (!"P074".equals(action)) {
            JsonObject r = waybillReply(w, itemid, money);
            r.addProperty("memo", f.getOrDefault("memo", ""));
            return r;
        }
        int bills = 1;
        for (Map<String, String> t : txns) {
            if (isSale(t) && "007".equals(t.get("action")) && covers(t, itemid)) {
                money = money.subtract(new BigDecimal(t.get("money")));
                bills++;
            }
        }
        JsonObject r = waybillReply(w, itemid, money);
        JsonObject memo = new JsonObject();
        memo.add("cansplit", w.get("cansplit"));
        r.addProperty("memo", memo.toString());
        r.addProperty("bill_seq", String.valueOf(bills));
        r.addProperty("signForType", 4);
        return r;
    }

    /** One step of a merge chain: flag 0 starts it, 1 adds a waybill, 2 adds the last one and answers the total. */
    private JsonObject mergeQuery(Map<String, String> f) {
        String itemid = f.get("itemid");
        String flag = f.getOrDefault("flag", "");
        if (!waybills.containsKey(itemid)) {
            return error(1, "运单不存在: " + itemid);
        }
        if (paid(itemid)) {
            return error(2, "运单" + itemid + "已完成缴费");
        }
        String vitemid = f.getOrDefault("vitemid", "");
        if ("0".equals(flag)) {
            vitemid = "HB" + newId();
            merges.put(vitemid, new ArrayList<>());
        } else if (!"1".equals(flag) && !"2".equals(flag)) {
            return error(1, "flag错误: " + flag);
        }
        List<String> chain = merges.get(vitemid);
        if (chain == null) {
            return error(1, "合并单号不存在: " + vitemid);
        }
        if (chain.contains(itemid)) {
            return error(1, "运单" + itemid + "已在合并单中");
        }
        chain.add(itemid);
        if (!"2".equals(flag)) {
            JsonObject r = ok("查询成功");
            r.addProperty("itemid", itemid);
            r.addProperty("vitemid", vitemid);
            return r;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String id : chain) {
            sum = sum.add(new BigDecimal(waybills.get(id).get("money").getAsString()));
        }
        JsonObject r = waybillReply(waybills.get(chain.get(0)), vitemid, sum);
        r.addProperty("modify_amt", "");
        r.addProperty("carriage", "0.00");
        r.addProperty("memo", "");
        r.addProperty("vitemid", vitemid);
        r.addProperty("mergemoney", r.get("money").getAsString());
        r.addProperty("mergeMoney", r.get("money").getAsString());
        r.addProperty("merOrderId", r.get("mer_order_id").getAsString());
        // payInMerge uploads under the merge's order id, so it names the chain too
        merges.put(r.get("mer_order_id").getAsString(), chain);
        r.addProperty("signForType", 2);
        return r;
    }

    /** The fields a query answer carries, with a new seqno and order id. */
    private JsonObject waybillReply(JsonObject w, String itemid, BigDecimal money) {
        String seqno = newId();
        String merOrderId = today() + "-" + itemid + "-" + seqno;
        orders.put(seqno, merOrderId);
        JsonObject r = ok("查询成功");
        r.addProperty("seqno", seqno);
        r.addProperty("itemid", itemid);
        r.addProperty("money", yuan(money));
        for (String key : WAYBILL_KEYS) {
            r.add(key, w.get(key));
        }
        r.addProperty("mer_order_id", merOrderId);
        r.addProperty("selfsignfor", "0");
        return r;
    }

    private JsonObject signFor(String action, Map<String, String> f) {
        for (String key : Arrays.asList("money", "paytype", "seqno")) {
            if (f.get(key) == null) {
                return error(1, "缺少参数: " + key);
            }
        }
        String itemid = f.get("itemid");
        List<String> ids = resolve(itemid);
        if (ids.isEmpty()) {
            return error(1, "运单不存在: " + itemid);
        }
        new BigDecimal(f.get("money"));
        for (Map<String, String> t : txns) {
            if ("true".equals(t.get("active")) && t.get("seqno").equals(f.get("seqno")) && t.get("action").equals(action)) {
                return ok("上传成功");
            }
        }
        String origSeqno = "";
        if ("returnsignfor".equals(action)) {
            Map<String, String> sale = lastSale(resolve(f.getOrDefault("orig_itemid", itemid)));
            if (sale == null) {
                return error(1, "运单" + itemid + "无可退货的交易");
            }
            sale.put("active", "false");
            origSeqno = sale.get("seqno");
        } else {
            for (String id : ids) {
                if (paid(id)) {
                    return error(2, "运单" + id + "已完成缴费");
                }
            }
        }
        String time = f.getOrDefault("paydatetime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        txns.add(txn("action", action, "trans_type", origSeqno.isEmpty() ? "01" : "02", "itemid", itemid,
                "seqno", f.get("seqno"), "money", f.get("money"), "paytype", f.get("paytype"),
                "cardno", f.getOrDefault("cardno", ""), "refno", f.getOrDefault("refno", ""),
                "vouch_no", f.getOrDefault("posno", ""), "date", f.getOrDefault("date", time.substring(0, 8)),
                "time", time, "employeeid", f.get("employeeid"), "mer_order_id", orders.getOrDefault(f.get("seqno"), ""),
                "orig_seqno", origSeqno, "active", "true"));
        return ok("上传成功");
    }

    private JsonObject cancel(String action, Map<String, String> f) {
        if (f.get("money") == null) {
            return error(1, "缺少参数: money");
        }
        new BigDecimal(f.get("money"));
        Map<String, String> done = null;
        for (Map<String, String> t : txns) {
            if ("true".equals(t.get("active")) && t.get("seqno").equals(f.get("seqno"))) {
                done = t;
            }
        }
        if (done == null) {
            done = lastSale(resolve(f.get("itemid")));
        }
        if (done == null) {
            return error(1, "运单" + f.get("itemid") + "无可撤销的交易");
        }
        done.put("active", "false");
        for (Map<String, String> t : txns) {
            if (t.get("seqno").equals(done.get("orig_seqno")) && "01".equals(t.get("trans_type"))) {
                t.put("active", "true");
            }
        }
        String time = f.getOrDefault("canceldatetime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // A cancel reverses what it cancels: a sale's cancel counts as "02", a return's as "01".
        String transType = "01".equals(done.get("trans_type")) ? "02" : "01";
        txns.add(txn("action", action, "trans_type", transType, "itemid", f.get("itemid"), "seqno", f.getOrDefault("seqno", ""),
                "money", f.get("money"), "paytype", done.get("paytype"), "cardno", f.getOrDefault("cardno", ""),
                "refno", f.getOrDefault("cancelrefno", ""), "vouch_no", f.getOrDefault("cancelposno", ""),
                "date", f.getOrDefault("canceldate", time.substring(0, 8)), "time", time,
                "employeeid", f.get("employeeid"), "mer_order_id", "", "orig_seqno", "", "active", "false"));
        return ok("撤销上传成功");
    }

    /** A flat object of strings for a paid waybill: the original payment and a new seqno and order id for the refund. */
    private JsonObject returnQuery(Map<String, String> f) {
        String itemid = f.get("itemid");
        List<String> ids = resolve(itemid);
        if (ids.isEmpty()) {
            return error(1, "运单不存在: " + itemid);
        }
        Map<String, String> sale = lastSale(ids);
        if (sale == null) {
            return error(1, "运单" + itemid + "未缴费，不能退货");
        }
        JsonObject w = waybills.get(ids.get(0));
        String seqno = newId();
        String merOrderId = today() + "-" + itemid + "-" + seqno;
        orders.put(seqno, merOrderId);
        JsonObject r = new JsonObject();
        r.addProperty("code", "0");
        r.addProperty("msg", "查询成功");
        r.addProperty("seqno", seqno);
        r.addProperty("itemid", itemid);
        r.addProperty("orig_itemid", sale.get("itemid"));
        r.addProperty("amount", yuan(new BigDecimal(sale.get("money"))));
        r.addProperty("orig_paytype", String.valueOf(Integer.parseInt(sale.get("paytype").trim())));
        r.addProperty("mer_order_id", merOrderId);
        r.addProperty("mer_order_id_orig", sale.get("mer_order_id"));
        r.addProperty("orig_date", sale.get("date"));
        r.addProperty("orig_cardno", sale.get("cardno"));
        r.addProperty("orig_refno", sale.get("refno"));
        for (String key : Arrays.asList("liquidate_tenantno", "liquidate_posno", "tenantno", "tenantname", "tenantorderid")) {
            r.add(key, w.get(key));
        }
        r.add("consumerPhone", w.get("mobile"));
        return r;
    }

    private JsonObject quickCancel(Map<String, String> f) {
        String itemid = f.get("itemid");
        if (!waybills.containsKey(itemid)) {
            return error(1, "运单不存在: " + itemid);
        }
        boolean quick = false;
        for (Map<String, String> t : txns) {
            quick |= isSale(t) && "quicksignfor".equals(t.get("action")) && covers(t, itemid);
        }
        JsonObject r = ok("查询成功");
        r.addProperty("itemid", itemid);
        r.addProperty("quicksignfor", String.valueOf(quick));
        return r;
    }

    /** P099: this employee's transactions of one day or one waybill, one page of them and totals over all. */
    private JsonObject history(Map<String, String> f) {
        String date = f.get("trans_date");
        String itemid = f.get("itemid");
        if (date == null && itemid == null) {
            return error(1, "缺少参数: trans_date或itemid");
        }
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> t : txns) {
            if (t.get("employeeid").equals(f.get("employeeid"))
                    && (date != null ? date.equals(t.get("date")) : itemid.equals(t.get("itemid")) || covers(t, itemid))) {
                hits.add(t);
            }
        }
        Map<String, BigDecimal> amt = new HashMap<>();
        Map<String, Integer> num = new HashMap<>();
        for (String kind : Arrays.asList("0101", "0201", "0202")) {
            amt.put(kind, BigDecimal.ZERO);
            num.put(kind, 0);
        }
        JsonArray records = new JsonArray();
        int size = Integer.parseInt(f.getOrDefault("countperpage", "0"));
        size = size > 0 ? size : Math.max(1, hits.size());
        int from = (Math.max(1, Integer.parseInt(f.getOrDefault("pageno", "1"))) - 1) * size;
        for (int i = 0; i < hits.size(); i++) {
            Map<String, String> t = hits.get(i);
            String payType = "01".equals(t.get("paytype")) ? "01" : "02";
            String kind = payType + t.get("trans_type");
            if (amt.containsKey(kind)) {
                amt.put(kind, amt.get(kind).add(new BigDecimal(t.get("money"))));
                num.put(kind, num.get(kind) + 1);
            }
            if (i >= from && i < from + size) {
                JsonObject rec = new JsonObject();
                rec.addProperty("pay_type", payType);
                rec.addProperty("trans_type", t.get("trans_type"));
                rec.addProperty("amount", yuan(new BigDecimal(t.get("money"))));
                rec.addProperty("vouch_no", t.get("vouch_no"));
                rec.addProperty("card_no", t.get("cardno"));
                rec.addProperty("itemid", t.get("itemid"));
                rec.addProperty("trans_time", t.get("time"));
                records.add(rec);
            }
        }
        JsonObject sum = new JsonObject();
        for (String kind : amt.keySet()) {
            sum.addProperty("amt" + kind, yuan(amt.get(kind)));
            sum.addProperty("num" + kind, String.valueOf(num.get(kind)));
        }
        sum.addProperty("totalAmt", yuan(amt.get("0201").subtract(amt.get("0202")).add(amt.get("0101"))));
        sum.addProperty("totalNum", String.valueOf(hits.size()));
        JsonObject r = new JsonObject();
        r.addProperty("code", "0");
        r.addProperty("msg", "查询成功");
        r.addProperty("totalcount", String.valueOf(hits.size()));
        r.add("recordarray", records);
        r.add("suminfo", sum);
        return r;
    }

    private JsonObject problem(Map<String, String> f) {
        if (!waybills.containsKey(f.get("itemid"))) {
            return error(1, "运单不存在: " + f.get("itemid"));
        }
        if (find(data.getAsJsonArray("problemtypes"), "code", f.get("code")) == null) {
            return error(1, "未知的问题类型: " + f.get("code"));
        }
        problems.add(txn("employeeid", f.get("employeeid"), "itemid", f.get("itemid"), "code", f.get("code"),
                "memo", f.getOrDefault("memo", "")));
        return ok("上报成功");
    }

    /** Signing service: HMAC-SHA256 of signValue keyed by billsMID (or a fixed key), in upper-case hex. */
    private JsonObject sign(Map<String, String> f) {
        JsonObject r = new JsonObject();
        String value = f.get("signValue");
        if (value == null) {
            r.addProperty("errCode", 1);
            r.addProperty("errInfo", "缺少参数: signValue");
            return r;
        }
        String key = f.getOrDefault("billsMID", SIGN_KEY);
        StringBuilder hex = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        r.addProperty("errCode", 0);
        r.addProperty("sign", hex.toString());
        return r;
    }

    /** Waybill ids an uploaded itemid stands for: a merge's children, the waybill of a split ("id_billseq"), or itself. */
    private List<String> resolve(String itemid) {
        if (itemid == null) {
            return Collections.emptyList();
        }
        if (merges.containsKey(itemid)) {
            return merges.get(itemid);
        }
        String base = itemid.contains("_") ? itemid.substring(0, itemid.indexOf('_')) : itemid;
        return waybills.containsKey(base) ? Collections.singletonList(base) : Collections.<String>emptyList();
    }

    private boolean covers(Map<String, String> t, String waybillId) {
        return resolve(t.get("itemid")).contains(waybillId);
    }

    private static boolean isSale(Map<String, String> t) {
        return "true".equals(t.get("active")) && "01".equals(t.get("trans_type"));
    }

    /** Paid in full: an active sale covers it, or active split payments add up to its money. */
    private boolean paid(String waybillId) {
        BigDecimal split = BigDecimal.ZERO;
        for (Map<String, String> t : txns) {
            if (isSale(t) && covers(t, waybillId)) {
                if (!"007".equals(t.get("action"))) {
                    return true;
                }
                split = split.add(new BigDecimal(t.get("money")));
            }
        }
        return split.signum() > 0 && split.compareTo(new BigDecimal(waybills.get(waybillId).get("money").getAsString())) >= 0;
    }

    private Map<String, String> lastSale(List<String> ids) {
        Map<String, String> last = null;
        for (Map<String, String> t : txns) {
            if (isSale(t) && !ids.isEmpty() && covers(t, ids.get(0))) {
                last = t;
            }
        }
        return last;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> txn(String... keyValues) {
        Map<String, String> t = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            t.put(keyValues[i], keyValues[i + 1]);
        }
        return t;
    }

    private static JsonObject ok(String msg) {
        return error(0, msg);
    }

    private static JsonObject error(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static String newId() {
        return String.valueOf(NEXT_ID.incrementAndGet());
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static String yuan(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
