/*
 * Test double for every host callback interface that records answers in itself, a thread-safe list
 * a test can wait on. tagged gives a child recorder writing into the parent's list with its own
 * prefix, so several requests in one test stay apart. Strings and bundles are added, removed and
 * cleared together under the lock, so index i always pairs across the two lists.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.QuerySendDataCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.service.ProblemManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's callbacks, as one recorder: each answer is added to this list as "tag:detail"
 * (the tag names the answer: ok, fail, net, paid, upload, query, cancel, uploaded, not, success,
 * result, total, vitemid, balance, sent, inTime, outTime; the detail is the answer's text, or a
 * Bundle's voucherNo or message), and bundle(i) keeps the Bundle of answer i, if it had one.
 */
public class Answers extends CopyOnWriteArrayList<String> implements QueryCallBack, MergeCallback,
        QueryHistroyCallback, DHJTNetWorkCallBack, PayOrderCallBack, DHJTCallBack, AutoQuickPayCallBack,
        GetDeviceIdCallBack, QuerySendDataCallBack, CancelCallback, ArtificialSendCallback, RefundCallBack,
        QueryOrderCallBack, BalanceQueryCallBack, ClientCallback, LoggingTimeout, ProblemManager.CallBack {
    /**
     * Holds null for plain answers and a copy for Bundle answers, at the same index as the string.
     */
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();
    /**
     * The list that really stores answers: this for a root, the parent for a tagged child, whose
     * own lists stay empty.
     */
    private final Answers into;
    private final String tag;

    public Answers() {
        into = this;
        tag = "";
    }

    /** A recorder that adds its answers, each after the tag, to the list into. */
    public Answers(Answers into, String tag) {
        this.into = into;
        this.tag = tag;
    }

    public Answers tagged(String tag) {
        return new Answers(this, tag);
    }

    /** The Bundle of answer i (null for an answer without one). */
    public Bundle bundle(int i) {
        return bundles.get(i);
    }

    /** Waits until the list holds n answers. */
    public void await(int n) throws Exception {
        // The condition is exactly n, so answers beyond n make it false.
        HostApp.await(() -> size() == n);
    }

    /** Waits for the next answer and takes it off the list. */
    public String next() throws Exception {
        HostApp.await(() -> !isEmpty());
        // Goes through the overridden remove, so the paired Bundle is dropped and later bundle
        // indexes shift down with the strings.
        return remove(0);
    }

    /** The text of an "ok:" answer; fails the test on any other answer. */
    public static String ok(String answer) {
        // Example: ok("ok:123") gives "123"; ok("fail:x") fails the test with that answer.
        assertTrue("expected a success, got " + answer, answer.startsWith("ok:"));
        return answer.substring("ok:".length());
    }

    @Override
    public synchronized boolean add(String answer) {
        bundles.add(null);
        return super.add(answer);
    }

    @Override
    public synchronized String remove(int i) {
        bundles.remove(i);
        return super.remove(i);
    }

    @Override
    public synchronized void clear() {
        bundles.clear();
        super.clear();
    }

    /**
     * Private, yet a child's record calls it on the parent, which Java allows within the same
     * class.
     */
    private synchronized void put(String answer, Bundle b) {
        // A copy, so the caller changing its Bundle later does not change the recording.
        bundles.add(new Bundle(b));
        super.add(answer);
    }

    /**
     * into.add puts the string in the root list with a null Bundle slot.
     */
    private void record(String answer) {
        into.add(tag + answer);
    }

    /** Records the tag, then ":" and the first of the keys the Bundle has. */
    private void record(String name, Bundle b, String... keys) {
        // Example: keys voucherNo and message on a Bundle with only message "x" give "ok:x"; with
        // neither key, or no keys given, the text is just the name.
        String text = name;
        for (String key : keys) {
            // getString gives null for an absent key or a non-String value, so such keys are
            // passed over.
            if (b.getString(key) != null) {
                text += ":" + b.getString(key);
                break;
            }
        }
        // The whole Bundle is kept, so a test can read other keys through bundle(i).
        into.put(tag + text, b);
    }

    /**
     * One method answers onSuccess(String) for every interface declaring it, so all of those
     * successes share the ok: tag.
     */
    @Override
    public void onSuccess(String result) {
        record("ok:" + result);
    }

    @Override
    public void success(String result) {
        record("ok:" + result);
    }

    @Override
    public void onSuccess() {
        record("sent");
    }

    /**
     * Serves every onSuccess(Bundle) interface; the voucher number wins over the message.
     */
    @Override
    public void onSuccess(Bundle bundle) {
        record("ok", bundle, "voucherNo", "message");
    }

    @Override
    public void onFail(String msg) {
        record("fail:" + msg);
    }

    @Override
    public void fail(String msg) {
        record("fail:" + msg);
    }

    /**
     * Only the message is recorded; the Throwable is dropped.
     */
    @Override
    public void onFail(String msg, Throwable t) {
        record("fail:" + msg);
    }

    @Override
    public void onFail(Bundle bundle) {
        record("fail", bundle, "message");
    }

    @Override
    public void fail(Bundle bundle) {
        record("fail", bundle, "message");
    }

    @Override
    public void onNetError() {
        record("net");
    }

    /**
     * All three network error forms record plain net, dropping any error text.
     */
    @Override
    public void onNetError(String error) {
        record("net");
    }

    @Override
    public void onNetWorkError() {
        record("net");
    }

    @Override
    public void onTotalMoney(String money) {
        record("total:" + money);
    }

    @Override
    public void onMergeItemId(String mergeId) {
        record("vitemid:" + mergeId);
    }

    @Override
    public void onResult(String result) {
        record("result:" + result);
    }

    @Override
    public void onUploadSuccess(String result) {
        record("upload:" + result);
    }

    @Override
    public void onPaySuccess(Bundle bundle) {
        record("paid", bundle, "voucherNo", "message");
    }

    /**
     * The result text is not recorded, only that the query succeeded.
     */
    @Override
    public void querySuccess(String result) {
        record("query");
    }

    @Override
    public void queryFail(String msg) {
        record("queryFail:" + msg);
    }

    /**
     * With no keys the text is always cancel; the Bundle stays readable through bundle(i).
     */
    @Override
    public void onCancelSuccess(Bundle bundle) {
        record("cancel", bundle);
    }

    @Override
    public void onCancelFail(Bundle bundle) {
        // resultInfo is used only when the Bundle has no String message.
        record("fail", bundle, "message", "resultInfo");
    }

    @Override
    public void onCancelAndUploadSuccess(String result) {
        record("uploaded:" + result);
    }

    @Override
    public void cancelNOT() {
        record("not");
    }

    @Override
    public void success(Bundle bundle) {
        record("success", bundle, "message");
    }

    @Override
    public void OnQueryResult(Bundle bundle) {
        record("result", bundle, "message");
    }

    @Override
    public void onQuerySuccess(Bundle bundle) {
        record("balance", bundle, "balance");
    }

    @Override
    public void outTime() {
        record("outTime");
    }

    @Override
    public void inTime() {
        record("inTime");
    }
}
