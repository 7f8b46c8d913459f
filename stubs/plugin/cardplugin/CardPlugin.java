// Stands in for the card-payment plugin: a device (card reader, printer and its service) that
// can't be had here. It keeps in memory, per process, the orders it paid, voided and refunded, and
// answers queries, slips, cancels and refunds from them. Every answer value is a String. Slips and
// print jobs go to standard output.
package cardplugin;

import android.os.Bundle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CardPlugin {

    private static final String DEVICE_ID = "STANDIN-POS-0001";
    /** The one card the stand-in reader reads, masked as on a slip, and its opening balance. */
    private static final String CARD = "622202******0001";
    private static final long OPENING_BALANCE = 100000000L;
    private static final String PAID = "1";
    private static final String UNDONE = "15";

    /** Payments and refunds by merOrderId, each holding the keys it answered with. */
    private static final Map<String, Map<String, String>> ORDERS = new LinkedHashMap<>();
    private static int voucher;
    private static long balance = OPENING_BALANCE;
    private static String billsMID = "";
    private static String billsTID = "";
    private static boolean isProd;

    private CardPlugin() {
    }

    /** For tests only: forgets all orders and the device settings. */
    public static synchronized void reset() {
        ORDERS.clear();
        voucher = 0;
        balance = OPENING_BALANCE;
        billsMID = "";
        billsTID = "";
        isProd = false;
    }

    public static synchronized Bundle pay(Bundle args) {
        String amount = str(args, "amount");
        String merOrderId = str(args, "merOrderId");
        if (!isAmount(amount)) {
            return fail("payStatus", "金额不是整数分");
        }
        if (merOrderId.isEmpty()) {
            return fail("payStatus", "商户订单号为空");
        }
        if (ORDERS.containsKey(merOrderId)) {
            return fail("payStatus", "商户订单号重复");
        }
        boolean qr = "POSMPAY".equals(str(args, "payType"));
        Map<String, String> order = transaction(args, amount, qr ? "" : CARD);
        order.put("merOrderId", merOrderId);
        order.put("payStatus", "success");
        order.put("payState", PAID);
        ORDERS.put(merOrderId, order);
        if (!qr) {
            balance -= Long.parseLong(order.get("Amount"));
        }
        printSlip("消费", order);
        return bundle(order);
    }

    public static synchronized Bundle queryOrderInfo(Bundle args) {
        Map<String, String> order = find(args);
        if (order == null) {
            Bundle answer = fail(null, "订单不存在");
            answer.putString("payState", "0");
            return answer;
        }
        Bundle answer = bundle(order);
        answer.putString("printState", order.get("printStatus"));
        answer.putString("resultStatus", "success");
        answer.putString("resultInfo", "success");
        return answer;
    }

    public static synchronized Bundle showTransactionInfoAndSign(Bundle args) {
        Map<String, String> order = find(args);
        if (order == null) {
            return fail(null, "订单不存在");
        }
        printSlip("重打印", order);
        Bundle answer = ok();
        answer.putString("printStatus", order.get("printStatus"));
        answer.putString("signatureStatus", "success");
        answer.putString("deviceId", DEVICE_ID);
        return answer;
    }

    public static synchronized Bundle refund(Bundle args) {
        String amount = str(args, "amount");
        String merOrderId = str(args, "merOrderId");
        Map<String, String> origin = byOrderId(str(args, "originOrderId"));
        if (!isAmount(amount)) {
            return fail("refundStatus", "金额不是整数分");
        }
        if (merOrderId.isEmpty()) {
            return fail("refundStatus", "商户订单号为空");
        }
        if (ORDERS.containsKey(merOrderId)) {
            return fail("refundStatus", "商户订单号重复");
        }
        if (origin == null || origin.containsKey("originOrderId")) {
            return fail("refundStatus", "原交易不存在");
        }
        if (!PAID.equals(origin.get("payState"))) {
            return fail("refundStatus", "原交易已撤销或已退货");
        }
        if (Long.parseLong(amount) > Long.parseLong(origin.get("Amount"))) {
            return fail("refundStatus", "退货金额大于原交易金额");
        }
        Map<String, String> refund = transaction(args, amount, origin.get("pAccount"));
        refund.put("merOrderId", merOrderId);
        refund.put("originOrderId", origin.get("orderId"));
        refund.put("refundStatus", "success");
        refund.put("payState", PAID);
        ORDERS.put(merOrderId, refund);
        origin.put("payState", UNDONE);
        if (!refund.get("pAccount").isEmpty()) {
            balance += Long.parseLong(refund.get("Amount"));
        }
        printSlip("退货", refund);
        return bundle(refund);
    }

    /** A void: its time, voucher and reference numbers also become the voided order's own. */
    public static synchronized Bundle cancelTransaction(Bundle args) {
        Map<String, String> order = byOrderId(str(args, "orderId"));
        if (order == null || order.containsKey("originOrderId")) {
            return fail("cancelStatus", "原交易不存在");
        }
        if (!PAID.equals(order.get("payState"))) {
            return fail("cancelStatus", "原交易已撤销或已退货");
        }
        Map<String, String> cancel = transaction(args, order.get("Amount"), order.get("pAccount"));
        cancel.put("orderId", order.get("orderId"));
        cancel.put("merOrderId", order.get("merOrderId"));
        cancel.put("cancelStatus", "success");
        cancel.put("payState", UNDONE);
        if (!cancel.get("pAccount").isEmpty()) {
            balance += Long.parseLong(cancel.get("Amount"));
        }
        printSlip("撤销", cancel);
        order.putAll(cancel);
        return bundle(cancel);
    }

    public static synchronized Bundle getDeviceId(Bundle args) {
        Bundle answer = ok();
        answer.putString("deviceId", DEVICE_ID);
        return answer;
    }

    /** The balance of the stand-in card, in fen. */
    public static synchronized Bundle balanceQuery(Bundle args) {
        Bundle answer = ok();
        answer.putString("balance", String.valueOf(balance));
        return answer;
    }

    public static synchronized Bundle printBill(Bundle args) {
        System.out.println(str(args, "message"));
        Bundle answer = ok();
        answer.putString("printStatus", "success");
        return answer;
    }

    /** Prints the count and sum of today's payments still standing for the operator. */
    public static synchronized Bundle printUms(Bundle args) {
        String operator = str(args, "operator");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int count = 0;
        long sum = 0;
        for (Map<String, String> order : ORDERS.values()) {
            if (PAID.equals(order.get("payState")) && !order.containsKey("originOrderId")
                    && operator.equals(order.get("Operator")) && order.get("dealDate").startsWith(today)) {
                count++;
                sum += Long.parseLong(order.get("Amount"));
            }
        }
        System.out.println("结算统计 " + today + " 操作员 " + operator + "\n消费笔数 " + count
                + "\n消费金额 " + yuan(String.valueOf(sum)));
        Bundle answer = ok();
        answer.putString("printStatus", "success");
        return answer;
    }

    public static synchronized Bundle setDevice(Bundle args) {
        billsMID = str(args, "billsMID");
        billsTID = str(args, "billsTID");
        isProd = args.getBoolean("isProd");
        return ok();
    }

    private static Map<String, String> transaction(Bundle args, String amount, String pAccount) {
        Date now = new Date();
        voucher = voucher % 999999 + 1;
        String voucherNo = String.format("%06d", voucher);
        Map<String, String> t = new LinkedHashMap<>();
        t.put("dealDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        t.put("Amount", String.valueOf(Long.parseLong(amount)));
        t.put("voucherNo", voucherNo);
        t.put("refId", new SimpleDateFormat("HHmmss").format(now) + voucherNo);
        t.put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + voucherNo);
        t.put("pAccount", pAccount);
        t.put("billsMID", str(args, "billsMID").isEmpty() ? billsMID : str(args, "billsMID"));
        t.put("billsTID", str(args, "billsTID").isEmpty() ? billsTID : str(args, "billsTID"));
        t.put("memo", str(args, "memo"));
        t.put("Operator", str(args, "operator"));
        t.put("respInfo", "交易成功");
        t.put("resultStatus", "success");
        t.put("resultInfo", "success");
        return t;
    }

    /** By orderId and/or merOrderId; when both are given they must name the same order. */
    private static Map<String, String> find(Bundle args) {
        String orderId = str(args, "orderId");
        String merOrderId = str(args, "merOrderId");
        Map<String, String> order = merOrderId.isEmpty() ? byOrderId(orderId) : ORDERS.get(merOrderId);
        if (order == null || (!orderId.isEmpty() && !orderId.equals(order.get("orderId")))) {
            return null;
        }
        return order;
    }

    private static Map<String, String> byOrderId(String orderId) {
        for (Map<String, String> order : ORDERS.values()) {
            if (order.get("orderId").equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private static void printSlip(String title, Map<String, String> t) {
        String card = t.get("pAccount").isEmpty() ? "扫码支付" : t.get("pAccount");
        System.out.println("签购单 " + title + "\n商户号 " + t.get("billsMID") + " 终端号 " + t.get("billsTID")
                + "\n卡号 " + card + "\n凭证号 " + t.get("voucherNo") + " 参考号 " + t.get("refId")
                + "\n时间 " + t.get("dealDate") + "\n金额 " + yuan(t.get("Amount")) + "\n持卡人签名 ________");
        t.put("printStatus", "success");
    }

    private static boolean isAmount(String amount) {
        return amount.matches("\\d{1,15}") && Long.parseLong(amount) > 0;
    }

    private static String yuan(String fen) {
        return BigDecimal.valueOf(Long.parseLong(fen), 2).toPlainString();
    }

    private static String str(Bundle args, String key) {
        String value = args.getString(key);
        return value == null ? "" : value;
    }

    private static Bundle bundle(Map<String, String> values) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : values.entrySet()) {
            b.putString(e.getKey(), e.getValue());
        }
        return b;
    }

    private static Bundle ok() {
        Bundle b = new Bundle();
        b.putString("resultStatus", "success");
        b.putString("resultInfo", "success");
        return b;
    }

    private static Bundle fail(String statusKey, String info) {
        Bundle b = new Bundle();
        if (statusKey != null) {
            b.putString(statusKey, "fail");
        }
        b.putString("resultStatus", "fail");
        b.putString("resultInfo", info);
        return b;
    }
}
