/*
 * Forwards each request Bundle to the matching static CardPlugin method, then hands that method's
 * returned Bundle to the listener on the main thread. The plugin call runs on the caller's thread
 * and finishes before deliver is reached. Every public method follows these same two steps, so
 * adding an operation means one more pair like them.
 */
package com.chinaums.commondhjt.aidl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cardplugin.CardPlugin;

/**
 * Bridge to the card-payment plugin. Each call hands its Bundle to the plugin and delivers the
 * plugin's answer to the listener once, on the main thread.
 */
public class MyService {

    public interface MyListener {
        void umsServiceResult(Bundle result);
    }

    public void pay(Bundle args, MyListener listener) {
        deliver(CardPlugin.pay(args), listener);
    }

    public void queryOrderInfo(Bundle args, MyListener listener) {
        deliver(CardPlugin.queryOrderInfo(args), listener);
    }

    public void showTransactionInfoAndSign(Bundle args, MyListener listener) {
        deliver(CardPlugin.showTransactionInfoAndSign(args), listener);
    }

    public void refund(Bundle args, MyListener listener) {
        deliver(CardPlugin.refund(args), listener);
    }

    public void cancelTransaction(Bundle args, MyListener listener) {
        deliver(CardPlugin.cancelTransaction(args), listener);
    }

    public void getDeviceId(Bundle args, MyListener listener) {
        deliver(CardPlugin.getDeviceId(args), listener);
    }

    public void balanceQuery(Bundle args, MyListener listener) {
        deliver(CardPlugin.balanceQuery(args), listener);
    }

    public void printBill(Bundle args, MyListener listener) {
        deliver(CardPlugin.printBill(args), listener);
    }

    public void printUms(Bundle args, MyListener listener) {
        deliver(CardPlugin.printUms(args), listener);
    }

    public void setDevice(Bundle args, MyListener listener) {
        deliver(CardPlugin.setDevice(args), listener);
    }

    /**
     * A new Handler on the main looper is made for each call, and posting means umsServiceResult
     * runs later, after the public method has returned, even when that method was called on the
     * main thread.
     */
    private void deliver(final Bundle result, final MyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.umsServiceResult(result);
            }
        });
    }
}
